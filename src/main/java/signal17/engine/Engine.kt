/*
 * Runs a branching story season as pure state transitions: each public move takes a GameState and
 * returns a new copy instead of mutating it. start, choose, solve and startEpisode all pass
 * through enter, which adds the scene to history, runs its entry actions and marks the episode
 * completed on an end scene. Effects go through apply and gates through evaluate; both dispatch on
 * string op codes and throw EngineException on anything unknown. An episode can start only after
 * the one before it in season order is completed.
 */
package signal17.engine

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import signal17.content.Action
import signal17.content.Choice
import signal17.content.Condition
import signal17.content.Ending
import signal17.content.Episode
import signal17.content.Scene
import signal17.content.Season

class Engine(val season: Season) {

    /**
     * If scene ids repeat, associateBy keeps the last scene with that id.
     */
    private val scenes = season.scenes.associateBy(Scene::id)

    fun scene(id: String): Scene =
        scenes[id] ?: throw EngineException("Нет сцены $id")

    // ---- старт ----
    fun start(): GameState {
        // first() throws NoSuchElementException when the season has no episodes.
        val first = season.episodes.first()
        return enter(GameState(episode = first.number, sceneId = first.start), first.start)
    }

    fun current(state: GameState): Scene = scene(state.sceneId)

    fun episode(state: GameState): Episode = season.episodeOf(state.sceneId)

    // ---- выборы и загадки ----
    fun availableChoices(state: GameState): List<Choice> =
        current(state).choices.filter { c -> c.condition?.let { evaluate(it, state) } ?: true }

    fun isOver(state: GameState): Boolean = current(state).end

    /** Сделать выбор. */
    fun choose(state: GameState, choiceId: String): GameState {
        // A choice whose condition fails is rejected with the same error as an id that does not
        // exist.
        val choice = availableChoices(state).find { it.id == choiceId }
            ?: throw EngineException("Выбор $choiceId недоступен в ${state.sceneId}")
        // Actions run in listed order, each on the previous result, before the choice id is
        // recorded and the next scene is entered.
        val afterActions = choice.actions.fold(state) { s, a -> apply(s, a) }
        val recorded = afterActions.copy(choices = afterActions.choices + choice.id)
        return enter(recorded, choice.next)
    }

    /** Решить головоломку. Ошибка не ломает сцену — просто попытка. */
    fun solve(state: GameState, input: String): GameState {
        val sc = current(state)
        val p = sc.puzzle ?: throw EngineException("В ${sc.id} нет головоломки")
        // Case and non-alphanumeric characters are ignored, so "17-a" matches "17A".
        if (normalize(input) != normalize(p.answer)) {
            // A wrong answer only raises this scene's counter, for example 2 becomes 3. The scene
            // stays the same and no actions run.
            return state.copy(attempts = state.attempts + (sc.id to attempts(state) + 1))
        }
        val after = p.actions.fold(state) { s, a -> apply(s, a) }
        // Solving is recorded in the choices list under the marker "<sceneId>:solved".
        val solved = after.copy(choices = after.choices + (sc.id + ":solved"))
        return enter(solved, p.next)
    }

    fun attempts(state: GameState): Int = state.attempts[state.sceneId] ?: 0

    /** Подсказки открываются по мере неудач. */
    fun hints(state: GameState): List<String> {
        val p = current(state).puzzle ?: return emptyList()
        val failed = attempts(state)
        // Hint i unlocks after hintAfter*(i+1) failures. With hintAfter 2, three failures show one
        // hint and four show two. A hintAfter of 0 shows every hint at once.
        return p.hintKeys.filterIndexed { i, _ -> failed >= p.hintAfter * (i + 1) }
    }

    // ---- эпизоды ----
    fun nextEpisode(state: GameState): Episode? =
        if (isOver(state)) season.next(episode(state)) else null

    fun startEpisode(state: GameState, ep: Episode): GameState {
        // For the first episode, or one not in the season, the index is negative. getOrNull then
        // gives null, so no prerequisite is checked.
        val prev = season.episodes.getOrNull(season.episodes.indexOf(ep) - 1)
        if (prev != null && prev.id !in state.completed) {
            throw EngineException("Эпизод ${prev.id} не пройден")
        }
        return enter(state.copy(episode = ep.number), ep.start)
    }

    /**
     * The first ending in list order whose condition holds wins. An ending without a condition
     * always matches.
     */
    fun ending(state: GameState, ep: Episode = episode(state)): Ending? =
        ep.endings.firstOrNull { e -> e.condition?.let { evaluate(it, state) } ?: true }

    // ---- один плоский список событий для UI ----
    /** Единый поток для ленты. */
    fun feed(state: GameState): List<FeedEntry> =
        state.history.flatMap { id ->
            val sc = scene(id)
            // Each beat becomes its own entry. A scene that appears twice in history contributes
            // its beats twice.
            sc.beats.mapIndexed { i, b -> FeedEntry(sc.id, i, sc.clock, b) }
        }

    // ---- внутренности ----
    private fun enter(state: GameState, sceneId: String): GameState {
        val sc = scene(sceneId)
        // History grows on every entry, including revisits.
        var s = state.copy(sceneId = sceneId, history = state.history + sceneId)
        s = sc.enter.fold(s) { st, a -> apply(st, a) }
        val ep = season.episodeOf(sceneId)
        // The episode id is added only once, even if an end scene is reached again.
        if (sc.end && ep.id !in s.completed) s = s.copy(completed = s.completed + ep.id)
        return s
    }

    fun apply(state: GameState, action: Action): GameState = when (action.op) {
        "set" -> state.copy(facts = state.facts + (factName(action.path) to
            (action.value ?: throw EngineException("set без value"))))
        "add" -> {
            val who = trustName(action.path)
            val delta = action.value.int() ?: throw EngineException("add: value не число")
            // Trust accumulates from 0 for unknown characters: 3 plus value -1 gives 2.
            state.copy(trust = state.trust + (who to (state.trust[who] ?: 0) + delta))
        }
        "note" -> {
            val id = action.id ?: throw EngineException("note без id")
            // A duplicate id returns the state unchanged.
            if (id in state.notes) state else state.copy(notes = state.notes + id)
        }
        "evidence" -> {
            val id = action.id ?: throw EngineException("evidence без id")
            if (id in state.evidence) state else state.copy(evidence = state.evidence + id)
        }
        else -> throw EngineException("Неизвестная операция ${action.op}")
    }

    /**
     * A fact without a value is compared with JSON true. "all" over an empty list is true and
     * "any" is false. "not" needs exactly one sub-condition, because single() throws otherwise.
     */
    fun evaluate(c: Condition, state: GameState): Boolean = when (c.op) {
        "fact"             -> state.fact(factName(c.path)) == (c.value ?: JsonPrimitive(true))
        "trust_gte"        -> (state.trust[c.id] ?: 0) >= (c.value.int() ?: throw EngineException("trust_gte: value"))
        "has_evidence"     -> c.id in state.evidence
        "episode_complete" -> c.id in state.completed
        "all"              -> c.of.all { evaluate(it, state) }
        "any"              -> c.of.any { evaluate(it, state) }
        "not"              -> !evaluate(c.of.single(), state)
        else               -> throw EngineException("Неизвестное условие ${c.op}")
    }

    companion object {
        /**
         * These hold the same op strings that apply and evaluate handle.
         */
        val ACTION_OPS = setOf("set", "add", "evidence", "note")
        val CONDITION_OPS = setOf("fact", "trust_gte", "has_evidence", "episode_complete", "all", "any", "not")

        fun normalize(s: String) = s.filter { it.isLetterOrDigit() }.uppercase()

        /**
         * Only "facts.<name>" with a non-empty name passes. Null, "facts." or any other prefix
         * throws.
         */
        fun factName(path: String?) = path?.removePrefix("facts.")
            ?.takeIf { path.startsWith("facts.") && it.isNotEmpty() }
            ?: throw EngineException("Путь факта должен быть facts.<имя>: $path")

        fun trustName(path: String?) = path?.removePrefix("trust.")
            ?.takeIf { path.startsWith("trust.") && it.isNotEmpty() }
            ?: throw EngineException("Путь доверия должен быть trust.<персонаж>: $path")
    }
}

/**
 * Gives null for a missing, non-primitive or unparsable value.
 */
fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.intOrNull
fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
