/*
 * Holds a watched item's saved position and duration, derives progress and completion from them,
 * and converts back to a Channel for replay.
 */
package com.fenvavan.player.data

data class PlaybackEntry(
    val key: String,
    val kind: ContentKind,
    val title: String,
    val streamUrl: String,
    val group: String,
    val imageUrl: String? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val lastWatchedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Zero duration yields 0; 30000 of 60000 ms yields 0.5, and a position past the end clamps to
     * 1.
     */
    val progress: Float
        get() = if (durationMs > 0) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }

    // Counts as finished once 92% of the duration has been watched
    val completed: Boolean
        get() = durationMs > 0 && positionMs >= durationMs * 0.92

    fun asChannel(): Channel = Channel(
        name = title,
        streamUrl = streamUrl,
        group = group,
        logoUrl = imageUrl,
    )
}
