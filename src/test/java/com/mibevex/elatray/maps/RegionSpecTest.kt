/*
 * Checks RegionSpec directly: its tile estimate, the requests it throws on, and which stored
 * metadata bytes owned accepts.
 */
package com.mibevex.elatray.maps

import com.mibevex.elatray.maps.ElatrayMapsPluginTest.Companion.A
import com.mibevex.elatray.maps.ElatrayMapsPluginTest.Companion.request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RegionSpecTest {
  private fun bounds(south: Double, north: Double, west: Double, east: Double) =
    JSONObject().put("south", south).put("north", north).put("west", west).put("east", east)

  @Test
  fun tileCountSumsTheBoundsOverEveryZoom() {
    // Bounds at Web Mercator's latitude limits cover the whole world, so zooms 0 to 2 give 1, 4
    // and 16 tiles.
    val world = request(A).put("bounds", bounds(-85.05112878, 85.05112878, -180.0, 180.0)).put("minZoom", 0).put("maxZoom", 2)
    assertEquals(1L + 4 + 16, RegionSpec.request(world).getLong("estimatedTiles"))
    // Two degrees around the origin cross both tile borders at zoom 1, touching all four tiles.
    val centre = request(A).put("bounds", bounds(-1.0, 1.0, -1.0, 1.0)).put("minZoom", 1).put("maxZoom", 1)
    assertEquals(4L, RegionSpec.request(centre).getLong("estimatedTiles"))
  }

  @Test
  fun rejectsRequestsOutsideTheContract() {
    // 120 emoji, two UTF-16 units each, are accepted, while the 121 below are refused.
    RegionSpec.request(request(A).put("name", "\uD83D\uDE00".repeat(120)))
    // Each change alone turns the valid request into one that throws. The changes are a non-UUID
    // id, another style host, a string, fractional or too-high minZoom, west above east, and a
    // large box taken to zoom 16.
    listOf<(JSONObject) -> Unit>(
      { it.put("id", "not-a-uuid") },
      { it.put("name", "\uD83D\uDE00".repeat(121)) },
      { it.put("style", "https://example.com/style.json") },
      { it.put("minZoom", "5") },
      { it.put("minZoom", 3.5) },
      { it.put("minZoom", 15) },
      { it.put("bounds", bounds(48.2, 48.22, 170.0, -170.0)) },
      { it.put("bounds", bounds(40.0, 60.0, 0.0, 30.0)).put("minZoom", 0).put("maxZoom", 16) },
    ).forEach { change -> assertThrows(Exception::class.java) { RegionSpec.request(request(A).also(change)) } }
  }

  @Test
  fun ownedTakesOnlyThisAppsMetadata() {
    val metadata = RegionSpec.metadata(RegionSpec.request(request(A)))
    assertEquals("queued", RegionSpec.owned(metadata.toString().toByteArray())!!.getString("state"))
    // metadata is changed in place: a name of 16,384 spaces makes owned give null. Another owner
    // also gives null once the name is short again.
    assertNull(RegionSpec.owned(metadata.put("name", " ".repeat(16_384)).toString().toByteArray()))
    assertNull(RegionSpec.owned(metadata.put("name", "x").put("owner", "other").toString().toByteArray()))
    // Bytes that are not JSON also give null rather than throwing.
    assertNull(RegionSpec.owned("not json".toByteArray()))
  }
}
