/*
 * Parses a JSObject describing one map marker into immutable fields. It throws when coordinates or
 * the id are missing and fills defaults for the other fields. Icon parsing is delegated to
 * MarkerIcon.fromObject, which receives the whole marker object.
 */
package io.sysatix.capacitorjs.plugins.maplibre.classes;

import com.getcapacitor.JSObject;

import io.sysatix.capacitorjs.plugins.maplibre.MapLibreHelper;

import org.maplibre.android.geometry.LatLng;

public class Marker {

    private final LatLng coordinates;
    private final boolean draggable;
    private final MarkerIcon icon;
    private final String iconAnchor;
    private final String id;
    private final double opacity;
    private final double rotation;

    public Marker(JSObject marker) throws Exception {
        JSObject coordinates = marker.getJSObject("coordinates");
        String id = marker.getString("id", null);

        // Both required checks run before any field is assigned, so bad input ends with one of the
        // CustomExceptions constants before any conversion work starts.
        if (coordinates == null) {
            throw CustomExceptions.COORDINATES_MISSING;
        }

        if (id == null) {
            throw CustomExceptions.MARKER_ID_MISSING;
        }

        this.coordinates = MapLibreHelper.createLatLng(coordinates);
        this.draggable = marker.optBoolean("draggable", false);
        this.icon = MarkerIcon.fromObject(marker);
        // The defaults are anchor "bottom", not draggable, opacity 1.0 and rotation 0.
        this.iconAnchor = marker.getString("iconAnchor", "bottom");
        this.id = id;
        this.opacity = marker.optDouble("opacity", 1.0);
        this.rotation = marker.optDouble("rotation", 0);
    }

    public LatLng getCoordinates() {
        return coordinates;
    }

    public boolean getDraggable() {
        return draggable;
    }

    public MarkerIcon getIcon() {
        return icon;
    }

    public String getIconAnchor() {
        return iconAnchor;
    }

    public String getId() {
        return id;
    }

    public double getOpacity() {
        return opacity;
    }

    public double getRotation() {
        return rotation;
    }
}
