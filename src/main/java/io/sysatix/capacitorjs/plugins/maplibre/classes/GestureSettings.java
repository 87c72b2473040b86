/*
 * Reads optional pan, rotate, tilt and zoom flags from a JSObject and exposes each one through a
 * getter.
 */
package io.sysatix.capacitorjs.plugins.maplibre.classes;

import com.getcapacitor.JSObject;

public class GestureSettings {
    /**
     * Boxed Booleans keep null when a key is absent, so callers can tell an unset gesture apart
     * from an explicit false.
     */
    private final Boolean pan;
    private final Boolean rotate;
    private final Boolean tilt;
    private final Boolean zoom;

    public GestureSettings(JSObject gestureSettings) {
        this.pan = gestureSettings.getBoolean("pan", null);
        this.rotate = gestureSettings.getBoolean("rotate", null);
        this.tilt = gestureSettings.getBoolean("tilt", null);
        this.zoom = gestureSettings.getBoolean("zoom", null);
    }

    public Boolean getPan() {
        return pan;
    }

    public Boolean getRotate() {
        return rotate;
    }

    public Boolean getTilt() {
        return tilt;
    }

    public Boolean getZoom() {
        return zoom;
    }
}
