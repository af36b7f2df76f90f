/*
 * Draws the full-screen call overlay, either as an incoming-call screen or as a playing video
 * call, based on a CallState and a GameController. CallOverlay reads the beat from call.entry, and
 * call.accepted together with beat.video chooses the layout. Answering calls c.acceptCall.
 * Declining, the end button and the end of video playback all call c.endCall. RoundButton draws
 * each circular action, and subtitles picks the caption text from the translated transcript.
 */
package signal17.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val accept = Color(0xFF2FA35B)
private val decline = Color(0xFFD0503F)

/**
 * Полноэкранный вызов (перехватывает собой всё). При входящем — имя и аватар
 * поверх затемнённого кадра собеседника; при видеозвонке — видео на весь экран,
 * компактная подпись и субтитры внизу.
 */
@Composable
fun CallOverlay(c: GameController, call: CallState) {
    val beat = call.entry.beat
    val who = beat.from

    Box(
        Modifier.fillMaxSize().background(Color.Black).clickable(enabled = false) {},
        contentAlignment = Alignment.TopStart,
    ) {
        // An accepted call without a video falls to the else branch. It keeps the dimmed still
        // frame while the column below switches to the accepted layout with subtitles and an end
        // button.
        if (call.accepted && beat.video != null) {
            // Видеозвонок: кадр под видео, поверх — видео на весь экран; по окончании звонок завершается.
            beat.image?.let { Art(it, Modifier.fillMaxSize()) }
            // The video is drawn after the still frame, so it covers it. Finishing playback ends
            // the call the same way the end button does.
            VideoPlayer(beat.video, Modifier.fillMaxSize(), onEnd = c::endCall)
        } else {
            // Входящий: кадр собеседника (Crop) с затемнением.
            beat.image?.let { Art(it, Modifier.fillMaxSize(), ContentScale.Crop) }
            // An alpha of 0xB3 (179 of 255) makes this layer about 70% opaque black over the
            // cropped frame.
            Box(Modifier.fillMaxSize().background(Color(0xB3000000)))
        }

        // Затемнение сверху/снизу для читаемости текста
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color(0x99000000), Color.Transparent, Color.Transparent, Color(0xCC000000)),
                )
            )
        )

        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // When accepted, 8dp keeps the name near the top over the video. On the incoming
            // screen, 72dp pushes the avatar and name lower.
            Spacer(Modifier.height(if (call.accepted) 8.dp else 72.dp))
            if (!call.accepted) Avatar(c, who, 96)
            Spacer(Modifier.height(12.dp))
            Text(c.name(who), color = Color.White, fontSize = if (call.accepted) 18.sp else 28.sp,
                fontWeight = FontWeight.SemiBold)
            // If beat.duration is null, the label still ends with the separator followed by an
            // empty string.
            val sub = if (call.accepted) "видеозвонок · ${beat.duration ?: ""}" else "Входящий видеозвонок…"
            Text(sub, color = Color(0xCCFFFFFF), fontSize = 14.sp)
            // The weighted spacer takes all leftover height, so the subtitles and buttons sit at
            // the bottom.
            Spacer(Modifier.weight(1f))
            if (call.accepted) {
                // The beat's text key is translated through the controller, and the result is
                // reduced by subtitles.
                Text(subtitles(c.t(beat.textKey)), modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)).background(Color(0x99000000)).padding(12.dp),
                    color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 23.sp)
                Spacer(Modifier.height(24.dp))
                RoundButton("Завершить", "✕", decline, onClick = c::endCall)
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    RoundButton("Отклонить", "✕", decline, onClick = c::endCall)
                    RoundButton("Ответить", "✆", accept, onClick = c::acceptCall)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun RoundButton(label: String, glyph: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // Only the 68dp circle is clickable, not the label under it. The label is still passed as
        // the click label for accessibility services.
        Box(
            Modifier.size(68.dp).clip(CircleShape).background(color)
                .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Text(glyph, color = Color.White, fontSize = 28.sp) }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

/**
 * Из транскрипта вызова вырезает реплики в «…» — для плашки-субтитров.
 * Если таких нет, берёт строки транскрипта без ремарок в квадратных скобках.
 */
fun subtitles(transcript: String): String {
    // The regex captures the text between « and ». Empty quotes are skipped because the group
    // needs at least one character. For example, "[шум] «Алло» и «Ты где?»" yields "Алло" and "Ты
    // где?", joined by a newline.
    val quoted = Regex("«([^»]+)»").findAll(transcript).map { it.groupValues[1] }.toList()
    // In the fallback, a line is dropped only when its trimmed text starts with "["; blank lines
    // are kept. For example, "[гудки]\nАлло" becomes "Алло".
    return if (quoted.isNotEmpty()) quoted.joinToString("\n")
    else transcript.lines().filterNot { it.trim().startsWith("[") }.joinToString("\n")
}
