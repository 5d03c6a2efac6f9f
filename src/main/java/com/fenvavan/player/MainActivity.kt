/*
 * Hosts the Compose UI, runs AppUpdater through the activity lifecycle, and routes remote and
 * media keys to the PlayerView in the view tree tagged chiu_main_player. onCreate shows the
 * post-install notice and then starts a silent update check, and each resume retries an install
 * that was deferred for permission. On every key event the view tree is searched; handled
 * key-downs are consumed, and everything else goes to normal dispatch.
 */
package com.fenvavan.player

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import com.fenvavan.player.ui.ChiuRoot
import com.fenvavan.player.ui.ChiuTheme

class MainActivity : ComponentActivity() {
    private lateinit var updater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updater = AppUpdater(this)
        setContent { ChiuTheme { ChiuRoot() } }
        updater.showCompletedUpdateIfNeeded()
        updater.checkForUpdates()
    }

    override fun onResume() {
        super.onResume()
        // Each resume retries any install that was held back while install permission was missing.
        if (::updater.isInitialized) updater.resumePendingInstall()
    }

    /**
     * Teclas do DPAD e de mídia são interceptadas no topo da hierarquia de views
     * para controlar o player ativo.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val root = window.decorView
        // A depth-first search runs on every event; when no tagged player is in the tree it
        // returns null, and all keys fall through to super.
        val playerView = findActivePlayerView(root)
        val player = playerView?.player
        // Only ACTION_DOWN is handled here; the matching ACTION_UP falls through to super.
        if (playerView != null && player != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    // The first press seeks 10 s, and auto-repeats while the key is held use 3 s.
                    // For example, at 5 000 ms a first left press gives -5 000, which is clamped
                    // to 0.
                    val step = if (event.repeatCount == 0) 10_000L else 3_000L
                    player.seekTo((player.currentPosition - step).coerceAtLeast(0L))
                    playerView.showController()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    val step = if (event.repeatCount == 0) 10_000L else 3_000L
                    val duration = player.duration
                    // A duration that is unknown (C.TIME_UNSET) or not positive leaves no upper
                    // clamp.
                    val max = if (duration > 0L && duration != C.TIME_UNSET) duration else Long.MAX_VALUE
                    player.seekTo((player.currentPosition + step).coerceAtMost(max))
                    playerView.showController()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // The play and pause keys do what they name; the others toggle.
                    val pause = when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_PLAY -> false
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> true
                        else -> player.isPlaying
                    }
                    if (pause) player.pause() else player.play()
                    playerView.showController()
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // Back is consumed here only when a player was found, and it goes through the
                    // dispatcher so registered back callbacks still receive it.
                    onBackPressedDispatcher.onBackPressed()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun findActivePlayerView(view: View): PlayerView? {
        // The tag is compared with equals, and the first match in child order wins.
        if (view is PlayerView && view.tag == "chiu_main_player") return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val found = findActivePlayerView(view.getChildAt(index))
                if (found != null) return found
            }
        }
        return null
    }
}
