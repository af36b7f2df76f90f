/*
 * Holds the app's fixed colours as ARGB literals, all fully opaque, read directly by composables
 * such as the survey chips.
 */
package signal17.ui

import androidx.compose.ui.graphics.Color

/**
 * The app's colour palette. One object, used everywhere.
 */
object Palette {
    val bg = Color(0xFF0D0F13)
    val surface = Color(0xFF161920)
    val surface2 = Color(0xFF1E222B)
    val line = Color(0xFF2A2F3A)
    val text = Color(0xFFE6E8EE)
    val muted = Color(0xFF8B91A1)
    val accent = Color(0xFFD4A82A)
    val danger = Color(0xFFD0503F)
    val me = Color(0xFF26364F)
    val fact = Color(0xFF3F8F6B)
    /**
     * Same value as accent, kept separate so either can change alone.
     */
    val hypothesis = Color(0xFFD4A82A)
    val question = Color(0xFF6C8FD4)
}
