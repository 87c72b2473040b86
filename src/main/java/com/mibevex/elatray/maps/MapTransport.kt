package com.mibevex.elatray.maps

import okhttp3.OkHttpClient
import org.maplibre.android.module.http.HttpRequestUtil

/**
 * Hands MapLibre's HTTP layer the app's OkHttp client.
 */
object MapTransport {
  fun configure() = HttpRequestUtil.setOkHttpClient(OkHttpClient())
}
