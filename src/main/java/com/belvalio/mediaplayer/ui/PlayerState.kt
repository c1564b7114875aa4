package com.belvalio.mediaplayer.ui

/**
 * What the plug-in knows of the current playback.
 */
data class PlayerState(
    var currentEpisodeMediaId: String = "",
    var isPlaying: Boolean = false,
    var streaming: Boolean = false,
    var playbackSpeed: Float = 1f,
    var sleepTimerRunning: Boolean = false,
    var upNextEpisodeMediaId: String = ""
)
