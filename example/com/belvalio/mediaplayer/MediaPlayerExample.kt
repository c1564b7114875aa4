package com.belvalio.mediaplayer

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the calls a web app would make, one a line, from the file named by -Dcalls: a method name
 * and its JSON data, "wait <ms>" to let playback time pass, or "destroy" for handleOnDestroy.
 * Prints each call with what it resolved, and each "seek" event as it comes.
 */
@RunWith(RobolectricTestRunner::class)
class MediaPlayerExample {
    @Test
    fun run() {
        val host = Host { println("  seek event $it") }
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val name = line.substringBefore(' ')
            val data = line.substringAfter(' ', "{}")
            println(line)
            when (name) {
                "wait" -> host.run(data.toLong())
                "destroy" -> host.plugin.handleOnDestroy()
                else -> println("  " + (host.call(name, data).joinToString { "resolved $it" }.ifEmpty { "did not resolve" }))
            }
        }
        host.close()
    }
}
