package com.belvalio.mediaplayer

import androidx.lifecycle.MutableLiveData
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.ListenableFuture

/**
 * Holds the real player for background playback. MediaPlayerPlugin's controllers connect to its
 * session, and media3 shows the media notification while it plays.
 */
class PlayerService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    companion object {
        var mPlayerState = MutableLiveData<String>()
        var mAudioUrl = MutableLiveData<String>()
        var mSeekPos = MutableLiveData<String>()
        var mDuration = MutableLiveData<String>()
        var mPlaybackPosition = MutableLiveData<String>()
        var isLoaded = MutableLiveData<Boolean>()
        var controllerFuture = MutableLiveData<ListenableFuture<MediaController>>()
    }

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        player.addListener(object : Player.Listener {
            // The plug-in sets every other state; this is the only place playback is reported.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    mPlayerState.value = "PLAY"
                }
            }
        })
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
