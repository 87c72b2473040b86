// Stand-in for MapLibre Native's offline region. An active region works through its tile pyramid
// in a few steps spaced in device time, saving and reporting each one; no tile is fetched.
package org.maplibre.android.offline;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    private static final int STEPS = 4;
    private static final long STEP_MILLIS = 500;
    private static final long TILE_BYTES = 4_096;

    private final OfflineManager manager;
    private final File file;
    private final long tiles;
    private final byte[] metadata;
    private long completed;
    private boolean active;
    private OfflineRegionObserver observer;
    private final Runnable step = this::step;

    OfflineRegion(OfflineManager manager, File file, long tiles, byte[] metadata, long completed) {
        this.manager = manager;
        this.file = file;
        this.tiles = tiles;
        this.metadata = metadata;
        this.completed = completed;
    }

    static OfflineRegion read(OfflineManager manager, File file) throws IOException, JSONException {
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        return new OfflineRegion(manager, file, saved.getLong("tiles"),
                Base64.getDecoder().decode(saved.getString("metadata")), saved.getLong("completed"));
    }

    void save() throws IOException, JSONException {
        Files.write(file.toPath(), new JSONObject().put("tiles", tiles).put("completed", completed)
                .put("metadata", Base64.getEncoder().encodeToString(metadata)).toString().getBytes("UTF-8"));
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        active = state == STATE_ACTIVE;
        manager.handler.removeCallbacks(step);
        if (active) {
            manager.handler.postDelayed(step, STEP_MILLIS);
        }
    }

    private void step() {
        if (tiles > manager.tileCountLimit) {
            active = false;
            if (observer != null) {
                observer.mapboxTileCountLimitExceeded(manager.tileCountLimit);
            }
            return;
        }
        // Progress here grows by a fixed quarter of the tiles, rounded up, per 500 ms step, so 8
        // tiles report 2, 4, 6 and 8. MapLibre instead reports progress as resources actually
        // arrive.
        completed = Math.min(tiles, completed + (tiles + STEPS - 1) / STEPS);
        try {
            save();
        } catch (Exception exception) {
            active = false;
            if (observer != null) {
                observer.onError(new OfflineRegionError(OfflineRegionError.REASON_OTHER, exception.toString()));
            }
            return;
        }
        if (completed < tiles) {
            manager.handler.postDelayed(step, STEP_MILLIS);
        }
        if (observer != null) {
            observer.onStatusChanged(status());
        }
    }

    private OfflineRegionStatus status() {
        // Size is a fixed 4,096 bytes per tile in this stub, unlike MapLibre, which reports the
        // bytes it stored.
        return new OfflineRegionStatus(completed, completed * TILE_BYTES, tiles);
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        manager.handler.post(() -> callback.onStatus(status()));
    }

    public void invalidate(OfflineRegionInvalidateCallback callback) {
        manager.handler.post(() -> {
            completed = 0;
            try {
                save();
            } catch (Exception exception) {
                callback.onError(exception.toString());
                return;
            }
            callback.onInvalidate();
        });
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.handler.post(() -> {
            setDownloadState(STATE_INACTIVE);
            if (file.delete()) {
                callback.onDelete();
            } else {
                callback.onError("Offline region could not be deleted");
            }
        });
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionInvalidateCallback {
        void onInvalidate();

        void onError(String error);
    }
}
