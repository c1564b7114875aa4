package com.belvalio.mediaplayer.database.objects

import java.util.Date

/**
 * One audio item as the player gets it. duration and position are in milliseconds.
 */
data class Episode(
    val mediaId: String,
    val guid: String,
    val title: String,
    val audio: String,
    val cover: String,
    val smallCover: String,
    val publicationDate: Date,
    val isPlaying: Boolean,
    val duration: Long,
    val position: Long,
    val manuallyDownloaded: Boolean,
    val manuallyDeleted: Boolean,
    val podcastName: String,
    val author: String,
    val description: String,
    val chapters: String,
    val podcastFeedLocation: String
)
