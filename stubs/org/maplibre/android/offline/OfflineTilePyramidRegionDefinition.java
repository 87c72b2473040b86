// Stand-in for MapLibre Native's tile pyramid definition: a style, bounds and a zoom range.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

public final class OfflineTilePyramidRegionDefinition {
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom,
            double maxZoom, float pixelRatio, boolean includeIdeographs) {
        // The style URL, pixel ratio and ideograph flag are dropped in this stub, unlike MapLibre,
        // whose definition keeps them.
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /** Web Mercator tiles that cover the bounds, summed over the zoom range. */
    long tileCount() {
        long count = 0;
        for (int zoom = (int) Math.ceil(minZoom); zoom <= (int) Math.floor(maxZoom); zoom++) {
            long size = 1L << zoom;
            count += (column(bounds.longitudeEast, size) - column(bounds.longitudeWest, size) + 1)
                    * (row(bounds.latitudeSouth, size) - row(bounds.latitudeNorth, size) + 1);
        }
        return count;
    }

    private static long column(double longitude, long size) {
        return clamp(Math.floor((longitude + 180) / 360 * size), size);
    }

    private static long row(double latitude, long size) {
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        return clamp(Math.floor((1 - y / Math.PI) / 2 * size), size);
    }

    private static long clamp(double tile, long size) {
        return (long) Math.max(0, Math.min(size - 1, tile));
    }
}
