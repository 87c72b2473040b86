/*
 * Shared exception instances thrown for markers that lack coordinates or an id.
 */
package io.sysatix.capacitorjs.plugins.maplibre.classes;

public class CustomExceptions {
    public static final Exception COORDINATES_MISSING = new Exception("Marker coordinates are missing");
    public static final Exception MARKER_ID_MISSING = new Exception("Marker id is missing");
}
