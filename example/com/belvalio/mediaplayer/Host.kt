package com.belvalio.mediaplayer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.media3.session.MediaSessionService
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.mpatric.mp3agic.Mp3File
import java.io.File
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource

/**
 * Does the host's part for MediaPlayerPlugin under Robolectric, the Android host here: it loads
 * the plug-in with the application as its Context, creates and binds PlayerService, listens for
 * "seek" events as a web app does, and calls the plug-in's methods by name, as Capacitor does.
 * The sound device is Robolectric's: ShadowMediaPlayer reports the length read from the named MP3.
 */
class Host(onEvent: (String) -> Unit) {
    private val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(PlayerService::class.java).create()
    val plugin = MediaPlayerPlugin()

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        plugin.context = app
        plugin.addListener(PluginCall(JSObject("""{"eventName":"seek"}"""), { onEvent(it!!) }, {}))
    }

    /**
     * Calls the @PluginMethod named method with data, and lets the clock run until it resolves or
     * 2 s pass. Gives what it resolved (null for no data), or {"error": message} if it rejected;
     * empty if it did neither.
     */
    fun call(method: String, data: String = "{}"): List<String?> {
        val call = JSObject(data)
        call.getString("audio")?.let { soundDevice(it, call.optBoolean("streaming")) }
        val resolved = mutableListOf<String?>()
        val target = plugin.javaClass.getMethod(method, PluginCall::class.java)
        check(target.isAnnotationPresent(PluginMethod::class.java)) { "$method is no @PluginMethod" }
        target.invoke(plugin, PluginCall(call, { resolved += it }, { resolved += JSObject().put("error", it).toString() }))
        for (i in 0 until 200) {
            if (resolved.isNotEmpty()) break
            run(10)
        }
        return resolved
    }

    /**
     * Lets ms of Robolectric's clock pass. Each task on the main looper takes 1 ms, as on a device,
     * so the player's answers come after the calls that asked; ExoPlayer's thread keeps up.
     */
    fun run(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            if (!looper.isIdle) looper.runOneTask()
            ShadowSystemClock.advanceBy(Duration.ofMillis(1))
            if (SystemClock.uptimeMillis() % 10 == 0L) Thread.sleep(1)
        }
    }

    fun close() {
        PlayerService.controllerFuture.value?.takeIf { it.isDone }?.get()?.release()
        service.destroy()
    }

    /** Tells the sound device the audio's length, as a device learns it from the file. */
    private fun soundDevice(audio: String, streaming: Boolean) {
        val duration = if (streaming) -1 else try {
            val file = if (audio.startsWith("http")) {
                File.createTempFile("audio", ".mp3").apply { writeBytes(URL(audio).readBytes()) }
            } else {
                File(audio)
            }
            Mp3File(file.path).lengthInMilliseconds.toInt()
        } catch (e: Exception) {
            return // unreadable: the device refuses it
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(duration, 0))
    }
}
