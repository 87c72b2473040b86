/*
 * Manages offline map regions through MapLibre's OfflineManager, keeping a persisted JSON index of
 * region metadata next to the native regions it matches by id. ready() loads the native regions
 * once, reconciles them with the index and queues callers until loading ends; create(), action()
 * and remove() then change regions, while observers report status through the changed callback. At
 * most one region downloads at a time: pump() starts the first "queued" region whenever active is
 * null, and failure, pausing, completion and removal clear active before pumping. Ids held in
 * mutating are mid-create, mid-invalidate or mid-delete, and status updates and fail() ignore
 * them. Each state change is written to disk by save().
 */
package com.mibevex.elatray.maps

import android.content.Context
import android.os.StatFs
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * The changed callback receives a fresh snapshot whenever a region's state or progress is
 * reported.
 */
class OfflineRegions(
    private val context: Context,
    private val changed: (JSONObject) -> Unit
) {
    private val files = MapFiles(context)
    private val manager = OfflineManager.getInstance(context)
    /**
     * Native regions by id; insertion order decides which queued region pump() picks first.
     */
    private val regions = linkedMapOf<String, OfflineRegion>()
    /**
     * Latest native status per id; snapshot() reports zeros for ids with no entry.
     */
    private val progress = linkedMapOf<String, OfflineRegionStatus>()
    private val mutating = linkedSetOf<String>()
    /**
     * Maps each id to a metadata object with "state" and "error" fields; metadata() returns the
     * live nested object, so state() edits it in place before saving.
     */
    private var index = files.index()
    /**
     * The one region pump() set to STATE_ACTIVE, or null when the queue may start another.
     */
    private var active: String? = null
    private var loaded = false
    private var loading = false
    /**
     * Callbacks waiting on a load in progress; all are answered together by finish().
     */
    private val waiters = mutableListOf<(Exception?) -> Unit>()

    init {
        manager.setOfflineMapboxTileCountLimit(RegionSpec.TILE_LIMIT)
    }

    /**
     * Concurrent callers during a load are only added to waiters; a failed load leaves loaded
     * false, so the next call retries.
     */
    fun ready(done: (Exception?) -> Unit) {
        if (loaded) {
            done(null)
            return
        }
        waiters += done
        if (loading) return
        loading = true
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                try {
                    val native = offlineRegions ?: emptyArray()
                    native.forEach {
                        // Regions whose metadata RegionSpec.owned rejects are skipped and left
                        // untouched.
                        val owned = RegionSpec.owned(it.metadata) ?: return@forEach
                        val id = owned.getString("id")
                        // An existing index entry wins; native metadata only fills in ids the
                        // index lacks.
                        if (!index.has(id)) index.put(id, owned)
                        regions[id] = it
                        // Every region is stopped at load, so a download interrupted earlier is
                        // recorded as paused instead of resuming by itself.
                        it.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        if (metadata(id).optString("state") in listOf("queued", "downloading"))
                            state(id, "paused")
                        observe(id, it)
                    }
                    // Index entries without a native region are marked failed with cacheMissing.
                    index.keys().forEach { id ->
                        if (!regions.containsKey(id)) state(id, "failed", "cacheMissing")
                    }
                    save()
                    // Counts outstanding getStatus replies; with three regions, finish runs after
                    // the third reply, and with none it runs at once because no reply will come.
                    var pending = regions.size
                    if (pending == 0) finish(null)
                    regions.forEach { (id, region) ->
                        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                            override fun onStatus(status: OfflineRegionStatus?) {
                                if (status != null) {
                                    progress[id] = status
                                    if (status.isComplete) state(id, "complete")
                                    else if (metadata(id).optString("state") == "complete")
                                        state(id, "failed", "cacheMissing")
                                }
                                pending--
                                if (pending == 0) finish(null)
                            }

                            override fun onError(error: String) {
                                state(id, "failed", "storage")
                                pending--
                                if (pending == 0) finish(null)
                            }
                        })
                    }
                } catch (exception: Exception) {
                    finish(exception)
                }
            }

            override fun onError(error: String) {
                finish(IllegalStateException("Offline database unavailable"))
            }
        })
    }

    private fun finish(error: Exception?) {
        // Only a successful load is remembered.
        loaded = error == null
        loading = false
        // The list is copied and cleared before calling, so a waiter that calls ready() again is
        // queued for the next load.
        waiters.toList().also { waiters.clear() }.forEach { it(error) }
    }

    fun list(): List<JSONObject> = index.keys().asSequence().map(::snapshot).toList()

    fun create(raw: JSONObject, done: (JSONObject?, Exception?) -> Unit) {
        var id: String? = null
        try {
            val request = RegionSpec.request(raw)
            request.getString("id").let { regionId ->
                if (index.has(regionId)) {
                    // A repeat with an identical normalized request returns the existing region; a
                    // different request makes require throw, and since id is still null nothing is
                    // removed from mutating.
                    require(RegionSpec.request(metadata(regionId)).toString() == request.toString())
                    done(snapshot(regionId), null)
                    pump()
                    return
                }
                // At most 20 regions may be indexed, counting creates still pending.
                require(index.length() + mutating.count { !index.has(it) } < 20)
                // A second create for the same id while one is pending is rejected here.
                require(mutating.add(regionId)) { "Region operation is already running" }
                // Only a region this call added to mutating is released on failure
                id = regionId
                // Needs at least 60,000,000 free bytes in filesDir; the "space" message reaches
                // done through the catch below.
                if (StatFs(context.filesDir.absolutePath).availableBytes < 60_000_000L)
                    throw IllegalStateException("space")
                val bounds = request.getJSONObject("bounds")
                // LatLngBounds.from takes north, east, south, west in that order.
                val latLng = LatLngBounds.from(
                    bounds.getDouble("north"),
                    bounds.getDouble("east"),
                    bounds.getDouble("south"),
                    bounds.getDouble("west")
                )
                // Tiles are requested at the screen's density as pixel ratio.
                val definition = OfflineTilePyramidRegionDefinition(
                    request.getString("style"),
                    latLng,
                    request.getDouble("minZoom"),
                    request.getDouble("maxZoom"),
                    context.resources.displayMetrics.density,
                    false
                )
                // The same metadata goes into the native region's bytes, which is what ready()
                // reads through RegionSpec.owned to rebuild the index.
                val meta = RegionSpec.metadata(request)
                val metadata = meta.toString().toByteArray()
                manager.createOfflineRegion(
                    definition,
                    metadata,
                    object : OfflineManager.CreateOfflineRegionCallback {
                        override fun onCreate(offlineRegion: OfflineRegion) {
                            try {
                                // The index entry is written only once the native region exists,
                                // and the id stays in mutating until the observer is attached.
                                val regionId = id!!
                                index.put(regionId, meta)
                                regions[regionId] = offlineRegion
                                save()
                                observe(regionId, offlineRegion)
                                mutating.remove(regionId)
                                // pump() then starts this region if its state is queued and
                                // nothing else is active.
                                done(snapshot(regionId), null)
                                pump()
                            } catch (exception: Exception) {
                                mutating.remove(id)
                                done(null, exception)
                            }
                        }

                        override fun onError(error: String) {
                            mutating.remove(id)
                            done(null, IllegalStateException("Offline create failed"))
                        }
                    })
            }
        } catch (exception: Exception) {
            id?.let { mutating.remove(it) }
            done(null, exception)
        }
    }

    private fun observe(id: String, region: OfflineRegion) {
        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                // Updates for removed regions or those mid-operation are dropped.
                if (!regions.containsKey(id) || id in mutating) return
                progress[id] = status
                try {
                    // A region over the byte or tile limit is stopped and failed with "limit".
                    if (
                        status.completedResourceSize > RegionSpec.BYTE_LIMIT ||
                        status.completedTileCount > RegionSpec.TILE_LIMIT
                    ) {
                        fail(id, "limit")
                        return
                    }
                    if (status.isComplete) {
                        // The native download is stopped on completion so it stays inactive.
                        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        if (metadata(id).optString("state") != "complete")
                            state(id, "complete")
                        if (active == id) active = null
                        changed(snapshot(id))
                        pump()
                    } else changed(snapshot(id))
                } catch (exception: Exception) {
                    // If saving or reporting fails, the download is stopped and failed rather than
                    // left running untracked, so the queue still advances.
                    fail(id, "storage")
                }
            }

            override fun onError(error: OfflineRegionError) {
                // Connection errors map to "network", messages mentioning space or a full disk to
                // "space", and everything else to "provider".
                if (id !in mutating) fail(id, when {
                    error.reason == OfflineRegionError.REASON_CONNECTION -> "network"
                    error.message.contains("space", true) ||
                        error.message.contains("disk is full", true) -> "space"
                    else -> "provider"
                })
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                fail(id, "limit")
            }
        })
    }

    /**
     * Does nothing for ids in mutating or without a native region; errors while saving or
     * reporting are swallowed so active is still cleared and the queue advances.
     */
    private fun fail(id: String, reason: String) {
        if (id in mutating) return
        val region = regions[id] ?: return
        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        if (index.has(id)) {
            try {
                state(id, "failed", reason); changed(snapshot(id))
            } catch (exception: Exception) {
            }
            if (active == id) active = null
            pump()
        }
    }

    private fun pump() {
        if (active != null) return
        // The first queued id in regions order wins.
        val next = regions.keys.firstOrNull { metadata(it).optString("state") == "queued" }
            ?: return
        try {
            state(next, "downloading")
            active = next
            // next came from regions.keys, so getValue finds it.
            regions.getValue(next).setDownloadState(OfflineRegion.STATE_ACTIVE)
            changed(snapshot(next))
        } catch (exception: Exception) {
            // A failure to save or report turns the region into failed with "storage" instead of
            // leaving it active.
            fail(next, "storage")
        }
    }

    fun action(id: String, action: String, done: (Exception?) -> Unit) {
        try {
            RegionSpec.id(id)
            // Unknown ids and ids mid-operation fail here with IllegalArgumentException, delivered
            // to done.
            require(index.has(id) && id !in mutating)
            // "cancel" and "remove" both delete the region and its index entry.
            if (action in listOf("remove", "cancel")) {
                remove(id, done)
                return
            }
            // An indexed id with no native region, as after cacheMissing, can only be removed.
            val region = regions[id] ?: throw IllegalStateException("cacheMissing")
            when (action) {
                "pause" -> {
                    region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    // A complete region keeps its complete state when paused.
                    if (progress[id]?.isComplete != true) state(id, "paused")
                    if (active == id) active = null
                    changed(snapshot(id))
                    pump()
                    done(null)
                }
                "resume" -> {
                    // A region failed with "limit" cannot be resumed.
                    require(metadata(id).optString("error") != "limit")
                    // The active download keeps its downloading state.
                    if (progress[id]?.isComplete != true && active != id) state(id, "queued")
                    pump()
                    done(null)
                }
                "update" -> {
                    // Invalidation runs with the id in mutating so status updates during it are
                    // ignored.
                    mutating += id
                    region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    if (active == id) active = null
                    region.invalidate(object : OfflineRegion.OfflineRegionInvalidateCallback {
                        override fun onInvalidate() {
                            mutating.remove(id)
                            try {
                                state(id, "queued")
                                // Old progress is dropped, so snapshots report zero until a new
                                // status arrives.
                                progress.remove(id)
                                pump()
                                done(null)
                            } catch (exception: Exception) {
                                done(exception)
                            }
                        }

                        override fun onError(error: String) {
                            mutating.remove(id)
                            fail(id, "storage")
                            done(IllegalStateException("Offline invalidate failed"))
                        }
                    })
                }
                else -> throw IllegalArgumentException("Unknown region action")
            }
        } catch (exception: Exception) {
            done(exception)
        }
    }

    private fun remove(id: String, done: (Exception?) -> Unit) {
        // Without a native region only the index entry is dropped.
        val region = regions[id] ?: run {
            index.remove(id)
            save()
            done(null)
            return
        }
        mutating += id
        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        // The observer is detached so no status arrives while deleting.
        region.setObserver(null)
        if (active == id) active = null
        region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                mutating.remove(id)
                regions.remove(id)
                progress.remove(id)
                index.remove(id)
                try {
                    save(); pump(); done(null)
                } catch (exception: Exception) {
                    done(exception)
                }
            }

            override fun onError(error: String) {
                mutating.remove(id)
                // On failure the observer is reattached and the region stays indexed with its
                // previous state.
                observe(id, region)
                done(IllegalStateException("Offline deletion failed"))
            }
        })
    }

    /**
     * Copies metadata through a string round trip so the caller cannot change the index;
     * requiredResources is JSON null until the native count is precise.
     */
    private fun snapshot(id: String) = JSONObject(metadata(id).toString()).put(
        "completedResources", progress[id]?.completedResourceCount ?: 0L
    ).put(
        "requiredResources",
        progress[id]?.takeIf { it.isRequiredResourceCountPrecise }?.requiredResourceCount
            ?: JSONObject.NULL
    ).put("completedBytes", progress[id]?.completedResourceSize ?: 0L)
        .put("completedTiles", progress[id]?.completedTileCount ?: 0L)

    /**
     * Stops every download without calling pump(), so nothing restarts until a region is resumed.
     */
    fun pauseAll() {
        regions.forEach { (id, region) ->
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            if (metadata(id).optString("state") in listOf("queued", "downloading")) {
                try {
                    state(id, "paused"); changed(snapshot(id))
                } catch (exception: Exception) {
                }
            }
        }
        active = null
    }

    /**
     * Throws JSONException when the id is not indexed.
     */
    private fun metadata(id: String) = index.getJSONObject(id)

    private fun state(id: String, state: String, error: String? = null) {
        // Omitting error stores JSON null, which clears any earlier error.
        metadata(id).put("state", state).put("error", error ?: JSONObject.NULL)
        save()
    }

    private fun save() = files.saveIndex(index)

    /**
     * Pauses everything, then detaches observers so no further callbacks reach changed.
     */
    fun close() {
        pauseAll()
        regions.values.forEach { it.setObserver(null) }
        regions.clear()
    }
}
