/*
 * Wraps the given composable content in Material 3 with one fixed dark color scheme.
 */
package com.fenvavan.player.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep the darkColorScheme defaults.
 */
private val OldRoseScheme = darkColorScheme(
    primary = Color(0xFFD6A0AC),
    onPrimary = Color(0xFF3B2028),
    primaryContainer = Color(0xFF754653),
    secondary = Color(0xFFC98B98),
    background = Color(0xFF21171B),
    onBackground = Color(0xFFF6DDE3),
    surface = Color(0xFF302127),
    onSurface = Color(0xFFF6DDE3),
    surfaceVariant = Color(0xFF50353E),
)

/**
 * Applies the same scheme whatever the system light or dark setting is.
 */
@Composable
fun ChiuTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = OldRoseScheme, content = content)
}
