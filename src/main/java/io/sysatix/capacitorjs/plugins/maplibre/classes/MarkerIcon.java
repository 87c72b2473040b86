package io.sysatix.capacitorjs.plugins.maplibre.classes;

import com.getcapacitor.JSObject;

import io.sysatix.capacitorjs.plugins.maplibre.R;

public class MarkerIcon {
    // An image URL or data URL; null stands for the library's default marker drawable.
    public final String url;
    public final int drawable;

    private MarkerIcon(String url) {
        this.url = url;
        this.drawable = url == null ? R.drawable.maplibre_default_marker : 0;
    }

    public static MarkerIcon fromObject(JSObject marker) {
        return new MarkerIcon(marker.getString("icon", null));
    }
}
