/*
 * Checks an offline map region request given as JSON and rebuilds a normalized copy that includes
 * an estimated tile count. The metadata function then stamps that copy with an owner, schema 1 and
 * a queued state. The owned function reads stored bytes back. It accepts only records that carry
 * the same owner, schema 1 and a well-formed id.
 */
package com.mibevex.elatray.maps

import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.tan
import org.json.JSONException
import org.json.JSONObject

/**
 * Pure, immutable offline-region contract and deterministic limits.
 */
object RegionSpec {
    const val OWNER = "elatray.map.offline"
    private const val MERCATOR = 85.05112878
    /**
     * Accepts only lowercase hyphenated UUIDs whose version digit is 1 to 5 and whose variant
     * digit is 8, 9, a or b.
     */
    private val ids = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
    fun id(value: String): String = value.also { require(value.matches(ids)) }

    const val BYTE_LIMIT = 50_000_000L
    const val TILE_LIMIT = 3_000L

    /**
     * Only real JSON numbers pass, so a numeric string such as "5", NaN or infinity fails with
     * IllegalArgumentException.
     */
    private fun JSONObject.number(key: String): Double = (get(key) as? Number)?.toDouble()?.also { require(it.isFinite()) } ?: throw IllegalArgumentException("Failed requirement.")
    private fun JSONObject.zoom(key: String): Int = number(key).also {
        // Zoom must be a whole number from 0 to 16, so 3.0 passes but 3.5 fails.
        require(it in 0.0..16.0 && it == floor(it))
    }.toInt()

    @Throws(JSONException::class)
    fun request(raw: JSONObject): JSONObject {
        val reqId = id(raw.getString("id"))
        val name = raw.getString("name").trim()
        require(name.isNotEmpty() && name.codePointCount(0, name.length) <= 120 && name.none { it.code < 32 || it.code == 127 })
        val style = raw.getString("style"); require(style in listOf("liberty", "bright", "positron", "dark", "fiord").map { "https://tiles.openfreemap.org/styles/$it" })
        val b = raw.getJSONObject("bounds")
        val s = b.number("south"); val n = b.number("north"); val w = b.number("west"); val e = b.number("east")
        // Bounds that cross the antimeridian, with west greater than east, are rejected.
        require(s >= -MERCATOR && n <= MERCATOR && s < n && w >= -180.0 && e <= 180.0 && w < e)
        val minZoom = raw.zoom("minZoom"); val maxZoom = raw.zoom("maxZoom"); require(minZoom <= maxZoom)
        // Web Mercator tile count of the bounds, summed over every zoom level
        val tileCount = (minZoom..maxZoom).sumOf { z ->
            val tiles = 2.0.pow(z)
            ((floor((e + 180) / 360 * tiles).coerceAtMost(tiles - 1) - floor((w + 180) / 360 * tiles).coerceAtLeast(0.0) + 1)
                * (tileY(tiles, s) - tileY(tiles, n) + 1)).toLong()
        }
        // For example, west -10 and east 10 at zoom 1 span columns 0 to 1, which is 2 columns.
        require(tileCount <= TILE_LIMIT)
        return JSONObject().put("id", reqId).put("name", name).put("style", style)
            .put("bounds", JSONObject().put("south", s).put("north", n).put("west", w).put("east", e))
            .put("minZoom", minZoom).put("maxZoom", maxZoom).put("estimatedTiles", tileCount)
    }

    /**
     * Turns a latitude into a tile row counted from the north and clamped to the grid, so latitude
     * 0 at zoom 1 gives row 1.
     */
    private fun tileY(tiles: Double, lat: Double): Double = floor((1 - asinh(tan(lat * PI / 180)) / PI) / 2 * tiles).coerceIn(0.0, tiles - 1)

    @Throws(JSONException::class)
    fun metadata(request: JSONObject): JSONObject = JSONObject(request.toString()).put("owner", OWNER).put("schema", 1).put("state", "queued").put("error", JSONObject.NULL)
    fun owned(raw: ByteArray): JSONObject? = try {
        // Input over 16,384 bytes is refused before it is decoded.
        if (raw.size > 16_384) null
        else JSONObject(raw.decodeToString()).takeIf { it.optString("owner") == OWNER && it.optInt("schema") == 1 && ids.matches(it.optString("id")) }
    } catch (e: Exception) {
        // Any decode or parse failure yields null, the same result as a record that fails the
        // owner check.
        null
    }
}
