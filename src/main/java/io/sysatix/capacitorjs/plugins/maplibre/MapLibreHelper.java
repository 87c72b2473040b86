/*
 * Converts between MapLibre's LatLng and the {lat, lng} object used in plugin calls. Reading
 * throws JSONException when either key is missing or is not a number.
 */
package io.sysatix.capacitorjs.plugins.maplibre;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.maplibre.android.geometry.LatLng;

public class MapLibreHelper {

    public static JSObject createLatLngObject(LatLng latLng) {
        JSObject obj = new JSObject();
        obj.put("lat", latLng.getLatitude());
        obj.put("lng", latLng.getLongitude());
        return obj;
    }

    public static LatLng createLatLng(JSObject obj) throws JSONException {
        return new LatLng(obj.getDouble("lat"), obj.getDouble("lng"));
    }
}
