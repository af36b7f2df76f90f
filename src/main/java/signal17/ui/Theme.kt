/*
 * Maps the shared Palette colors onto a dark Material 3 color scheme and applies it through
 * MaterialTheme. The argb helper turns an eight-digit hex string such as "FF1A1405" into a Color.
 */
package signal17.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Parses an AARRGGBB hex string (digits only, no '#') into a Compose Color. */
fun argb(hex: String): Color = Color(hex.toLong(16).toInt())

@Composable
fun SignalTheme(content: @Composable () -> Unit) {
    // Every role here comes from Palette except onPrimary, which is a fixed color.
    val colors = darkColorScheme(
        primary = Palette.accent,
        onPrimary = Color(0xFF1A1405),
        background = Palette.bg,
        onBackground = Palette.text,
        surface = Palette.surface,
        onSurface = Palette.text,
        surfaceVariant = Palette.surface2,
        onSurfaceVariant = Palette.muted,
        error = Palette.danger,
        outline = Palette.line,
    )
    // Content that reads MaterialTheme.colorScheme gets these roles.
    MaterialTheme(colorScheme = colors, content = content)
}
