/*
 * Wraps an Engine and the platform key-value store and exposes the game as Compose-observed state
 * for the UI. Construction loads and checks a save before `state` is set, then `init` restores the
 * reveal count, read marks and survey answers. Play moves beat by beat: `revealNext` raises
 * `revealed`, the feed hides the current scene's later beats, and choices or puzzles appear only
 * once the scene is fully revealed. `choose` and `solve` replace `state` with the engine's result,
 * then `advanced` resets the reveal and saves. Every notable action appends to a persisted event
 * log that `report` later exports.
 */
package signal17.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import signal17.content.Choice
import signal17.content.Contact
import signal17.content.Ending
import signal17.content.Episode
import signal17.content.Puzzle
import signal17.content.Scene
import signal17.content.saveJson
import signal17.content.text
import signal17.content.BeatKind
import signal17.engine.Engine
import signal17.engine.FeedEntry
import signal17.engine.GameState

/**
 * Holds the game state observed by the Compose UI.
 */
class GameController(
    val engine: Engine,
    val strings: Map<String, String>,
    private val platform: Platform,
) {
    /** The saved state, when a save was stored and could be read. */
    private val restored: GameState? = load()
    /**
     * `restored` is declared above, so `load()` has already run and checked the save by the time
     * this initializer runs; without a usable save the engine starts a new game.
     */
    var state: GameState by mutableStateOf(restored ?: engine.start())
        private set
    /** Beats revealed in the current scene; the scene is over when it reaches the beat count. */
    var revealed: Int by mutableStateOf(0)
        private set
    var stack: List<Screen> by mutableStateOf(listOf(Screen.Intro))
        private set
    var banner: Banner? by mutableStateOf(null)
        private set
    var call: CallState? by mutableStateOf(null)
        private set

    /**
     * Maps a thread id to how many of its feed entries count as read; `unread` subtracts this from
     * the thread's visible entry count.
     */
    private val seen = mutableStateMapOf<String, Int>()
    val survey = mutableStateMapOf<String, String>()

    /**
     * Run number kept across launches; a missing or non-numeric stored value gives 1.
     */
    private var run: Int = platform.store.get(KEY_RUN)?.toIntOrNull() ?: 1

    val contacts: List<Contact> get() = engine.season.contacts
    /**
     * `first` throws NoSuchElementException when no contact has the id.
     */
    fun contact(id: String): Contact = contacts.first { it.id == id }
    fun name(id: String): String = strings.text(contact(id).nameKey)
    fun t(key: String): String = strings.text(key)

    val currentScene: Scene get() = engine.current(state)
    val episode: Episode get() = engine.episode(state)

    /** True at the episode's start scene before any beat of it is revealed. */
    val atEpisodeStart: Boolean get() = state.sceneId == episode.start && revealed == 0

    val nextEpisode: Episode? get() = engine.nextEpisode(state)

    /**
     * Drops the current scene's unrevealed beats from the end of the engine feed; with 4 beats and
     * `revealed` 1, the last 3 entries are hidden.
     */
    val feed: List<FeedEntry> get() =
        engine.feed(state).dropLast(currentScene.beats.size - revealed)
    /**
     * The entry just after the visible feed is the next beat to show; null once the whole feed is
     * visible.
     */
    val pending: FeedEntry? get() = engine.feed(state).getOrNull(feed.size)

    val sceneRevealed: Boolean get() = revealed >= currentScene.beats.size
    val choices: List<Choice> get() =
        if (!sceneRevealed || engine.isOver(state)) emptyList() else engine.availableChoices(state)
    val puzzle: Puzzle? get() = if (!sceneRevealed) null else currentScene.puzzle
    val puzzleAttempts: Int get() = engine.attempts(state)
    val puzzleHints: List<String> get() = engine.hints(state)
    val awaitingPlayer: Boolean get() = choices.isNotEmpty() || puzzle != null
    val episodeFinished: Boolean get() = sceneRevealed && engine.isOver(state)

    fun threadFeed(id: String): List<FeedEntry> = feed.filter { it.beat.thread == id }
    /**
     * Reversing before `distinct` keeps each thread's latest position, so the thread with the
     * newest entry comes first.
     */
    fun threads(): List<String> = feed.map { it.beat.thread }.reversed().distinct()
    fun unread(id: String): Int = threadFeed(id).size - (seen[id] ?: 0)
    fun unreadTotal(): Int = threads().sumOf { unread(it) }

    init {
        // A restored save shows its current scene fully revealed.
        if (restored != null) revealed = currentScene.beats.size
        // Everything already in the feed counts as read.
        markAllSeen()
        // Restores saved survey answers; a missing key decodes an empty object and an unreadable
        // value is ignored.
        runCatching {
            saveJson.decodeFromString(
                MapSerializer(String.serializer(), String.serializer()),
                platform.store.get(KEY_SURVEY) ?: "{}",
            )
        }
            .getOrNull()?.let { survey.putAll(it) }
    }

    val screen: Screen get() = stack.last()

    fun open(s: Screen) {
        // Home resets the stack to one entry, and every other screen is pushed on top, even if it
        // is already open.
        stack = if (s == Screen.Home) listOf(Screen.Home) else stack + s
        if (s is Screen.Thread) markSeen(s.id)
    }

    /** Returns false when there is no screen left to go back to. */
    fun back(): Boolean {
        // An active call is closed first, so back dismisses the call before it pops any screen.
        if (call != null) { endCall(); return true }
        if (stack.size <= 1) return false
        stack = stack.dropLast(1)
        return true
    }

    /** Enter the messenger at the current scene's thread. */
    fun begin() {
        if (!hasProgress) log("run_start")
        if (atEpisodeStart) log("episode_start", state.sceneId)
        stack = listOf(Screen.Home, Screen.Thread(currentScene.focus))
        markSeen(currentScene.focus)
    }

    /** A restored run has something to resume; a fresh one does not. */
    val hasProgress: Boolean get() = state.history.size > 1 || revealed > 0

    /** How long to wait before revealing the next beat; scales with text length, capped. */
    fun nextDelay(): Long {
        // Example: a contact line of 50 characters waits 700 + 22·50 = 1800 ms, while 100
        // characters gives 2900 ms, capped to 2600; 200 characters of narration gives 3300 ms,
        // capped by the final limit to 3200.
        val p = pending ?: return 0
        val chars = t(p.beat.textKey).length
        return when {
            // An own beat whose feed index is 0 waits the short draft delay, and later own beats
            // wait the sending delay.
            p.index == 0 && p.beat.from == "me" -> DRAFT
            p.beat.from == "me" -> SENDING
            p.beat.kind == BeatKind.NARRATION -> 900 + 12L * chars
            else -> (700 + 22L * chars).coerceAtMost(MAX_TYPING)
        }.coerceAtMost(3200L)
    }

    /** Whose typing indicator is shown right now — null for own messages, narration, system contacts or nothing pending. */
    val typing: String? get() = pending?.beat?.let { p ->
        p.from.takeIf {
            it != "me" && it != "narration" && !contact(it).system
        }
    }

    /** Reveal the next beat of the current scene; banner unless its thread is already open. */
    fun revealNext() {
        val p = pending ?: return
        // The counter rises before the video branch, so a video beat counts as revealed even
        // though it opens a call instead of a banner.
        revealed += 1
        if (p.beat.kind == BeatKind.VIDEO && p.beat.video != null) {
            call = CallState(p, false)
            // Returns without saving, so `endCall` saves if this video was the scene's last beat.
            return
        }
        val open = (screen as? Screen.Thread)?.id
        when {
            // A beat arriving in the thread already on screen is marked read instead of raising a
            // banner.
            open != null && p.beat.thread == open -> markSeen(open)
            p.beat.from == "me" -> Unit   // own messages never banner
            else -> banner = Banner(
                p.beat.thread,
                name(p.beat.thread),
                kindPrefix(p.beat.kind) + t(p.beat.textKey).lineSequence().first(),
                platform.now(),
            )
        }
        // Saving only once the scene is fully revealed matches `init`, which shows a restored
        // scene fully revealed.
        if (sceneRevealed) save()
    }

    fun dismissBanner() { banner = null }

    /** Accept the incoming video call. */
    fun acceptCall() {
        val c = call ?: return
        call = c.copy(accepted = true)
        log("video_play", c.entry.sceneId)
    }

    /** Rewatch a past video from the thread history. */
    fun replayCall(entry: FeedEntry) {
        // Replays start already accepted, so ending one never logs a decline.
        call = CallState(entry, true)
        log("video_replay", entry.sceneId)
    }

    fun endCall() {
        val c = call ?: return
        if (!c.accepted) log("video_declined", c.entry.sceneId)
        call = null
        if (sceneRevealed) save()
    }

    fun choose(choice: Choice) {
        val from = state.sceneId
        state = engine.choose(state, choice.id)
        log("choice", from, choice.id)
        advanced()
    }

    fun solve(input: String): Boolean {
        val from = state.sceneId
        val next = engine.solve(state, input)
        // The engine's result counts as solved only when it moves to another scene.
        val ok = next.sceneId != from
        state = next
        // The logged answer is cut to at most 32 characters.
        log(if (ok) "puzzle_solved" else "puzzle_wrong", from, input.take(32))
        // A wrong answer keeps and saves the returned state without advancing the scene.
        if (ok) advanced() else save()
        return ok
    }

    private fun advanced() {
        // Starting the new scene from zero hides its beats until they are revealed again, and the
        // stack jumps to that scene's focus thread with Home beneath it.
        revealed = 0
        log("scene", state.sceneId)
        save()
        val focus = currentScene.focus
        stack = listOf(Screen.Home, Screen.Thread(focus))
        markSeen(focus)
    }

    // --- Episode end, survey, purchase ---

    fun finishEpisode() {
        log("episode_end", state.sceneId, outcome())
        stack = listOf(Screen.EpisodeEnd)
    }

    fun ending(): Ending? = engine.ending(state)
    fun outcome(): String = ending()?.titleKey ?: "none"

    fun startNextEpisode() {
        val ep = nextEpisode ?: return
        state = engine.startEpisode(state, ep)
        revealed = 0
        save()
        stack = listOf(Screen.Intro)
    }

    fun answer(q: String, a: String) {
        survey[q] = a
        platform.store.put(
            KEY_SURVEY,
            saveJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), survey.toMap()),
        )
    }

    fun submitSurvey() {
        // Every survey question of the episode gets a value, an empty string when unanswered.
        val values = episode.survey.associate { it.id to (survey[it.id] ?: "") }
        log("survey", state.sceneId, saveJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), values))
        stack = listOf(Screen.Thanks)
    }

    // Only records the purchase intent.
    fun buyTap() = log("buy_tap", value = "season_9.99")

    // --- Share & restart ---

    fun shareResults() {
        log("share")
        platform.share(report())
    }

    fun report(): String = buildString {
        appendLine("Сигнал 17 — прохождение $run")
        engine.season.episodes.filter { it.id in state.completed }.forEach { ep ->
            appendLine()
            // Each completed episode lists its ending title, or a dash when the engine reports no
            // ending.
            appendLine("Эпизод ${ep.number}. ${t(ep.titleKey)} — итог: ${engine.ending(state, ep)?.let { t(it.titleKey) } ?: "—"}")
            ep.survey.forEach {
                appendLine(t(it.textKey))
                // A missing or blank answer prints the same placeholder.
                appendLine("— ${survey[it.id]?.ifBlank { "(без ответа)" } ?: "(без ответа)"}")
            }
        }
        appendLine()
        appendLine("Выборы: ${state.choices.joinToString(" → ")}")
        appendLine()
        appendLine("Лог:")
        events().forEach { appendLine(saveJson.encodeToString(LogEvent.serializer(), it)) }
    }

    /** Starts a new run; the event log is kept. */
    fun restart() {
        // The run number goes up and is stored, while the save and survey are cleared in the store
        // and in memory; the log stays, and its `run` field separates the runs.
        run += 1
        platform.store.put(KEY_RUN, run.toString())
        platform.store.put(KEY_SAVE, null)
        platform.store.put(KEY_SURVEY, null)
        survey.clear()
        state = engine.start()
        revealed = 0
        seen.clear()
        log("run_start")
        stack = listOf(Screen.Home, Screen.Thread(currentScene.focus))
    }

    // --- Persistence ---

    private fun save() {
        platform.store.put(KEY_SAVE, saveJson.encodeToString(GameState.serializer(), state))
    }

    private fun load(): GameState? {
        val saved = platform.store.get(KEY_SAVE) ?: return null
        val s = runCatching { saveJson.decodeFromString(GameState.serializer(), saved) }.getOrNull() ?: return null
        // A save with a different format version is discarded, and play starts fresh.
        if (s.version != GameState.VERSION) return null
        // Reject a save whose scene can no longer be looked up.
        if (runCatching { engine.scene(s.sceneId) }.isFailure) return null
        return s
    }

    fun events(): List<LogEvent> =
        platform.store.get(KEY_LOG)?.let {
            runCatching { saveJson.decodeFromString(ListSerializer(LogEvent.serializer()), it) }.getOrNull()
        }
            ?: emptyList()

    private fun log(type: String, scene: String? = null, value: String? = null) {
        // Each call reads and decodes the whole log, appends one event and rewrites it, keeping
        // only the newest 2000; an unreadable stored log counts as empty and is replaced.
        val all = events() + LogEvent(platform.now(), run, type, scene, value)
        platform.store.put(KEY_LOG, saveJson.encodeToString(ListSerializer(LogEvent.serializer()), all.takeLast(2000)))
    }

    /**
     * Setting the mark to the thread's current visible count brings its unread count to zero.
     */
    private fun markSeen(id: String) { seen[id] = threadFeed(id).size }
    private fun markAllSeen() { threads().forEach { markSeen(it) } }

    /**
     * FILE gets only its icon, other media kinds get their label followed by " · ", and remaining
     * kinds get nothing; VOICE, for example, yields the voice label and then " · " before the
     * text.
     */
    fun kindPrefix(k: BeatKind): String = when (k) {
        BeatKind.VOICE -> "🎙 Голосовое сообщение"
        BeatKind.VIDEO -> "📹 Видео"
        BeatKind.CALL -> "📞 Звонок"
        BeatKind.IMAGE -> "📷 Фото"
        BeatKind.FILE -> "📄 "
        else -> ""
    }.let { if (it.isEmpty() || k == BeatKind.FILE) it else "$it · " }

    companion object {
        const val KEY_SAVE = "save.current"
        const val KEY_RUN = "run"
        const val KEY_LOG = "log"
        const val KEY_SURVEY = "survey"
        private const val DRAFT = 250L
        private const val SENDING = 600L
        private const val MAX_TYPING = 2600L
    }
}
