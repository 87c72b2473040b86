/*
 * Copies a MapLibre camera position into immutable fields and serializes them into a JSObject for
 * the JavaScript side. The camera's tilt is reported under the key pitch.
 */
package io.sysatix.capacitorjs.plugins.maplibre.classes;

import com.getcapacitor.JSObject;

import io.sysatix.capacitorjs.plugins.maplibre.MapLibreHelper;
import io.sysatix.capacitorjs.plugins.maplibre.interfaces.Result;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public class Camera implements Result {

    private final double bearing;
    private final LatLng center;
    private final double pitch;
    private final double zoom;

    public Camera(CameraPosition cameraPosition) {
        LatLng cameraPositionTarget = cameraPosition.target;
        this.bearing = cameraPosition.bearing;
        // A null target becomes 0,0, so toJSObject never passes a null center to
        // createLatLngObject.
        this.center = cameraPositionTarget == null ? new LatLng(0, 0) : cameraPositionTarget;
        this.pitch = cameraPosition.tilt;
        this.zoom = cameraPosition.zoom;
    }

    @Override
    public JSObject toJSObject() {
        JSObject obj = new JSObject();
        obj.put("bearing", bearing);
        // The center is nested as its own object, built by MapLibreHelper, rather than flattened
        // into this one.
        obj.put("center", MapLibreHelper.createLatLngObject(center));
        obj.put("pitch", pitch);
        obj.put("zoom", zoom);
        return obj;
    }
}
