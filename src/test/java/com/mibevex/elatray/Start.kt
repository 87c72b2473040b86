package com.mibevex.elatray

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app on the input file named by -Dinput: a line starting with { is a message as the
 * web layer posts it, and pause, resume, restart and wait MS are the host's lifecycle. Prints each
 * payload that the app sends back, one a line.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val host = Host()
    File(System.getProperty("input")).forEachLine { line ->
      val words = line.trim().split(" ")
      when (words[0]) {
        "pause" -> host.pause()
        "resume" -> host.resume()
        "restart" -> host.restart()
        "wait" -> host.pass(words[1].toLong())
        else -> if (line.startsWith("{")) host.post(line)
      }
      host.take().forEach(::println)
    }
  }
}
