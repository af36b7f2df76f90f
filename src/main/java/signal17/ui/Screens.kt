/*
 * Draws every screen of the game as Compose functions. Each screen reads its content from a
 * GameController and reports player actions back through calls such as open, back, answer, choose,
 * solve and submitSurvey. Apart from scroll positions and one interaction source, the only local
 * state is the purchase-tap flag on the thanks screen and the puzzle's input and error flags, so
 * everything else is recomputed from the controller on each recomposition. Text is looked up
 * through c.t with keys built from content ids, such as "evidence.$id.title" or "note.${n.id}".
 * Full-page screens wrap their content in Page, while the files, notebook, messages and thread
 * screens stack a TopBar over a weighted column that scrolls on its own.
 */
package signal17.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import signal17.content.BeatKind
import signal17.content.NoteKind
import signal17.engine.FeedEntry

// ═══════════════════════════════════════════════════════════════════════════
//  Small reusable blocks.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun Page(content: @Composable () -> Unit) {
    // The background is applied before verticalScroll so it fills the whole viewport. The padding
    // comes after the scroll, so the 24 by 32 dp inset lies inside the scrolled content and moves
    // with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
    ) {
        content()
    }
}

/**
 * A full-width rounded button. When enabled is false, the fill switches to surface2, the label
 * turns muted and clickable(enabled = false) drops the tap, so onClick never runs. The clip comes
 * before background so the fill takes the rounded shape.
 */
@Composable
private fun PrimaryButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) Palette.accent else Palette.surface2)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) Color(0xFF1A1405) else Palette.muted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * An outlined button with no disabled state. The same 16 dp shape is passed to both clip and
 * border, so the outline follows the clipped corners.
 */
@Composable
private fun SecondaryButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Palette.line, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Palette.text, fontSize = 15.sp)
    }
}

/**
 * Text-field colours shared by the survey's free-text answers and the puzzle input, using the same
 * accent and line colours as the buttons.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Palette.text,
    unfocusedTextColor = Palette.text,
    cursorColor = Palette.accent,
    focusedBorderColor = Palette.accent,
    unfocusedBorderColor = Palette.line,
)

/** A contact's avatar image, or a circle in its colour with its initials. */
@Composable
fun Avatar(c: GameController, id: String, size: Int) {
    // The looked-up contact supplies the colour, the initials and an optional avatar image.
    val contact = c.contact(id)
    // The fallback is kept as a composable lambda so it can be passed to Art as its placeholder
    // and also invoked directly when there is no image.
    val initials = @Composable {
        Box(
            Modifier.size(size.dp).clip(CircleShape).background(argb(contact.color)),
            contentAlignment = Alignment.Center,
        ) {
            // The font size scales with the circle: at size 44 the initials are 44 × 0.4 = 17.6
            // sp.
            Text(contact.initials, color = Color.White, fontSize = (size * 0.4f).sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // The initials also stand in while the image loads.
    contact.avatar?.let { Art(it, Modifier.size(size.dp).clip(CircleShape), placeholder = initials) } ?: initials()
}

/** The bar over a screen: a back control, the title and the subtitle. */
@Composable
fun TopBar(title: String, subtitle: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Palette.surface).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow is plain text made clickable. The click label names it for accessibility
        // services, and clipping before clickable keeps the press feedback inside a circle.
        Text(
            "←", color = Palette.text, fontSize = 22.sp,
            modifier = Modifier.clip(CircleShape).clickable(onClickLabel = "Назад", role = Role.Button, onClick = onBack)
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
        Column(Modifier.padding(start = 4.dp)) {
            Text(title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // An empty subtitle drops the second line; the messages and thread screens pass an
            // empty string here.
            if (subtitle.isNotEmpty()) Text(subtitle, color = Palette.muted, fontSize = 12.sp)
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Intro — before any play.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun IntroScreen(c: GameController) {
    // Shows the episode number and title, the optional intro text, the rules and a fiction notice,
    // then one button into play.
    Page {
        Spacer(Modifier.height(48.dp))
        Text("СИГНАЛ 17", color = Palette.accent, fontSize = 40.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
        Text("Эпизод ${c.episode.number} · ${c.t(c.episode.titleKey)}",
            color = Palette.text, fontSize = 17.sp)

        Spacer(Modifier.height(28.dp))
        // introKey is optional; when it is null the paragraph is skipped and only the spacers
        // remain.
        c.episode.introKey?.let {
            Text(c.t(it), color = Palette.text, fontSize = 16.sp, lineHeight = 24.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Читай сообщения, сохраняй находки, отделяй факты от слухов. Выборы " +
                "влияют на то, кто тебе поверит. Переиграть решение в одном " +
                "прохождении нельзя. Тап по ленте — следующая реплика без ожидания.",
            color = Palette.muted, fontSize = 15.sp, lineHeight = 22.sp
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Это художественная игра. Все люди, сообщения и угрозы вымышлены. " +
                "Приложение не обращается к твоим контактам, геолокации, камере и сети.",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.surface)
                .padding(12.dp),
            color = Palette.muted, fontSize = 13.sp, lineHeight = 19.sp,
        )

        Spacer(Modifier.height(36.dp))
        // The label and the action are chosen separately. atEpisodeStart picks the wording, while
        // episodeFinished picks the call, so an episode already played to its end goes to
        // finishEpisode instead of begin.
        val label = if (c.atEpisodeStart) "Начать" else "Продолжить"
        PrimaryButton(label) {
            if (c.episodeFinished) c.finishEpisode() else c.begin()
        }
        Text("Примерно 15–25 минут.", Modifier.padding(top = 12.dp), color = Palette.muted, fontSize = 12.sp)
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Episode end card.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun EpisodeEndScreen(c: GameController) {
    // When ending() returns null, the title and text below are left out and only the header and
    // the button show.
    val ending = c.ending()
    Page {
        Spacer(Modifier.height(40.dp))
        Text("КОНЕЦ ЭПИЗОДА ${c.episode.number}", color = Palette.accent,
            fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
        Spacer(Modifier.height(12.dp))
        ending?.let {
            Text(c.t(it.titleKey), color = Palette.text, fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 34.sp)
            Spacer(Modifier.height(12.dp))
            Text(c.t(it.textKey), color = Palette.muted, fontSize = 16.sp, lineHeight = 24.sp)
        }

        Spacer(Modifier.height(32.dp))
        // With survey questions, go to the survey; otherwise submit right away.
        if (c.episode.survey.isNotEmpty()) {
            Text(
                "${c.episode.survey.size} коротких вопросов — они помогут сделать " +
                    "следующий эпизод лучше.",
                color = Palette.text, fontSize = 15.sp, lineHeight = 22.sp,
            )
            Spacer(Modifier.height(16.dp))
            // Opening Screen.Survey hands submission to the survey's own final button, which calls
            // the same submitSurvey.
            PrimaryButton("Ответить") { c.open(Screen.Survey) }
        } else {
            PrimaryButton("Дальше") { c.submitSurvey() }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  The survey.
// ═══════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SurveyScreen(c: GameController) {
    // Renders the episode's survey questions in list order, numbered from 1 (index 0 shows as
    // "1."). Each answer is written to the controller as it changes, and the final button submits.
    Page {
        Text("Пара вопросов", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Честные ответы важнее «правильных». Ответы хранятся только на телефоне.",
            color = Palette.muted, fontSize = 14.sp, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(20.dp))

        c.episode.survey.forEachIndexed { i, q ->
            Text("${i + 1}. ${c.t(q.textKey)}", color = Palette.text, fontSize = 16.sp,
                fontWeight = FontWeight.Medium, lineHeight = 22.sp)
            Spacer(Modifier.height(8.dp))

            if (q.options.isNotEmpty()) {
                // Choice question: one button per option.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (opt in q.options) {
                        // An option is highlighted when the stored answer for this question equals
                        // the option string. Tapping another option stores it through answer, and
                        // the highlight moves with it.
                        val selected = c.survey[q.id] == opt
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) Palette.accent else Palette.surface2)
                                .clickable(role = Role.Button) { c.answer(q.id, opt) }
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                        ) {
                            // The visible label comes from the key "survey.opt.$opt", while the
                            // raw option string is what gets stored and compared.
                            Text(
                                c.t("survey.opt.$opt"),
                                color = if (selected) Color(0xFF0E1116) else Palette.text,
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            } else {
                // A question with no answer yet shows an empty field. Every keystroke goes to
                // answer, so the controller holds the live text and the field only mirrors
                // c.survey.
                val value = c.survey[q.id] ?: ""
                OutlinedTextField(
                    value = value,
                    onValueChange = { c.answer(q.id, it) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    colors = fieldColors(),
                )
            }
            Spacer(Modifier.height(22.dp))
        }

        // This button is enabled whatever has been answered.
        PrimaryButton("Готово") { c.submitSurvey() }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Thanks — next episode and the paid option.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun ThanksScreen(c: GameController) {
    // The flag is remembered only while this screen stays in composition, so leaving and returning
    // shows the buy button again. Once it is true, it disables the button, swaps the label and
    // shows the test notice.
    var tapped by remember { mutableStateOf(false) }

    Page {
        Spacer(Modifier.height(32.dp))
        Text("Спасибо!", color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))

        // With a next episode available, the player can start it. Otherwise the text names the
        // following number, so episode 1 shows "Эпизод 2 ещё пишется".
        c.nextEpisode?.let { ep ->
            Text("Эпизод ${ep.number} уже готов.", color = Palette.muted, fontSize = 16.sp, lineHeight = 24.sp)
            Spacer(Modifier.height(16.dp))
            PrimaryButton("Эпизод ${ep.number} · ${c.t(ep.titleKey)}") { c.startNextEpisode() }
        } ?: run {
            Text(
                "Эпизод ${c.episode.number + 1} ещё пишется. Полный сезон — 12 эпизодов.",
                color = Palette.muted, fontSize = 16.sp, lineHeight = 24.sp,
            )
        }

        Spacer(Modifier.height(24.dp))

        // ─── The paid option ────────────────────────────────────────────────────────
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Palette.surface)
                .border(1.dp, Palette.accent.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                .padding(16.dp)
        ) {
            Text("Сезон целиком", color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "12 эпизодов · без подсказок за деньги · без энергии",
                color = Palette.muted, fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The label, the enabled state and the notice below all read the same tapped flag, so
            // buyTap can run only once while the flag is remembered.
            PrimaryButton(
                if (tapped) "Покупка пока недоступна" else "Купить сезон · €9,99",
                enabled = !tapped,
            ) {
                // The flag is set before buyTap, so the next recomposition already shows the
                // disabled button and the notice.
                tapped = true
                c.buyTap()
            }
            if (tapped) {
                Text(
                    "Это тест: деньги не списываются. Спасибо — этот тап помогает " +
                        "понять, стоит ли делать сезон.",
                    Modifier.padding(top = 10.dp),
                    color = Palette.muted, fontSize = 13.sp, lineHeight = 19.sp,
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        // Sharing and restarting are handed to the controller; this screen keeps no result from
        // either.
        SecondaryButton("Отправить ответы разработчикам") { c.shareResults() }
        Spacer(Modifier.height(10.dp))
        SecondaryButton("Пройти сезон заново по другой ветке") { c.restart() }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Files — saved evidence.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun FilesScreen(c: GameController) {
    // Lists the held evidence as cards in the order of c.state.evidence, under a TopBar whose back
    // control calls c.back().
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        // The count covers all held evidence, including items hidden below, so it can exceed the
        // number of cards shown.
        TopBar("Файлы", "Сохранённые материалы: ${c.state.evidence.size}", { c.back() })
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Skip items whose "_OPEN" counterpart is also held.
            val held = c.state.evidence.filterNot { c.state.evidence.contains(it + "_OPEN") }
            // For example, holding LOG and LOG_OPEN shows a single card for LOG_OPEN, while the
            // header still reports 2.
            for (id in held) {
                // Ids ending in PART_B get a lock glyph before the title and a danger-tinted
                // border. Every card's title and description come from keys built from its id.
                val part = id.endsWith("PART_B")
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Palette.surface)
                        .border(1.dp, if (part) Palette.danger.copy(alpha = 0.5f) else Palette.line,
                            RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    Text(
                        (if (part) "🔒 " else "") + c.t("evidence.$id.title"),
                        color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(c.t("evidence.$id.desc"), color = Palette.muted, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Notebook — facts, hypotheses and questions in separate groups.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun NotebookScreen(c: GameController) {
    // Indexing the season's notes by id lets each held id be looked up directly. Held ids with no
    // matching note are dropped by mapNotNull, and the kept entries stay in the order of
    // c.state.notes.
    val packNotes = c.engine.season.notes.associateBy { it.id }
    val entries = c.state.notes.mapNotNull { packNotes[it] }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("Блокнот", "Что известно, что предполагаю, что спросить", { c.back() })
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The check runs on the resolved entries, so if every held id misses the season's
            // notes, the screen still shows the empty message.
            if (entries.isEmpty()) {
                Text("Пока пусто. Записи появятся по ходу расследования.",
                    color = Palette.muted, fontSize = 14.sp)
            }

            // The sections come in a fixed order, each with its heading and colour, and the colour
            // tints both the heading and each item's dot. Only entries whose kind is one of these
            // three are shown.
            val sections = listOf(
                NoteKind.FACT to ("Установлено" to Palette.fact),
                NoteKind.HYPOTHESIS to ("Гипотезы — не доказано" to Palette.hypothesis),
                NoteKind.QUESTION to ("Вопросы" to Palette.question),
            )
            for ((kind, meta) in sections) {
                val items = entries.filter { it.kind == kind }
                // A section with no entries is skipped entirely, heading included.
                if (items.isEmpty()) continue
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(meta.first.uppercase(), color = meta.second, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    for (n in items) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Palette.surface)
                                .padding(12.dp)
                        ) {
                            Box(
                                Modifier.padding(top = 6.dp)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(meta.second)
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(c.t("note.${n.id}"), color = Palette.text, fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    }
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Home — the phone's home screen.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun HomeScreen(c: GameController) {
    // The large clock shows the current scene's clock text, not the device time.
    Page {
        Text(c.currentScene.clock, color = Palette.text, fontSize = 56.sp, fontWeight = FontWeight.Light)
        Text("СИГНАЛ 17 · Эпизод ${c.episode.number}", color = Palette.muted, fontSize = 13.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(32.dp))
        HomeTile("💬", "Сообщения", c.unreadTotal()) { c.open(Screen.Messages) }
        // Files and Notebook pass a badge of 0, so only the Messages tile can show a count.
        HomeTile("📁", "Файлы", 0) { c.open(Screen.Files) }
        HomeTile("📓", "Блокнот", 0) { c.open(Screen.Notebook) }
    }
}

/**
 * weight(1f) gives the label the remaining width, which pushes the optional badge to the right
 * edge. A badge of zero or less is not drawn.
 */
@Composable
private fun HomeTile(glyph: String, label: String, badge: Int, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(glyph, fontSize = 24.sp)
        Spacer(Modifier.width(14.dp))
        Text(label, Modifier.weight(1f), color = Palette.text, fontSize = 17.sp)
        if (badge > 0) Badge(badge)
    }
}

/** The unread count in an accent pill. */
@Composable
private fun Badge(count: Int) {
    Text(
        "$count", color = Color(0xFF1A1405), fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(CircleShape).background(Palette.accent).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

// ═══════════════════════════════════════════════════════════════════════════
//  Messages — the threads, most recent first.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun MessagesScreen(c: GameController) {
    // Threads are listed in the order c.threads() returns. Each row shows the avatar, the name, a
    // preview of the latest beat and an unread badge, and a tap opens Screen.Thread for that id.
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("Сообщения", "", { c.back() })
        // Only this weighted column scrolls, so the TopBar stays fixed above the list.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            for (id in c.threads()) {
                // last() throws on an empty list, so every id returned by threads() needs at least
                // one feed entry.
                val last = c.threadFeed(id).last().beat
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { c.open(Screen.Thread(id)) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(c, id, 44)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.name(id), color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // Only the first line of a multi-line text is previewed, then cut to one
                        // line with an ellipsis. An empty text still yields one empty line, so
                        // first() does not throw here.
                        Text(
                            c.t(last.textKey).lineSequence().first(), color = Palette.muted, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // This count is per thread, while the home tile shows unreadTotal() across
                    // threads.
                    val unread = c.unread(id)
                    if (unread > 0) Badge(unread)
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Thread — one contact's messages and, in the scene's focus, the player's turn.
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun ThreadScreen(c: GameController, id: String) {
    // Draws one thread's feed, then a typing line when the controller's pending beat belongs to
    // this thread. The player's turn appears only when this thread is the scene's focus.
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar(c.name(id), "", { c.back() })
        // Reverse scrolling keeps the newest beat in view as the feed grows.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState(), reverseScrolling = true)
                // A tap on the feed shows the next beat without waiting.
                .clickable(remember { MutableInteractionSource() }, indication = null) { c.revealNext() }
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Entries are drawn top to bottom in the order threadFeed returns them;
            // reverseScrolling changes only where the scroll range starts, not the order.
            for (e in c.threadFeed(id)) BeatView(c, e)
            // typing holds an id passed to c.name. It shows here only when the pending beat's
            // thread is this one, so typing meant for another thread stays out of this feed.
            c.typing?.takeIf { c.pending?.beat?.thread == id }?.let {
                Text("${c.name(it)} печатает…", color = Palette.muted, fontSize = 13.sp)
            }
            // Threads other than the scene's focus are read-only, with no choices, puzzle or end
            // button.
            if (id == c.currentScene.focus) PlayerTurn(c)
        }
    }
}

/**
 * Needs ColumnScope for align. The player's bubbles (from == "me") go to the end and all others to
 * the start, each at most 85% of the width. Narration and system beats are centred text without a
 * bubble.
 */
@Composable
private fun ColumnScope.BeatView(c: GameController, e: FeedEntry) {
    val b = e.beat
    val text = c.t(b.textKey)
    when (b.kind) {
        BeatKind.NARRATION -> Text(
            text, Modifier.fillMaxWidth().padding(8.dp), color = Palette.muted, fontSize = 14.sp,
            fontStyle = FontStyle.Italic, lineHeight = 20.sp, textAlign = TextAlign.Center,
        )
        BeatKind.SYSTEM -> Text(text, Modifier.fillMaxWidth(), color = Palette.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        else -> {
            val mine = b.from == "me"
            // Only VIDEO bubbles are clickable. A tap passes the whole feed entry to replayCall,
            // and the "▶" label below marks these bubbles.
            Column(
                Modifier
                    .fillMaxWidth(0.85f)
                    .align(if (mine) Alignment.End else Alignment.Start)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (mine) Palette.me else Palette.surface)
                    .then(if (b.kind == BeatKind.VIDEO) Modifier.clickable { c.replayCall(e) } else Modifier)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (b.kind == BeatKind.NEWS) {
                    // News bubbles are headed by the thread's contact name in capitals.
                    Text(c.name(b.thread).uppercase(), color = Palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
                // Voice, video, call, image and file carry their kind's label, with the duration.
                val head = (c.kindPrefix(b.kind) + (b.duration ?: "")).trimEnd(' ', '·')
                // trimEnd strips trailing spaces and '·' characters, so a prefix that ends in a
                // separator loses it when duration is null. When both parts are empty, the head
                // line is left out.
                if (head.isNotEmpty()) Text(head, color = Palette.muted, fontSize = 12.sp)
                b.image?.let {
                    // The placeholder is a surface2 box matching the image's full width and 160 dp
                    // height.
                    Art(it, Modifier.fillMaxWidth().height(160.dp)) {
                        Box(Modifier.fillMaxWidth().height(160.dp).background(Palette.surface2))
                    }
                }
                if (b.kind == BeatKind.VIDEO) Text("▶ Смотреть", color = Palette.accent, fontSize = 13.sp)
                Text(text, color = Palette.text, fontSize = 15.sp, lineHeight = 21.sp)
                // Each row is a label and value pair, with labels in a fixed 96 dp column and
                // values in monospace.
                for (r in b.rows) Row {
                    Text(c.t(r.labelKey), Modifier.width(96.dp), color = Palette.muted, fontSize = 13.sp)
                    Text(c.t(r.valueKey), color = Palette.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/** The choices, the puzzle or the end of the episode, once the scene is revealed. */
@Composable
private fun PlayerTurn(c: GameController) {
    // The branches are checked in order: a finished episode wins over a pending puzzle, and
    // choices show only when neither applies. An empty choices list draws nothing.
    val puzzle = c.puzzle
    when {
        c.episodeFinished -> PrimaryButton("Завершить эпизод") { c.finishEpisode() }
        puzzle != null -> {
            // Both values are keyed on sceneId, so entering a new scene clears the typed answer
            // and the error flag.
            var input by remember(c.state.sceneId) { mutableStateOf("") }
            var wrong by remember(c.state.sceneId) { mutableStateOf(false) }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Palette.surface).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(c.t(puzzle.promptKey), color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Each hint the controller currently exposes is listed above the field in the
                // hypothesis colour.
                for (h in c.puzzleHints) Text("Подсказка: ${c.t(h)}", color = Palette.hypothesis, fontSize = 13.sp)
                // Any edit clears the error, so the message always refers to the last checked
                // answer.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it; wrong = false },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = fieldColors(),
                )
                if (wrong) Text("Не подходит. Попробуй ещё раз.", color = Palette.danger, fontSize = 13.sp)
                // The button stays disabled for blank or whitespace-only input. A false result
                // from solve shows the error, and a true one clears it.
                PrimaryButton("Проверить", enabled = input.isNotBlank()) { wrong = !c.solve(input) }
            }
        }
        else -> for (ch in c.choices) PrimaryButton(c.t(ch.labelKey)) { c.choose(ch) }
    }
}
