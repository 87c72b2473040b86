package com.mibevex.elatray

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWebView
import org.robolectric.android.controller.ActivityController

/**
 * The app's Android host under Robolectric, for the start and the tests: it launches MainActivity,
 * posts the web layer's messages to the bridge, runs the app's threads until their replies are in,
 * and keeps each payload that the app sends back through window.Capacitor.fromNative.
 */
class Host {
  init {
    RecordingWebView.scripts.clear()
  }

  private var activity: ActivityController<MainActivity> = launch()

  /** Posts the messages together, then lets the app handle them. */
  fun post(vararg messages: String) {
    val handler = shadowOf(activity.get().bridge.webView).getJavascriptInterface("androidBridge")
    messages.forEach { (handler as MessageHandler).postMessage(it) }
    settle()
  }

  fun pause() = activity.pause().also { settle() }
  fun resume() = activity.resume().also { settle() }
  fun restart() {
    activity.pause().stop().destroy()
    activity = launch()
  }

  /** Lets device time pass. */
  fun pass(millis: Long) {
    ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(millis))
    settle()
  }

  /** The payloads sent back since the last call, in order. */
  fun take(): List<String> = RecordingWebView.scripts.toList().also { RecordingWebView.scripts.clear() }
    .filter { it.startsWith(REPLY) }.map { it.removePrefix(REPLY).removeSuffix(")") }

  private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).also {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "130" })
    // Robolectric reports no free storage unless told.
    ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 1_000_000, 1_000_000, 1_000_000)
    it.setup()
  }.also { activity = it; settle() }

  /** The plugin thread, then the plugin's own executor, then the main looper, twice over. */
  private fun settle() = repeat(2) {
    ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
    val plugin = activity.get().bridge.getPlugin("ElatrayMaps").instance
    val io = plugin.javaClass.getDeclaredField("io").apply { isAccessible = true }.get(plugin)
    (io as ExecutorService).submit {}.get()
    ShadowLooper.shadowMainLooper().idle()
  }

  private companion object {
    const val REPLY = "window.Capacitor.fromNative("
  }
}

/** Keeps every script that the app evaluates in the web view. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts += script
  }

  companion object {
    val scripts = mutableListOf<String>()
  }
}

/** Robolectric has no WebView provider, whose service worker controller the bridge sets up. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
  companion object {
    @JvmStatic
    @Implementation
    fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
      override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
      override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
  }
}
