package com.fenvavan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.fenvavan.player.data.ContentKind

/**
 * Plays the channel; MainActivity finds the player by the view's tag. Movies and episodes start
 * where they stopped, and leaving saves the position to the history under the stream address.
 */
@Composable
internal fun PlayerScreen(vm: ChiuViewModel, screen: Screen.Player, onExit: () -> Unit) {
    val context = LocalContext.current
    val channel = screen.channel
    val kind = when (val from = screen.returnTo) {
        is Screen.Movie -> ContentKind.MOVIES
        is Screen.Series -> ContentKind.SERIES
        is Screen.Catalog -> from.initialSection.kind ?: ContentKind.LIVE
        else -> ContentKind.LIVE
    }
    val player = remember(channel.streamUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(channel.streamUrl))
            if (kind != ContentKind.LIVE) vm.resumePosition(channel.streamUrl).takeIf { it > 0 }?.let(::seekTo)
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    BackHandler {
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        vm.savePlayback(kind, channel.streamUrl, channel.name, channel.streamUrl, ChiuViewModel.RECENT_CATEGORY_NAME, channel.logoUrl, player.currentPosition, duration)
        onExit()
    }
    AndroidView(
        factory = { PlayerView(it).apply { tag = "chiu_main_player"; this.player = player; keepScreenOn = true } },
        modifier = Modifier.fillMaxSize(),
    )
}
