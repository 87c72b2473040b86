// Stand-in for MapLibre Native's offline manager, whose database and downloads run in native
// libraries. Each region is one file in the app's files dir; callbacks come on the main looper.
package org.maplibre.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class OfflineManager {
    final Handler handler = new Handler(Looper.getMainLooper());
    long tileCountLimit = Long.MAX_VALUE;
    private final File folder;

    private OfflineManager(Context context) {
        folder = new File(context.getFilesDir(), "maplibre-offline");
    }

    /** Regions are read from their files at each call, so no state is kept between instances. */
    public static synchronized OfflineManager getInstance(Context context) {
        // Each call makes a new manager in this stub, unlike MapLibre, which hands back one shared
        // instance.
        return new OfflineManager(context);
    }

    public void setOfflineMapboxTileCountLimit(long limit) {
        tileCountLimit = limit;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        handler.post(() -> {
            File[] files = folder.exists() ? folder.listFiles() : new File[0];
            OfflineRegion[] regions;
            try {
                Arrays.sort(files, Comparator.comparingLong(file -> Long.parseLong(file.getName())));
                regions = new OfflineRegion[files.length];
                for (int i = 0; i < files.length; i++) {
                    regions[i] = OfflineRegion.read(this, files[i]);
                }
            } catch (Exception exception) {
                callback.onError(exception.toString());
                return;
            }
            callback.onList(regions);
        });
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata,
            CreateOfflineRegionCallback callback) {
        handler.post(() -> {
            OfflineRegion region;
            try {
                folder.mkdirs();
                long id = 1;
                for (File file : folder.listFiles()) {
                    id = Math.max(id, Long.parseLong(file.getName()) + 1);
                }
                region = new OfflineRegion(this, new File(folder, Long.toString(id)), definition.tileCount(),
                        metadata, 0);
                region.save();
            } catch (Exception exception) {
                callback.onError(exception.toString());
                return;
            }
            callback.onCreate(region);
        });
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
