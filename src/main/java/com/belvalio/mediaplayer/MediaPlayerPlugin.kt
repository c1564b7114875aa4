/*
 * Connects a Capacitor web layer to a Media3 MediaController bound to PlayerService, and reports
 * playback status back to the web page. play and playLoaded end in initializePlayer, which builds
 * a controller future whose completion runs setupController to start the episode. load records the
 * episode and builds a controller without starting playback. For any URL containing "http" it also
 * checks the server first, and it measures duration with a separate MediaPlayer. Shared LiveData
 * on PlayerService holds the state, URL, positions, duration and loaded flag. Observers registered
 * once in initializePlayer turn their changes into "seek" events and into mRetObj. Most methods
 * post their work to the main looper from a new thread and resolve the call before that work runs.
 */
package com.belvalio.mediaplayer

import android.content.ComponentName
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.MoreExecutors
import com.belvalio.mediaplayer.database.objects.Episode
import com.belvalio.mediaplayer.extensions.continuePlayback
import com.belvalio.mediaplayer.extensions.hasMediaItems
import com.belvalio.mediaplayer.extensions.play
import com.belvalio.mediaplayer.ui.PlayerState
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "MediaPlayer")
class MediaPlayerPlugin : Plugin() {

    /**
     * Set only by play and load. playLoaded resolves with no data while it is still null, and
     * initializePlayer dereferences it with !!.
     */
    private var mContext: Context? = null
    /**
     * Rebuilt by play, load and playLoaded. The player listener later updates its isPlaying and
     * currentEpisodeMediaId, which stop and playing read.
     */
    var playerState = PlayerState()
    /**
     * Handle for load's retry loop, cancelled by that loop's success and error paths. Reading it
     * before the first load throws UninitializedPropertyAccessException.
     */
    lateinit var job: Job
    /**
     * Used by setupController both as the mediaId and as the media location of the Episode it
     * plays.
     */
    lateinit var audio: String
    private lateinit var duration: String
    private lateinit var cover: String
    private lateinit var title: String
    /**
     * Kept as text. toBoolean gives true only for "true" in any letter case, and false for any
     * other text.
     */
    private lateinit var isPlaying: String
    private lateinit var streaming: String
    private lateinit var playbackPosition: String
    private lateinit var playbackSpeed: String
    /**
     * Main-looper handler used for posting results and for scheduling the progress runnable.
     * removeCallbacks only finds runnables posted through this same handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so handleOnDestroy can remove exactly the observers this instance registered.
     */
    private var seekObserver: Observer<String>? = null
    private var stateObserver: Observer<String>? = null
    /**
     * False means the saved position and speed still have to be applied once the controller
     * connects. seekObserver sets it true after applying them. STOP and END states, playLoaded,
     * and play with a nonzero position set it back to false.
     */
    var playSettings = false
    companion object {
        protected const val TAG = "MediaPlayer"
        /**
         * Shared by all instances. It holds the last status object built by the observers, and
         * currentPosition resolves with it. It stays null until an observer first fires.
         */
        var mRetObj = MutableLiveData<JSObject>()
    }

    @PluginMethod
    fun play(call: PluginCall) {
        try{
            mContext = context
            // Each key is required. A missing one makes the cast to String throw, and the catch
            // below rejects the call.
            title = call.data.getString("title") as String
            audio = call.data.getString("audio") as String
            cover = call.data.getString("cover") as String
            isPlaying = call.data.getString("isPlaying") as String
            streaming = call.data.getString("streaming") as String
            playbackPosition = call.data.getString("playbackPosition") as String
            duration = call.data.getString("duration") as String

            // Speed is fixed at 1 here; only playLoaded passes the caller's speed on.
            playerState = PlayerState(
                    currentEpisodeMediaId = audio,
                    isPlaying = isPlaying.toBoolean(),
                    streaming = streaming.toBoolean(),
                    playbackSpeed = 1f,
                    sleepTimerRunning = false,
                    upNextEpisodeMediaId = ""
            )

            // The thread only posts to the main looper, so the LiveData writes and controller
            // building run on the main thread. call.resolve below usually runs first, so a
            // resolved play does not mean playback has started.
            Thread {
                Handler(Looper.getMainLooper()).post{
                    // If stateObserver is registered, writing STOP fires it, which sends a "seek"
                    // event and clears playSettings.
                    PlayerService.mPlayerState.value = "STOP"
                    PlayerService.mAudioUrl.value = audio
                    PlayerService.isLoaded.value = false
                    // seekObserver reads this once the controller connects and seeks to it; "0"
                    // means no seek.
                    PlayerService.mPlaybackPosition.value = playbackPosition

                    // A nonzero saved position forces the restore to run again. For "0" the flag
                    // is left as it is.
                    if(playbackPosition != "0"){
                        playSettings = false
                    }

                    initializePlayer()

                }
            }.start()


            call.resolve()
        }catch (e: Exception){
            Log.e("Exception", e.toString())
            call.reject(e.toString())
        }
    }

    @PluginMethod
    fun load(call: PluginCall) {
        try {
            val ret = JSObject()

            // All four checks must pass: the key is present, and the value is not empty, not "NaN"
            // and not null. Otherwise the call resolves with no data at the else branch.
            if(call.data.has("audio") && call.data.getString("audio") != "" && call.data.getString("audio") != "NaN" && call.data.getString("audio") != null){
                audio = call.data.getString("audio") as String

                // The GET runs synchronously on the calling thread. A non-200 answer resolves with
                // state ERROR rather than rejecting. A connection failure throws to the outer
                // catch, which rejects the call.
                if(audio.contains("http")){
                    val url = URL(audio)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connect()

                    if(connection.responseCode != HttpURLConnection.HTTP_OK){
                        connection.disconnect()
                        // Resolution and the LiveData write are posted to the main thread. The
                        // return then leaves load before any controller or MediaPlayer is built.
                        handler.post{
                            ret.put("state", "ERROR")
                            ret.put("position", "0")
                            ret.put("duration", "0")
                            ret.put("url", audio)
                            PlayerService.isLoaded.value = false
                            call.resolve(ret)
                        }
                        return
                    }
                    connection.disconnect()

                }

                // Stays 0 unless the prepared listener sets it, so the error path reports "0" when
                // preparation never finished.
                var durationInMillis = 0
                mContext = context
                // These keys are read without checks; a missing title, cover or streaming value
                // throws and rejects the call.
                title = call.data.getString("title") as String
                audio = call.data.getString("audio") as String
                cover = call.data.getString("cover") as String
                streaming = call.data.getString("streaming") as String
                // load always records the episode as not playing; setupController later passes
                // this text to the Episode.
                isPlaying = "false"

                playerState = PlayerState(
                    currentEpisodeMediaId = audio,
                    isPlaying = isPlaying.toBoolean(),
                    streaming = streaming.toBoolean(),
                    playbackSpeed = 1f,
                    sleepTimerRunning = false,
                    upNextEpisodeMediaId = ""
                )
                // One MediaPlayer serves all attempts; each attempt resets it before setting the
                // source.
                val player = MediaPlayer()

                Thread {
                    Handler(Looper.getMainLooper()).post{
                        PlayerService.mPlayerState.value = "STOP"
                        PlayerService.mAudioUrl.value = audio
                        // Built here so the controller exists once the load succeeds. playLoaded
                        // later builds a new one through initializePlayer. Each replaces and
                        // releases the one before it.
                        PlayerService.controllerFuture.value?.let { MediaController.releaseFuture(it) }
                        PlayerService.controllerFuture.value = MediaController.Builder(
                            mContext!!,
                            SessionToken(mContext!!, ComponentName(mContext!!, PlayerService::class.java))
                        ).buildAsync()

                        // Runs the load up to 3 times, 5 s apart, each on a reset player so that a
                        // prepare still running is dropped. The success paths cancel the job
                        // to stop further attempts. Those cancel calls are posted to the main
                        // looper, so they run after this assignment to job has completed.
                        job = repeatWithRetryAndCancellation(repeatCount = 3, delayMillis = 5000) {
                            Log.d("repeatCount", "count")
                            try {
                                Log.d("setDataSource", audio)
                                // reset returns the player to the idle state, which setDataSource
                                // needs when an earlier attempt already set a source.
                                player.reset()
                                player.setDataSource(audio)

                                // Only a usable streaming value leads to a result. "true" resolves
                                // LOADED at once without waiting for preparation; other text waits
                                // for the prepared listener.
                                if(call.data.has("streaming") && call.data.getString("streaming") != "" && call.data.getString("streaming") != "NaN" && call.data.getString("streaming") != null){
                                    if(call.data.getString("streaming").toBoolean()){
                                        handler.post{
                                            ret.put("state", "LOADED")
                                            ret.put("position", "0")
                                            // "-1" is the duration reported for streams, whose
                                            // length is not measured.
                                            ret.put("duration","-1")
                                            ret.put("url", PlayerService.mAudioUrl.value.toString())
                                            PlayerService.isLoaded.value = true
                                            call.resolve(ret)
                                            // Cancelling ends the retry loop at its next isActive
                                            // check or inside its delay.
                                            job.cancel()
                                        }
                                    }else{
                                        // The duration comes from the prepared player in
                                        // milliseconds. This MediaPlayer is used only to measure
                                        // it and is released once read, or at once for a stream.
                                        player.setOnPreparedListener { mp ->
                                            durationInMillis = mp.duration
                                            Log.d("setOnPreparedListener", "DONE")
                                            handler.post{
                                                // Stored so current() and the observers report the
                                                // measured duration.
                                                PlayerService.mDuration.value = durationInMillis.toString()
                                                ret.put("state", "LOADED")
                                                ret.put("position", "0")
                                                ret.put("duration",durationInMillis.toString())
                                                ret.put("url", PlayerService.mAudioUrl.value.toString())
                                                PlayerService.isLoaded.value = true
                                                call.resolve(ret)
                                                job.cancel()
                                            }
                                            Log.d("durationInMillis", durationInMillis.toString())
                                            mp.release()
                                            Log.d("mp release", "DONE")
                                        }

                                    }
                                }

                                // prepareAsync returns at once; the result arrives through the
                                // prepared listener set above.
                                player.prepareAsync()
                                Log.d("prepareAsync", "DONE")
                                // For a stream the result is already posted, so the measuring
                                // player is released straight away.
                                if(call.data.getString("streaming").toBoolean()){
                                    player.release()
                                }
                            } catch (e: Exception) {
                                // Any failure in reset, setDataSource or prepareAsync resolves
                                // with state ERROR, cancels later attempts and releases the
                                // player.
                                e.printStackTrace()
                                Log.d("Exception", e.toString())
                                handler.post{
                                    ret.put("state", "ERROR")
                                    ret.put("position", "0")
                                    ret.put("duration", durationInMillis.toString())
                                    ret.put("url", PlayerService.mAudioUrl.value.toString())
                                    PlayerService.isLoaded.value = false
                                    call.resolve(ret)
                                    job.cancel()
                                    player.release()
                                    Log.d("release", "DONE")
                                }

                            }

                        }
                    }
                }.start()

            }else{
                call.resolve()
            }



        }catch (e: Exception){
            // Failures outside the retry block, such as a bad URL or a missing key, reject the
            // call with the exception text.
            Log.e("Exception", e.toString())
            call.reject(e.toString())
        }
    }

    @PluginMethod
    fun isLoaded(call: PluginCall) {
        try{

            val ret = JSObject()
            Thread {
                Handler(Looper.getMainLooper()).post{
                    // Null means neither play nor load has set the flag yet, so it reports not
                    // loaded with an empty URL.
                    if(PlayerService.isLoaded.value == null){
                        ret.put("value", false)
                        ret.put("url", "")
                    }else{
                        ret.put("value", PlayerService.isLoaded.value)
                        ret.put("url", PlayerService.mAudioUrl.value)
                    }

                    call.resolve(ret)

                }
            }.start()



        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }

    @PluginMethod
    fun playLoaded(call: PluginCall) {
        try{

            // All four keys are required. A missing one throws, and the catch below only logs it.
            streaming = call.data.getString("streaming") as String
            playbackPosition = call.data.getString("playbackPosition") as String
            duration = call.data.getString("duration") as String
            playbackSpeed = call.data.getString("playbackSpeed") as String

            // The media id is the URL that load or play stored in PlayerService.
            playerState = PlayerState(
                    currentEpisodeMediaId = PlayerService.mAudioUrl.value.toString(),
                    isPlaying = false,
                    streaming = streaming.toBoolean(),
                    playbackSpeed = if(streaming.toBoolean()) 1f else playbackSpeed.toFloat() ,
                    sleepTimerRunning = false,
                    upNextEpisodeMediaId = ""
            )

            Thread {
                Handler(Looper.getMainLooper()).post{

                    // mContext is null when no play or load has run on this instance, so no
                    // controller can be built.
                    if (mContext == null) {
                         call.resolve(null)
                    } else {

                        // The saved position is applied later by seekObserver, once the new
                        // controller connects.
                        PlayerService.mPlaybackPosition.value = playbackPosition
                        PlayerService.mPlayerState.value = "STOP"
                        playSettings = false
                        initializePlayer()
                        call.resolve()
                    }

                }
            }.start()

        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Runs block on the Default dispatcher up to repeatCount times and waits delayMillis after
     * each run, the last one included. With 3 and 5000, block runs at about 0 s, 5 s and 10 s, and
     * the job ends near 15 s unless cancelled first.
     */
    fun repeatWithRetryAndCancellation(
        repeatCount: Int = 3,
        delayMillis: Long = 5000, // 5 seconds delay
        block: () -> Unit // Block to be executed
    ): Job {
        var attempts = 0
        // A new scope not tied to the plugin; the returned Job is the only way to stop it.
        return CoroutineScope(Dispatchers.Default).launch {
            try {
                while (isActive && attempts < repeatCount) {
                    // block runs synchronously, so the next delay starts only after it returns.
                    block()
                    attempts++
                    delay(delayMillis) // Delay before the next repetition
                }
            } catch (e: CancellationException) {
                println("Operation canceled")
            }
        }
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        try{
            Thread {
                Handler(Looper.getMainLooper()).post{
                    // Does nothing until a controller future exists. Setting PAUSE fires
                    // stateObserver, which sends a "seek" event.
                    if(PlayerService.controllerFuture.value != null){
                        PlayerService.controllerFuture.value!!.get().pause()
                        PlayerService.mPlayerState.value = "PAUSE"
                    }

                }
            }.start()
            call.resolve()
        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }


    @PluginMethod
    fun resume(call: PluginCall) {
        try{
            Thread {
                Handler(Looper.getMainLooper()).post{
                    // Does nothing when no future exists. Unlike pause, it leaves mPlayerState
                    // unchanged.
                    PlayerService.controllerFuture.value?.get()?.continuePlayback()
                }
            }.start()
            call.resolve()
        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }

    @PluginMethod
    fun seek(call: PluginCall) {
        try{
            Thread {
                Handler(Looper.getMainLooper()).post{
                    try{
                        // seekTo is millisecond text, for example "30000" gives 30000L. A missing
                        // or non-numeric value throws into the empty catch, so nothing happens,
                        // while the call has already resolved.
                        val pos = call.data.getString("seekTo")!!.toLong()
                        if(PlayerService.controllerFuture.value != null){
                            PlayerService.controllerFuture.value!!.get().seekTo(pos)
                            // Writing the position at once makes seekObserver send the new
                            // position without waiting for the next progress tick.
                            PlayerService.mSeekPos.value = pos.toString()
                        }

                    }catch (e: Exception){}

                }
            }.start()
            call.resolve()
        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }

    @PluginMethod
    fun speed(call: PluginCall) {
        try{
            val value = call.data.getString("value")
            Thread {
                Handler(Looper.getMainLooper()).post{
                    // Text such as "1.25" becomes 1.25f. Parsing happens inside the posted block,
                    // after the call has resolved.
                    PlayerService.controllerFuture.value?.get()?.setPlaybackSpeed(value!!.toFloat())
                }
            }.start()
            call.resolve()
        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        val ret = JSObject()
        try{
            Thread {
                Handler(Looper.getMainLooper()).post{
                    // STOP is written only while the recorded state is playing.
                    if (playerState.isPlaying) {
                        PlayerService.mPlayerState.value = "STOP"
                    }
                    if(PlayerService.controllerFuture.value != null){
                        // Items, URL and loaded flag are cleared only when the controller is
                        // playing, so a paused controller keeps its media and its loaded flag.
                        if (PlayerService.controllerFuture.value!!.get().isPlaying) {
                            PlayerService.controllerFuture.value!!.get().stop()
                            PlayerService.controllerFuture.value!!.get().clearMediaItems()
                            PlayerService.mAudioUrl.value = ""
                            PlayerService.isLoaded.value = false

                        }
                    }
                    // true is reported once the posted work has run. false comes only from a
                    // failure while starting the thread.
                    ret.put("value", true)

                    call.resolve(ret)

                }
            }.start()
        }catch (e: Exception){
            ret.put("value", false)
            call.resolve(ret)
        }


    }

    @PluginMethod
    fun playing(call: PluginCall) {
        try{
            val ret = JSObject()
            Thread {
                Handler(Looper.getMainLooper()).post{
                    // Reflects the last onIsPlayingChanged value, or the value set when play, load
                    // or playLoaded rebuilt playerState.
                    ret.put("value", playerState.isPlaying)
                    call.resolve(ret)
                }
            }.start()
        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }

    @PluginMethod
    fun currentPosition(call: PluginCall) {
        try{

            Thread {
                Handler(Looper.getMainLooper()).post{


                    // Resolves with the object the observers last stored, or with no data before
                    // any observer has fired. That object is the same instance the observers keep
                    // changing.
                    call.resolve(mRetObj.value)
                }
            }.start()
        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }

    @PluginMethod
    fun current(call: PluginCall) {
        try{
            val ret = JSObject()
            Thread {
                Handler(Looper.getMainLooper()).post{
                    // toString turns a null LiveData value into the text "null".
                    ret.put("state", PlayerService.mPlayerState.value.toString())
                    ret.put("position", PlayerService.mSeekPos.value.toString())
                    ret.put("duration", PlayerService.mDuration.value.toString())

                    call.resolve(ret)
                }
            }.start()
        }catch (e: Exception){
            Log.e("Exception", e.toString())
        }
    }



    /**
     * While the controller plays, this runs every 500 ms on the main looper. It writes the
     * duration at once and the position 500 ms later. Each position write fires seekObserver,
     * which sends a "seek" event.
     */
    private val periodicProgressUpdateRequestRunnable: Runnable =
        object : Runnable {
            override fun run() {
                try{
                    getController()?.let { controller ->
                        if (controller.hasMediaItems()) {
                            // The no-argument Handler uses the current thread's looper, which is
                            // the main looper because this runnable is posted through handler.
                            Handler().postDelayed({
                                PlayerService.mSeekPos.value = getController()!!.currentPosition.toString()
                            },500)

                            // Media3 reports an unknown duration as C.TIME_UNSET, and that number
                            // is stored as text like any other.
                            PlayerService.mDuration.value = controller.duration.toString()

                        }
                    }

                }catch (e: Exception){
                    Log.e("periodicProgress", e.toString())
                }


                // It reschedules itself even after an exception. Only
                // togglePeriodicProgressUpdateRequest and handleOnDestroy remove it.
                handler.postDelayed(this, 500)
            }
        }

    /**
     * Only a NullPointerException is handled, for example when no controller future was ever
     * built. The progress updates and this instance's observers end here, so that a new instance
     * registers its own.
     */
    override fun handleOnDestroy() {
        super.handleOnDestroy()
        try {
            // Writing STOP fires stateObserver while it is still registered, so the web layer
            // receives one last status event.
            PlayerService.mPlayerState.value = "STOP"
            PlayerService.controllerFuture.value!!.get().stop()
            PlayerService.controllerFuture.value!!.get().clearMediaItems()
        } catch (e: NullPointerException) {
            PlayerService.mPlayerState.value = "STOP"
            Log.e("handleOnDestroy", e.toString())
        }
        handler.removeCallbacks(periodicProgressUpdateRequestRunnable)
        seekObserver?.let { PlayerService.mSeekPos.removeObserver(it) }
        stateObserver?.let { PlayerService.mPlayerState.removeObserver(it) }
    }

    private fun initializePlayer() {

        // Each call builds a fresh controller future and replaces the previous one in
        // PlayerService, releasing it.
        PlayerService.controllerFuture.value?.let { MediaController.releaseFuture(it) }
        PlayerService.controllerFuture.value = MediaController.Builder(
            mContext!!,
            SessionToken(mContext!!, ComponentName(mContext!!, PlayerService::class.java))
        ).buildAsync()

        // With directExecutor, setupController runs on whichever thread completes the future,
        // right after the controller connects.
        PlayerService.controllerFuture.value!!.addListener({ setupController() }, MoreExecutors.directExecutor())

        val ret = JSObject()
        var endRepeat = false


        if (!PlayerService.mSeekPos.hasObservers()) {
            // It fires on every mSeekPos write, from progress ticks and from seek, and does
            // nothing while the state is END.
            seekObserver = Observer { string->
                if (PlayerService.mPlayerState.value.toString() != "END") {

                    // Restore the saved position and speed once per playback, once the controller
                    // has connected: a get() on the main thread before that would never return.
                    if (!playSettings && getController() != null){
                        playSettings = true
                        Log.d("mSeekPos",PlayerService.mPlaybackPosition.value!!)
                        // "0" means playback starts from the beginning, so no seek is posted.
                        if(PlayerService.mPlaybackPosition.value != "0"){
                            // The seek and the speed change are posted, so they run after this
                            // observer returns.
                            Thread {
                                Handler(Looper.getMainLooper()).post{
                                    PlayerService.controllerFuture.value!!.get().seekTo(PlayerService.mPlaybackPosition.value!!.toLong())
                                }
                            }.start()
                        }

                        Log.d("mSeekPos",playerState.playbackSpeed.toString())
                        Thread {
                            Handler(Looper.getMainLooper()).post{
                                // The speed is 1 after play or load, and the caller's value after
                                // playLoaded.
                                PlayerService.controllerFuture.value!!.get().setPlaybackSpeed(playerState.playbackSpeed)
                            }
                        }.start()
                    }

                    ret.put("state", PlayerService.mPlayerState.value.toString())
                    ret.put("position", PlayerService.mSeekPos.value.toString())
                    ret.put("duration",PlayerService.mDuration.value.toString())
                    ret.put("url", PlayerService.mAudioUrl.value.toString())
                    mRetObj.value = ret
                    Log.d("mSeekPos", ret.toString())

                    // Every status update, whether it is a position or a state change, goes out
                    // under the event name "seek".
                    notifyListeners("seek", ret)
                }

            }
            PlayerService.mSeekPos.observeForever(seekObserver!!)
        }

        // Both observers are registered only once, guarded by hasObservers, so repeated
        // initializePlayer calls do not stack them; handleOnDestroy removes them. The ret and
        // endRepeat they use are the ones from the call that registered them.
        if (!PlayerService.mPlayerState.hasObservers()) {
            stateObserver = Observer {
                ret.put("state", PlayerService.mPlayerState.value.toString())
                ret.put("position", PlayerService.mSeekPos.value.toString())
                ret.put("duration",PlayerService.mDuration.value.toString())
                ret.put("url", PlayerService.mAudioUrl.value.toString())
                mRetObj.value = ret
                Log.d("mPlayerState", ret.toString())

                notifyListeners("seek", ret)

                // A stopped or ended playback clears the flag, so the next playback restores its
                // own saved position and speed.
                if(PlayerService.mPlayerState.value.toString() == "STOP" || PlayerService.mPlayerState.value.toString() == "END" ){
                    playSettings = false
                }

                // A null position becomes the text "null", and the end check is then skipped.
                if(PlayerService.mSeekPos.value.toString() != "null") {

                    try{
                        // The end check compares position and duration as integers; text that is
                        // not an integer throws into the empty catch. For example, position
                        // "183000" and duration "183000" start the END burst once, and endRepeat
                        // blocks repeats until a PLAY state.
                        if(PlayerService.mSeekPos.value.toString().toInt() >= PlayerService.mDuration.value.toString().toInt() && !endRepeat){
                            endRepeat = true
                            playSettings = false
                            // runBlocking on the main thread holds it for six rounds of 100 ms,
                            // about 600 ms. The first two events carry the current position; the
                            // last four carry position "0". All six have state END.
                            runBlocking {

                                for (i in 0..5){
                                    if(i < 2){
                                        ret.put("state", "END")
                                        ret.put("position", PlayerService.mSeekPos.value.toString())
                                        ret.put("duration",PlayerService.mDuration.value.toString())
                                        ret.put("url", PlayerService.mAudioUrl.value.toString())
                                        mRetObj.value = ret
                                        Log.d("mPlayerState", ret.toString())
                                        notifyListeners("seek", ret)

                                    }else{
                                        ret.put("state", "END")
                                        ret.put("position", "0")
                                        ret.put("duration",PlayerService.mDuration.value.toString())
                                        ret.put("url", PlayerService.mAudioUrl.value.toString())
                                        mRetObj.value = ret
                                        Log.d("mPlayerState", ret.toString())
                                        notifyListeners("seek", ret)
                                    }

                                    delay(100L)

                                    if(i == 5){
                                        endRepeat = true
                                    }
                                }

                            }

                        }
                    }catch (e: Exception){}

                }

                // A new playback may end and send the END burst again.
                if(PlayerService.mPlayerState.value.toString() == "PLAY"){
                    endRepeat = false
                }

            }
            PlayerService.mPlayerState.observeForever(stateObserver!!)

        }

    }


    /**
     * Attached in setupController to each controller that connects.
     */
    private val playerListener =
            object : Player.Listener {

                override fun onMediaItemTransition(
                        mediaItem: MediaItem?,
                        reason: Int
                ) {
                    super.onMediaItemTransition(mediaItem, reason)

                    // Follows the item the controller switched to; a null item leaves an empty id.
                    playerState.currentEpisodeMediaId = mediaItem?.mediaId ?: ""

                    if (playerState.upNextEpisodeMediaId == mediaItem?.mediaId) {
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    super.onIsPlayingChanged(isPlaying)

                    // Keeps the recorded state in step with the controller, and starts or stops
                    // the progress runnable to match.
                    playerState.isPlaying = isPlaying
                    togglePeriodicProgressUpdateRequest()

                    if (!isPlaying) {
                        playerState.sleepTimerRunning = false

                        // A stop while buffering or ready, such as a pause, leaves the state
                        // alone. Ended and idle are both reported as END, which fires
                        // stateObserver.
                        when (getController()?.playbackState) {
                            Player.STATE_BUFFERING,
                            Player.STATE_READY -> {

                            }
                            Player.STATE_ENDED -> {
                                PlayerService.mPlayerState.value = "END"
                            }
                            Player.STATE_IDLE -> {
                                PlayerService.mPlayerState.value = "END"
                            }
                            null -> {
                            }
                        }

                    }
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    super.onPlayWhenReadyChanged(playWhenReady, reason)

                    if (!playWhenReady) {
                        getController()?.let { controller ->
                            controller.mediaItemCount
                        }
                    }
                }

            }

    private fun setupController() {
        // Returns null only while the future is still pending; here it runs from the future's
        // completion listener.
        val controller = getController() ?: return

        togglePeriodicProgressUpdateRequest()

        controller.addListener(playerListener)

        // audio fills the first and fourth arguments, and cover the fifth and sixth. title, audio,
        // cover and isPlaying are the values last stored by play or load.
        val episode = Episode(audio,
            "",
            title,
            audio,
            cover,
            cover,
            Date()
            ,isPlaying.toBoolean(),0,0,false,false,"","","","","")
        playerState.currentEpisodeMediaId = episode.mediaId
        // The play call hops straight to the main dispatcher. It always starts at position 0; a
        // saved position is applied afterwards by seekObserver.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {

                    controller.play(episode.copy(position = 0), playerState.streaming)


            }
        }

    }

    private fun togglePeriodicProgressUpdateRequest() {
        val controller = getController()

        if (controller?.isPlaying == true) {

            // Removing before posting keeps at most one pending copy, so repeated true events do
            // not speed up the 500 ms cycle.
            handler.removeCallbacks(periodicProgressUpdateRequestRunnable)
            handler.postDelayed(periodicProgressUpdateRequestRunnable, 0)

        } else {
            handler.removeCallbacks(periodicProgressUpdateRequestRunnable)
        }
    }

    private fun getController(): MediaController? {

        // Throws when no future has been built yet.
        val controllerFuture = PlayerService.controllerFuture.value!!

        // Returns null while the controller is still connecting, so callers skip their work
        // instead of blocking on get().
        return if (controllerFuture.isDone) controllerFuture.get() else null
    }
}
