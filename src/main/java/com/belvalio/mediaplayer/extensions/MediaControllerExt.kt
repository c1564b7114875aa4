package com.belvalio.mediaplayer.extensions

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import com.belvalio.mediaplayer.database.objects.Episode

/**
 * Plays the episode's audio as the one media item, from episode.position. A streaming source
 * takes the same path: ExoPlayer tells a live stream by itself.
 */
fun MediaController.play(episode: Episode, streaming: Boolean) {
    val metadata = MediaMetadata.Builder()
        .setTitle(episode.title)
        .setArtworkUri(Uri.parse(episode.cover))
        .build()
    val mediaItem = MediaItem.Builder()
        .setMediaId(episode.mediaId)
        .setUri(episode.audio)
        .setMediaMetadata(metadata)
        .build()
    setMediaItem(mediaItem, episode.position)
    prepare()
    play()
}

fun MediaController.continuePlayback() = play()

fun MediaController.hasMediaItems() = mediaItemCount > 0
