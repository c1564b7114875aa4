/*
 * Checks MediaPlayerPlugin through Host. Each test resets the shared LiveData and builds a new
 * Host, calls plug-in methods by name with JSON data, and lets Robolectric's clock run. It then
 * compares what the calls resolved, the "seek" events gathered in events, and the state of the
 * newest MediaController. ShadowMediaPlayer's create listener records every player made, so a test
 * can check they were all released. After each test, Host.close releases the controller and
 * destroys the service.
 */
package com.belvalio.mediaplayer

import androidx.lifecycle.MutableLiveData
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaPlayerPluginTest {
    private val audio = "src/test/resources/short.mp3"
    private val events = mutableListOf<String>()
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var host: Host
    /**
     * Read again on each use, so after a later load or playLoaded it is the newest controller; the
     * !! throws when none has been created yet.
     */
    private val controller get() = PlayerService.controllerFuture.value!!.get()

    @Before
    fun start() {
        // Each test is a new app process: none of the last one's shared state.
        PlayerService.mPlayerState = MutableLiveData()
        PlayerService.mAudioUrl = MutableLiveData()
        PlayerService.mSeekPos = MutableLiveData()
        PlayerService.mDuration = MutableLiveData()
        PlayerService.mPlaybackPosition = MutableLiveData()
        PlayerService.isLoaded = MutableLiveData()
        PlayerService.controllerFuture = MutableLiveData()
        // The plug-in's own shared result is reset as well, so a test does not see a value left by
        // the last one.
        MediaPlayerPlugin.mRetObj = MutableLiveData()
        // Runs for each ShadowMediaPlayer created from here on, so players lists every one in
        // order of creation.
        ShadowMediaPlayer.setCreateListener { _, player ->
            player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE // as on a device
            players += player
        }
        host = Host { events += it }
    }

    @After
    fun end() = host.close()

    /**
     * single() fails the test unless the method resolved or rejected exactly once within Host's 2
     * s; a rejection comes back as {"error": message}, and a resolve with no data gives null.
     */
    private fun call(method: String, data: String = "{}") = host.call(method, data).single()?.let(::JSONObject)

    /**
     * Gives each key's value as text, e.g. {"state":"LOADED","duration":3030} with
     * "state","duration" gives ["LOADED","3030"]; a missing key or a null receiver throws.
     */
    private fun JSONObject?.of(vararg keys: String) = keys.map { this!!.get(it).toString() }

    /**
     * streaming goes as the string "true" or "false"; Host reads it with optBoolean, which accepts
     * that string.
     */
    private fun load(audio: String = this.audio, streaming: Boolean = false) =
        call("load", """{"audio":"$audio","title":"A","cover":"","streaming":"$streaming"}""")

    private fun play(position: Int = 0) {
        assertNull(call("play", """{"title":"A","audio":"$audio","cover":"","isPlaying":"true",
            "streaming":"false","playbackPosition":"$position","duration":"3030"}"""))
        // A second of clock lets playback start and the first seek events arrive.
        host.run(1000)
    }

    /**
     * The field of the latest seek event; it throws if none has come.
     */
    private fun last(key: String) = JSONObject(events.last()).getString(key)

    /**
     * END is the state a released ShadowMediaPlayer reaches; with no players this is true.
     */
    private fun allReleased() = players.all { it.state == ShadowMediaPlayer.State.END }

    @Test
    fun loadResolvesTheLengthOfTheAudio() {
        // The duration is the one Host registered for the file after reading its MP3 frames.
        assertEquals(listOf("LOADED", "0", "3030", audio), load().of("state", "position", "duration", "url"))
    }

    @Test
    fun loadTriesAgainWhenThePrepareTakesLong() {
        // load is called directly, not through host.call, because host.call would register the
        // file's length again and undo the never-preparing entry set below.
        val resolved = mutableListOf<String?>()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(3030, -1)) // never prepares
        host.plugin.load(PluginCall(JSObject("""{"audio":"$audio","title":"A","cover":"","streaming":"false"}"""), { resolved += it }, {}))
        host.run(100)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(3030, 0)) // the next attempt does
        val start = System.currentTimeMillis()
        // The wait is capped by the wall clock, because the retry depends on the plug-in's own
        // timing; each run(10) also sleeps 1 ms.
        while (resolved.isEmpty() && System.currentTimeMillis() - start < 8000) host.run(10)
        assertEquals(listOf("LOADED", "3030"), JSONObject(resolved.single()).of("state", "duration"))
    }

    @Test
    fun isLoadedAfterLoad() {
        load()
        assertEquals(listOf("true", audio), call("isLoaded").of("value", "url"))
    }

    @Test
    fun playLoadedResolvesAndPlaysFromTheSavedPositionAtTheSavedSpeed() {
        load()
        call("seek", """{"seekTo":"500"}""")
        // The earlier seek to 500 is overridden by playbackPosition 1000, so the check below
        // expects at least 1000.
        assertNull(call("playLoaded", """{"streaming":"false","playbackPosition":"1000","duration":"3030","playbackSpeed":"1.5"}"""))
        host.run(1000)
        assertEquals(1.5f, controller.playbackParameters.speed)
        assertTrue(controller.isPlaying && controller.currentPosition >= 1000)
    }

    @Test
    fun eachControllerReleasesTheOneBefore() {
        play()
        val played = controller
        load()
        val loaded = controller
        call("playLoaded", """{"streaming":"false","playbackPosition":"0","duration":"3030","playbackSpeed":"1"}""")
        host.run(500)
        // The controllers are compared by identity: each load or play makes a new one, and the
        // ones before must be disconnected.
        assertFalse(played.isConnected || loaded.isConnected)
        assertTrue(controller.isConnected)
    }

    @Test
    fun playStartsFromTheSavedPosition() {
        play(1000)
        host.run(500)
        assertEquals("PLAY", last("state"))
        assertTrue(last("position").toInt() >= 1000)
    }

    @Test
    fun seekEventsFollowTheClockUpToTheEnd() {
        play()
        val position = last("position").toInt()
        host.run(1000)
        // 1000 ms of clock should move the position by about that much; the range allows for tasks
        // taking 1 ms each.
        assertTrue(last("position").toInt() - position in 500..1500)
        // By now 4.5 s of clock have passed since the play started, more than the 3030 ms reported
        // for the file.
        host.run(2500)
        assertEquals("END", last("state"))
    }

    @Test
    fun pauseHoldsThePlayer() {
        play()
        call("pause")
        host.run(100)
        assertEquals("PAUSE", last("state"))
        assertFalse(controller.isPlaying)
    }

    @Test
    fun resumeGoesOnFromThePause() {
        play()
        call("pause")
        host.run(100)
        val paused = controller.currentPosition
        call("resume")
        host.run(500)
        assertEquals("PLAY", last("state"))
        assertTrue(controller.currentPosition > paused)
    }

    @Test
    fun seekMovesThePlayer() {
        play()
        call("seek", """{"seekTo":"2000"}""")
        host.run(100)
        // The upper bound allows for the 100 ms run after the seek.
        assertTrue(controller.currentPosition in 2000..2200)
    }

    @Test
    fun seekIgnoresAMissingOrNonNumericValue() {
        play()
        val position = controller.currentPosition
        call("seek")
        call("seek", """{"seekTo":"later"}""")
        host.run(100)
        // Neither call may move the player; the range covers only the time that passes while the
        // calls are handled.
        assertTrue(controller.currentPosition - position in 0..300)
    }

    @Test
    fun speedSetsThePlaybackSpeed() {
        play()
        call("speed", """{"value":"2"}""")
        host.run(100)
        assertEquals(2f, controller.playbackParameters.speed)
    }

    @Test
    fun stopClearsAPlayingController() {
        play()
        // Stopping while playing clears the URL and the media item, while stopping while paused
        // keeps both, as the next test shows.
        assertEquals(listOf("true"), call("stop").of("value"))
        assertEquals(listOf("false", ""), call("isLoaded").of("value", "url"))
        assertEquals(0, controller.mediaItemCount)
    }

    @Test
    fun stopOnAPausedPlayerKeepsItsUrl() {
        play()
        call("pause")
        host.run(100)
        assertEquals(listOf("true"), call("stop").of("value"))
        assertEquals(listOf(audio), call("isLoaded").of("url"))
        assertEquals(1, controller.mediaItemCount)
    }

    @Test
    fun playingWhilePlaying() {
        play()
        assertEquals(listOf("true"), call("playing").of("value"))
    }

    @Test
    fun currentPositionIsTheLastSnapshot() {
        play()
        // currentPosition resolves the very JSON text of the last seek event.
        assertEquals(events.last(), host.call("currentPosition").single())
    }

    @Test
    fun currentGivesStatePositionAndDuration() {
        play()
        assertEquals(listOf("PLAY", last("position"), controller.duration.toString()),
            call("current").of("state", "position", "duration"))
    }

    @Test
    fun destroyStopsAndClearsTheController() {
        play()
        host.plugin.handleOnDestroy()
        assertEquals("STOP", last("state"))
        assertFalse(controller.isPlaying)
        assertEquals(0, controller.mediaItemCount)
    }

    @Test
    fun serviceReportsPlayAndShowsTheMediaNotification() {
        play()
        assertEquals("PLAY", PlayerService.mPlayerState.value)
        assertNotNull(shadowOf(host.service.get()).lastForegroundNotification)
    }

    @Test
    fun aNewPlugInAfterDestroyGetsTheEvents() {
        play()
        host.plugin.handleOnDestroy()
        host.close()
        val seen = mutableListOf<String>()
        // A new service and plug-in, while the shared LiveData keep their values, so this checks
        // that the new plug-in still reports to its listener.
        host = Host { seen += it }
        play()
        assertEquals("PLAY", JSONObject(seen.last()).getString("state"))
    }

    @Test
    fun loadRefusesWhatCannotBePlayed() {
        // Port 0 picks a free port, and the server answers 404 with no body, so Host cannot read a
        // length and registers no media info for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/gone.mp3"
        try {
            assertEquals(listOf("ERROR", "0", "0", url), load(url).of("state", "position", "duration", "url"))
        } finally {
            server.stop(0)
        }
        // After the server has stopped, the same URL is rejected with an error instead of
        // resolving.
        assertTrue(load(url)!!.has("error"))
        // Mp3File cannot read this file, so no media info is registered and load resolves ERROR.
        assertEquals(listOf("ERROR", "0", "0", "pom.xml"), load("pom.xml").of("state", "position", "duration", "url"))
        // An empty, non-URL or missing audio resolves once with no data.
        for (data in listOf("""{"audio":""}""", """{"audio":"NaN"}""", "{}")) {
            assertEquals(listOf(null), host.call("load", data))
        }
        assertTrue(allReleased())
    }

    @Test
    fun loadOfAStreamDoesNotWaitForItsLength() {
        // For a stream Host registers -1 without reading the file, and load reports that length at
        // once.
        assertEquals(listOf("LOADED", "0", "-1", audio), load(streaming = true).of("state", "position", "duration", "url"))
        host.run(100)
        assertTrue(allReleased())
    }

    @Test
    fun answersBeforeAnyLoad() {
        assertEquals(listOf("false", ""), call("isLoaded").of("value", "url"))
        assertNull(call("playLoaded", """{"streaming":"false","playbackPosition":"0","duration":"0","playbackSpeed":"1"}"""))
        assertNull(PlayerService.controllerFuture.value)
        assertNull(call("currentPosition"))
        call("pause")
        call("resume")
        call("speed", """{"value":"2"}""")
        host.run(100)
    }
}
