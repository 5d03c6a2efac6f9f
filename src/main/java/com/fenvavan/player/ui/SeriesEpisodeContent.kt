/*
 * Renders one series episode as a row: an optional thumbnail, a text column with title, watch
 * status, duration and synopsis, then a trailing status glyph. The nullable playback entry drives
 * both the status line and the glyph. The status checks run in order: completed, then resumed past
 * five seconds, then not started.
 */
package com.fenvavan.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvavan.player.data.PlaybackEntry
import com.fenvavan.player.data.SeriesEpisode

class SeriesEpisodeContent(
	private val episode: SeriesEpisode,
	private val entry: PlaybackEntry?
) {
	/**
	 * Declared as a ColumnScope extension, so it can only be called inside a Column.
	 */
	@Composable
	fun ColumnScope.Content() {
		Row(
			verticalAlignment = Alignment.CenterVertically,
			modifier = Modifier.fillMaxWidth().padding(13.dp)
		) {
			episode.imageUrl?.let {
				RemoteImage(it, Modifier.width(132.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)))
				Spacer(Modifier.width(12.dp))
			}
			// weight(1f) gives this column the width left after the thumbnail and the trailing
			// glyph.
			Column(Modifier.weight(1f)) {
				Text(
					buildString {
						append("T${episode.season} E${episode.episode}")
						append(" • ")
						append(episode.title)
					},
					fontSize = 18.sp,
					fontWeight = FontWeight.Bold
				)
				// Completed wins even with a stored position. A position of 5000 ms or less falls
				// through to "Não iniciado", so 4000 ms counts as not started. A progress of 0.427
				// shows 42%, because toInt truncates.
				if (entry?.completed == true) {
					Text("✓ Visto", color = Color(0xFFB67486), fontSize = 15.sp, fontWeight = FontWeight.Bold)
				} else if (entry != null && entry.positionMs > 5000) {
					Text("Continuar em ${formatMs(entry.positionMs)} • ${(entry.progress * 100).toInt()}%", color = Color(0xFFFFB6C8), fontSize = 15.sp, fontWeight = FontWeight.Bold)
				} else {
					Text("Não iniciado", color = Color.Gray, fontSize = 14.sp)
				}
				episode.duration?.let { Text(it, color = Color.Gray, fontSize = 14.sp) }
				episode.synopsis?.let { Text(it, fontSize = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
			}
			Text(if (entry?.completed == true) "✓" else "▶", color = Color(0xFFB67486), fontSize = 28.sp)
		}
	}
}
