// Stand-in for MapLibre Native's HTTP layer: it keeps the client it is given; the offline
// stand-in makes no network request.
package org.maplibre.android.module.http;

import okhttp3.Call;

public class HttpRequestUtil {
    private static Call.Factory client;

    public static void setOkHttpClient(Call.Factory client) {
        HttpRequestUtil.client = client;
    }
}
