/*
 * Keeps JSON text in an app-private folder, using AtomicFile so a failed write leaves the previous
 * contents in place. Reads are capped at 2,000,000 bytes, and every write is verified by reading
 * it back. The region index is wrapped as {"schema":1,"regions":...}, and `index` unwraps it
 * again.
 */
package com.mibevex.elatray.maps

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

class MapFiles(context: Context) {
  /**
   * Throws IllegalStateException when the folder is missing and cannot be created.
   */
  private val folder = File(context.filesDir, "elatray-maps").apply { check(exists() || mkdirs()) }
  private fun file(name: String) = AtomicFile(File(folder, name))
  // A missing file yields null; it is only an error when the base file exists.
  private fun read(name: String) = try {
    // The size check runs before `readBytes`, so an oversized file throws instead of being loaded.
    file(name).openRead().use { check(it.channel.size() <= 2_000_000); it.readBytes().toString(Charsets.UTF_8) }
  } catch (error: FileNotFoundException) { if (file(name).baseFile.exists()) throw error else null }

  private fun write(name: String, value: String) {
    val target = file(name)
    val stream = target.startWrite()
    // `failWrite` discards the partial write, and the original error is then rethrown.
    try { stream.write(value.toByteArray(Charsets.UTF_8)); target.finishWrite(stream) }
    catch (error: Exception) { target.failWrite(stream); throw error }
    // Read the file back to verify what was stored.
    check(read(name) == value)
  }

  fun index(): JSONObject {
    val value = read("offline-index.json") ?: return JSONObject()
    // A stored schema other than 1 throws, while a missing file gives an empty regions object.
    return JSONObject(value).also { require(it.getInt("schema") == 1) }.getJSONObject("regions")
  }

  fun saveIndex(value: JSONObject) = write("offline-index.json", JSONObject()
    .put("schema", 1)
    .put("regions", value).toString())

  fun mapData() = read("places.json")
  fun saveMapData(value: String) {
    // Counts UTF-8 bytes, not characters, which matches the read cap so that saved data can always
    // be read back.
    require(value.toByteArray(Charsets.UTF_8).size <= 2_000_000)
    // Parsed only to reject invalid JSON, and the original string is what gets stored.
    JSONObject(value)
    write("places.json", value)
  }
}
