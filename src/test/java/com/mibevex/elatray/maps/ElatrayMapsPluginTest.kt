/*
 * Drives the ElatrayMaps plugin end to end through Host. Each call wraps its options in a
 * Capacitor message with a fresh callbackId, posts it, lets the app's threads settle and matches
 * the replies back by that id. Progress is observed through the regionChanged listener registered
 * first: its replies carry the save flag, and collect turns each one into an entry of events.
 * Timings follow the OfflineRegion stub, which adds a quarter of a region's tiles every 500 ms of
 * device time.
 */
package com.mibevex.elatray.maps

import com.mibevex.elatray.Host
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ElatrayMapsPluginTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own launched app and an empty
   * script record.
   */
  private val host = Host()
  private val files = RuntimeEnvironment.getApplication().filesDir
  private var callbacks = 0
  private val events = mutableListOf<JSONObject>()

  init {
    // Registered before anything else, so every later region progress event arrives and is
    // collected.
    call("addListener", JSONObject().put("eventName", "regionChanged"))
  }

  private fun call(method: String, options: JSONObject = JSONObject()) = calls(method, options).single()

  /** Posts calls together as the web layer does; returns their replies, or null where none came. */
  private fun calls(method: String, vararg options: JSONObject): List<JSONObject?> {
    val ids = options.map { "${++callbacks}" }
    // All messages go out in one post, so the plugin receives every call before it handles any of
    // them.
    host.post(*options.indices.map { JSONObject().put("type", "message").put("callbackId", ids[it])
      .put("pluginId", "ElatrayMaps").put("methodName", method).put("options", options[it]).toString() }.toTypedArray())
    val replies = collect()
    // The last reply with the id wins, and a call that got no reply maps to null.
    return ids.map { id -> replies.lastOrNull { it.getString("callbackId") == id } }
  }

  /**
   * Every reply taken passes through here, including during waits, so progress events that arrive
   * then still land in events.
   */
  private fun collect() = host.take().map(::JSONObject).onEach {
    if (it.getBoolean("save")) events += region(it)
  }

  private fun region(reply: JSONObject?) = reply!!.getJSONObject("data").getJSONObject("region")

  private fun pass(millis: Long) = host.pass(millis).also { collect() }
  private fun code(reply: JSONObject?) = reply!!.getJSONObject("error").getString("code")
  private fun create(request: JSONObject) = call("createRegion", JSONObject().put("request", request))
  private fun act(action: String, id: String = A) = call("regionAction", JSONObject().put("id", id).put("action", action))
  private fun regions() = call("listRegions")!!.getJSONObject("data").getJSONArray("regions")
    .let { array -> (0 until array.length()).associate { array.getJSONObject(it).let { region -> region.getString("id") to region } } }
  /**
   * Summarises a listed region as state, error and completed tiles. For example, "complete null 8"
   * is a finished region with a JSON null error.
   */
  private fun state(id: String = A) = regions().getValue(id).let { "${it["state"]} ${it["error"]} ${it["completedTiles"]}" }
  private fun createTwo(millis: Long) = create(request(A)).also { create(request(B)); pass(millis) }
  private fun events(id: String = A) = events.filter { it.getString("id") == id }.map { "${it["state"]} ${it["completedTiles"]}" }

  @Test
  fun capabilities() =
    assertEquals("{\"nativeOffline\":true,\"sdk\":\"13.5.0\"}", call("capabilities")!!.getJSONObject("data").toString())

  @Test
  fun createdRegionDownloadsToCompleteAndIsListed() {
    assertEquals("queued", region(create(request(A))).getString("state"))
    // Four stub steps of 500 ms each add 2 of the 8 tiles, which gives the events in DOWNLOAD.
    pass(2_000)
    assertEquals(DOWNLOAD, events())
    assertEquals("complete null 8", state())
    assertEquals(8, regions().getValue(A).getInt("requiredResources"))
  }

  @Test
  fun createRegionRejectsBadRequestsSpaceAndReusedIds() {
    assertEquals("OFFLINE_REQUEST", code(create(request(A).put("maxZoom", 17))))
    ShadowStatFs.registerStats(files, 1_000, 1_000, 1_000)
    assertEquals("OFFLINE_SPACE", code(create(request(A))))
    ShadowStatFs.registerStats(files, 1_000_000, 1_000_000, 1_000_000)
    val first = region(create(request(A)))
    // Under the same id, the same request returns the existing region rather than a second one,
    // while a different name is refused.
    assertEquals(first.getString("id"), region(create(request(A))).getString("id"))
    assertEquals("OFFLINE_REQUEST", code(create(request(A).put("name", "Other"))))
    assertEquals(setOf(A), regions().keys)
  }

  @Test
  fun createRegionCountsPendingCreatesTowardTwentyRegions() {
    repeat(19) { create(request("%08x-0000-4000-8000-000000000000".format(it))) }
    // Posted together, both creates are pending at once. The second is refused because the first
    // already counts toward the limit of twenty.
    val replies = calls("createRegion", JSONObject().put("request", request(A)), JSONObject().put("request", request(B)))
    assertEquals("OFFLINE_REQUEST", code(replies[1]))
    assertEquals(20, regions().size)
  }

  @Test
  fun pauseAndResume() {
    create(request(A))
    pass(500)
    act("resume")
    assertEquals("downloading null 2", state())
    act("pause")
    // While the region is paused no step runs, so 2,000 ms leave it at 2 tiles. After resuming,
    // the three steps from 2 to 8 fit well within 2,000 ms.
    pass(2_000)
    assertEquals("paused null 2", state())
    act("resume")
    pass(2_000)
    assertEquals("complete null 8", state())
  }

  @Test
  fun pauseAndResumeKeepACompleteRegionComplete() {
    create(request(A))
    pass(2_000)
    act("pause")
    act("resume")
    assertEquals("complete null 8", state())
  }

  @Test
  fun updateDownloadsAgainFromZero() {
    create(request(A))
    pass(2_000)
    events.clear()
    act("update")
    pass(2_000)
    assertEquals(DOWNLOAD, events())
  }

  @Test
  fun removeAndCancelDeleteTheRegion() {
    createTwo(0)
    act("remove")
    act("cancel", B)
    assertEquals(emptySet<String>(), regions().keys)
    assertEquals(0, File(files, "maplibre-offline").list()!!.size)
  }

  @Test
  fun unknownActionOrIdRejects() {
    create(request(A))
    assertEquals("OFFLINE_OPERATION", code(act("explode")))
    assertEquals("OFFLINE_OPERATION", code(act("pause", B)))
  }

  @Test
  fun oneDownloadAtATime() {
    createTwo(1_000)
    assertEquals("queued null 0", state(B))
    pass(1_000)
    // A completes at 2,000 ms and B starts, but B's first step is still 500 ms away.
    assertEquals("complete null 8", state(A))
    assertEquals("downloading null 0", state(B))
  }

  @Test
  fun aFailedSaveAtCompletionStillFreesTheQueue() {
    createTwo(1_500)
    // Turning the index path into a folder makes the save at A's completion, 500 ms later, fail.
    val index = File(files, "elatray-maps/offline-index.json").apply { delete(); File(this, "held").mkdirs() }
    pass(500)
    index.deleteRecursively()
    act("resume", B)
    pass(2_000)
    assertEquals("complete null 8", state(B))
  }

  @Test
  fun backgroundPausesDownloads() {
    createTwo(500)
    // Backgrounding pauses both regions, and coming back does not restart them: A keeps its 2
    // tiles and B its 0.
    host.pause()
    host.resume()
    pass(2_000)
    assertEquals("paused null 2", state(A))
    assertEquals("paused null 0", state(B))
  }

  @Test
  fun restartBringsDownloadsBackPausedAndLostCachesFailed() {
    createTwo(500)
    host.restart()
    assertEquals("paused null 2", state(A))
    assertEquals("paused null 0", state(B))
    // Without the stub's region files, A comes back failed with cacheMissing after the next
    // restart.
    File(files, "maplibre-offline").deleteRecursively()
    host.restart()
    assertEquals("failed cacheMissing 0", state(A))
  }

  @Test
  fun unreadableIndexRejectsRegionCalls() {
    File(files, "elatray-maps/offline-index.json").writeText("{\"schema\":2}")
    host.restart()
    assertEquals("OFFLINE_STORAGE", code(call("listRegions")))
    assertEquals("OFFLINE_STORAGE", code(create(request(A))))
  }

  @Test
  fun mapDataReadsBackAlsoAfterRestart() {
    assertEquals(JSONObject.NULL, call("readMapData")!!.getJSONObject("data").get("value"))
    call("writeMapData", JSONObject().put("value", PLACES))
    host.restart()
    assertEquals(PLACES, call("readMapData")!!.getJSONObject("data").getString("value"))
  }

  @Test
  fun writeMapDataRejectsMissingInvalidAndOversizedValues() {
    call("writeMapData", JSONObject().put("value", PLACES))
    assertEquals("MAP_DATA_WRITE", code(call("writeMapData")))
    assertEquals("MAP_DATA_WRITE", code(call("writeMapData", JSONObject().put("value", "[1]"))))
    val oversized = JSONObject().put("places", "x".repeat(2_000_000)).toString()
    assertEquals("MAP_DATA_WRITE", code(call("writeMapData", JSONObject().put("value", oversized))))
    assertEquals(PLACES, call("readMapData")!!.getJSONObject("data").getString("value"))
  }

  companion object {
    const val A = "0b9f3c2e-5d1a-4c8e-9f2b-3a6d7e8f9a0b"
    const val B = "1c8e4d3f-6e2b-4d9f-8a3c-4b7e8f9a0b1c"
    /**
     * Events for one 8-tile download: a start at 0, then 2 more tiles per 500 ms stub step.
     */
    val DOWNLOAD = listOf("downloading 0", "downloading 2", "downloading 4", "downloading 6", "complete 8")
    const val PLACES = "{\"places\":[{\"name\":\"Cafe\",\"lat\":48.21,\"lng\":16.37}]}"

    fun request(id: String): JSONObject = JSONObject().put("id", id).put("name", "Old town")
      .put("style", "https://tiles.openfreemap.org/styles/liberty")
      .put("bounds", JSONObject().put("south", 48.2).put("north", 48.22).put("west", 16.36).put("east", 16.39))
      .put("minZoom", 10).put("maxZoom", 14)
  }
}
