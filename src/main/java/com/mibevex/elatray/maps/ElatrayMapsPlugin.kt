/*
 * Bridges JavaScript calls to native offline map regions and to a single JSON map-data file.
 * `load` sets up MapLibre, the transport and an `OfflineRegions` instance on the UI thread, and
 * that instance's callback is republished to JavaScript as "regionChanged" events. Region methods
 * go through `ready`, which runs on the UI thread and waits for storage before acting. Map-data
 * reads and writes run on a private executor instead. Pausing pauses all regions, and destroy
 * closes them and stops the executor.
 */
package com.mibevex.elatray.maps

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors
import org.json.JSONObject
import org.maplibre.android.MapLibre

@CapacitorPlugin(name = "ElatrayMaps")
class ElatrayMapsPlugin : Plugin() {
  /**
   * One thread, so map-data reads and writes run one at a time in the order they were called.
   */
  private val io = Executors.newSingleThreadExecutor()
  /**
   * Stays null when setup in `load` throws, and `ready` then rejects every region call with
   * OFFLINE_STORAGE.
   */
  private var regions: OfflineRegions? = null

  override fun load() {
    activity.runOnUiThread {
      // Any setup exception is swallowed here, so a failure shows up only later, as rejected
      // region calls.
      try {
        MapLibre.getInstance(context)
        MapTransport.configure()
        regions = OfflineRegions(context) {
          notifyListeners("regionChanged", JSObject().put("region", it))
        }
      } catch (_: Exception) {
      }
    }
  }

  private fun ready(call: PluginCall, action: (OfflineRegions) -> Unit) {
    activity.runOnUiThread {
      val value = regions
      if (value == null) return@runOnUiThread call.reject("Map storage is unavailable", "OFFLINE_STORAGE")
      // A non-null value passed to this callback is a storage error, and the call is rejected
      // without running `action`.
      value.ready {
        if (it != null) return@ready call.reject("Map storage is unavailable", "OFFLINE_STORAGE")
        // Catches only exceptions thrown while `action` runs, such as a missing "request" or "id"
        // failing `requireNotNull`, and reports them as OFFLINE_REQUEST.
        try { action(value) } catch (_: Exception) {
          call.reject("Invalid map operation", "OFFLINE_REQUEST")
        }
      }
    }
  }

  @PluginMethod
  fun capabilities(call: PluginCall) =
    call.resolve(JSObject().put("nativeOffline", true).put("sdk", "13.5.0"))

  @PluginMethod
  fun listRegions(call: PluginCall) = ready(call) { value ->
    call.resolve(JSObject().put("regions", JSArray().also { array -> value.list().forEach { array.put(it) } }))
  }

  @PluginMethod
  fun createRegion(call: PluginCall) = ready(call) { value ->
    value.create(requireNotNull(call.getObject("request"))) { result, error ->
      if (error != null) call.reject(
        if (error.message == "space") "Not enough storage" else "Region could not be created",
        if (error.message == "space") "OFFLINE_SPACE" else "OFFLINE_REQUEST"
      )
      else call.resolve(JSObject().put("region", result))
    }
  }

  @PluginMethod
  fun regionAction(call: PluginCall) = ready(call) { value ->
    value.action(requireNotNull(call.getString("id")), requireNotNull(call.getString("action"))) { error ->
      if (error != null) call.reject("Region operation failed", "OFFLINE_OPERATION") else call.resolve()
    }
  }

  @PluginMethod
  fun readMapData(call: PluginCall) { io.execute { try {
    // When no file exists, the call resolves with a JSON null value rather than being rejected.
    call.resolve(JSObject().put("value", MapFiles(context).mapData() ?: JSONObject.NULL))
  } catch (_: Exception) {
    call.reject("Map data could not be read", "MAP_DATA_READ")
  } } }

  @PluginMethod
  fun writeMapData(call: PluginCall) {
    // Checked on the calling thread, so a missing value is rejected before any work is queued.
    val value = call.getString("value") ?: return call.reject("Map data is missing", "MAP_DATA_WRITE")
    io.execute { try {
      MapFiles(context).saveMapData(value)
      call.resolve()
    } catch (_: Exception) {
      call.reject("Map data could not be saved", "MAP_DATA_WRITE")
    } }
  }

  override fun handleOnPause() { regions?.pauseAll(); super.handleOnPause() }
  override fun handleOnDestroy() {
    // Regions are closed before the executor is shut down, and queued map-data tasks still finish
    // after `shutdown`.
    regions?.close()
    io.shutdown()
    super.handleOnDestroy()
  }
}
