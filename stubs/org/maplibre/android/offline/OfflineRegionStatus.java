// Stand-in for MapLibre Native's download status of an offline region.
package org.maplibre.android.offline;

public final class OfflineRegionStatus {
    private final long completedTiles;
    private final long completedSize;
    private final long requiredTiles;

    OfflineRegionStatus(long completedTiles, long completedSize, long requiredTiles) {
        this.completedTiles = completedTiles;
        this.completedSize = completedSize;
        this.requiredTiles = requiredTiles;
    }

    public long getCompletedResourceCount() {
        return completedTiles;
    }

    public long getCompletedResourceSize() {
        return completedSize;
    }

    public long getCompletedTileCount() {
        return completedTiles;
    }

    public long getRequiredResourceCount() {
        return requiredTiles;
    }

    /**
     * Always true in this stub, unlike MapLibre, where the required count can start as an
     * estimate.
     */
    public boolean isRequiredResourceCountPrecise() {
        return true;
    }

    public boolean isComplete() {
        return completedTiles >= requiredTiles;
    }
}
