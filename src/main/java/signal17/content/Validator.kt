/*
 * Checks a Season's content against a string table and gathers readable error messages rather than
 * stopping at the first problem. validate runs in stages: duplicate ids, localization keys for
 * contacts, evidence, notes, episodes and endings, per-scene structure, and then a depth-first
 * pass from each episode's start scene to find cycles and unreachable scenes. The private helpers
 * validateKey, validateAction and validateCondition all append to the one error list that validate
 * owns, so messages come out in check order. An empty result means none of these checks found a
 * problem.
 */
package signal17.content

import signal17.engine.Engine
import signal17.engine.GameState

/**
 * Валидация контента: ссылки, локализация, досягаемость.
 */
object Validator {

    /**
     * Each check appends to errors and the run continues, so one call reports every problem these
     * checks can find.
     */
    fun validate(season: Season, strings: Map<String, String>): List<String> {
        val errors = mutableListOf<String>()

        // Дубликаты идентификаторов — первыми: associateBy ниже при дубле молча склеит записи.
        fun dupes(items: List<String>, what: String) = items.groupingBy { it }.eachCount()
            .filterValues { it > 1 }.keys.forEach { errors += "$what $it объявлен(а) дважды" }
        dupes(season.scenes.map { it.id }, "Сцена")
        dupes(season.scenes.flatMap { s -> s.choices.map { it.id } }, "Выбор")
        dupes(season.episodes.map { it.id }, "Эпизод")
        dupes(season.episodes.flatMap { e -> e.contacts.map { it.id } }, "Контакт")
        dupes(season.episodes.flatMap { it.evidence }, "Улика")
        dupes(season.episodes.flatMap { e -> e.notes.map { it.id } }, "Заметка")
        dupes(season.episodes.flatMap { e -> e.survey.map { it.id } }, "Вопрос")

        // When ids repeat, associateBy keeps the last scene with that id, which is why the
        // duplicate messages above are produced first.
        val scenes = season.scenes.associateBy { it.id }
        // Scene focus, beat threads and beat senders are all checked against this set of contact
        // ids.
        val contacts = season.contacts.map { it.id }.toSet()

        // Локализация: контакты, улики, заметки, эпизоды, итоги, вопросы.
        for (c in season.contacts) validateKey(strings, errors, c.nameKey, "Контакт ${c.id}")
        for (ev in season.evidence) {
            validateKey(strings, errors, "evidence.$ev.title", "Улика $ev")
            validateKey(strings, errors, "evidence.$ev.desc", "Улика $ev")
        }
        for (n in season.notes) validateKey(strings, errors, "note.${n.id}", "Заметка ${n.id}")
        for (ep in season.episodes) {
            val w = "Эпизод ${ep.id}"
            validateKey(strings, errors, ep.titleKey, w)
            ep.introKey?.let { validateKey(strings, errors, it, w) }
            // Стартовая сцена должна существовать и принадлежать этому эпизоду.
            if (ep.start !in scenes || season.episodeOf(ep.start) != ep)
                errors += "$w: стартовая сцена ${ep.start} не из эпизода"
            // Each episode needs at least one scene flagged as an end.
            if (ep.scenes.none { it.end }) errors += "$w: нет конца"
            // Последний итог — безусловный фолбэк.
            if (ep.endings.isEmpty()) errors += "$w: нет итогов"
            else if (ep.endings.last().condition != null) errors += "$w: последний итог должен быть без условия"
            // Conditions are checked on every ending, including the last one, which the check
            // above requires to have none.
            for (e in ep.endings) {
                validateKey(strings, errors, e.titleKey, "$w итог")
                validateKey(strings, errors, e.textKey, "$w итог")
                e.condition?.let { validateCondition(errors, season, it, "$w итог") }
            }
            for (q in ep.survey) validateKey(strings, errors, q.textKey, "$w опрос ${q.id}")
        }

        for (s in season.scenes) {
            val w = "Сцена ${s.id}"
            if (s.focus !in contacts) errors += "$w: focus ${s.focus} не контакт"
            if (s.beats.isEmpty()) errors += "$w: пустая"
            s.beats.forEachIndexed { i, b ->
                if (b.thread !in contacts) errors += "$w#$i: лента ${b.thread} не контакт"
                // Besides contact ids, only the literal senders "me" and "narration" are accepted.
                if (b.from !in contacts && b.from != "me" && b.from != "narration")
                    errors += "$w#$i: отправитель ${b.from}"
                validateKey(strings, errors, b.textKey, "$w#$i")
                // Подписи и значения строк бортика тоже должны быть в локализации.
                for (row in b.rows) {
                    validateKey(strings, errors, row.labelKey, "$w#$i")
                    validateKey(strings, errors, row.valueKey, "$w#$i")
                }
            }
            // Действия при входе в сцену.
            for (a in s.enter) validateAction(season, errors, a, "$w enter")
            // Сцена — либо конец, либо выборы, либо головоломка.
            if (s.end && (s.choices.isNotEmpty() || s.puzzle != null))
                errors += "$w: конец эпизода с выбором"
            if (!s.end && s.choices.isEmpty() && s.puzzle == null)
                errors += "$w: тупик — нет выборов и не конец"
            if (s.puzzle != null && s.choices.isNotEmpty())
                errors += "$w: и выборы, и головоломка"
            s.puzzle?.let { p ->
                validateKey(strings, errors, p.promptKey, "$w/puzzle")
                p.hintKeys.forEach { validateKey(strings, errors, it, "$w/puzzle") }
                if (p.next !in scenes) errors += "$w/puzzle: переход в несуществующую ${p.next}"
                // Пустой после нормализации ответ — заведомо сломанная головоломка.
                if (Engine.normalize(p.answer).isEmpty()) errors += "$w/puzzle: пустой ответ"
                p.actions.forEach { validateAction(season, errors, it, "$w/puzzle") }
            }
            for (c in s.choices) {
                validateKey(strings, errors, c.labelKey, "$w/${c.id}")
                // The cross-episode check runs only when the target exists, so a missing scene
                // produces one message, not two.
                if (c.next !in scenes) errors += "$w/${c.id}: переход в несуществующую ${c.next}"
                else if (season.episodeOf(c.next) != season.episodeOf(s.id))
                    errors += "$w/${c.id}: переход в другой эпизод"
                c.actions.forEach { validateAction(season, errors, it, "$w/${c.id}") }
                c.condition?.let { validateCondition(errors, season, it, "$w/${c.id}") }
            }
        }

        // Досягаемость и циклы: обход в глубину от стартовой сцены каждого эпизода.
        val reached = mutableSetOf<String>()
        val onPath = mutableSetOf<String>()

        // onPath holds the scenes on the current recursion path, and reached holds every scene
        // visited so far. The onPath test must come before reached.add, because a scene on the
        // path is already in reached and would otherwise return silently, hiding the cycle.
        // Example: A→B→A. dfs(A) marks A, dfs(B) marks B, and then dfs(A) finds A in onPath and
        // reports a cycle through A. Unknown ids return at once, since they were already reported
        // as bad transitions.
        fun dfs(id: String) {
            val s = scenes[id] ?: return
            if (id in onPath) {
                errors += "Цикл через сцену $id"; return
            }
            if (!reached.add(id)) return
            onPath.add(id)
            s.choices.forEach { dfs(it.next) }
            s.puzzle?.let { dfs(it.next) }
            onPath.remove(id)
        }
        // reached is shared across episodes, so a scene already visited from an earlier start is
        // not walked again.
        for (ep in season.episodes) dfs(ep.start)
        // Each scene that no start scene leads to is reported once.
        for (s in (scenes.keys - reached))
            errors += "Сцена $s недостижима"

        return errors
    }

    /**
     * Only the key's presence in the map is checked.
     */
    private fun validateKey(strings: Map<String, String>, errors: MutableList<String>, k: String, where: String) {
        if (k !in strings) errors += "$where: нет строки «$k»"
    }

    /**
     * For "add" and "set", the path is first resolved through the Engine name functions. A
     * resolved name must appear in the matching GameState initial map, and an exception from the
     * resolver becomes a message with its text. "note" and "evidence" must refer to ids declared
     * in the season, and any other op is an error.
     */
    private fun validateAction(season: Season, errors: MutableList<String>, a: Action, where: String) {
        when (a.op) {
            "add" -> runCatching { Engine.trustName(a.path) }
                .onSuccess { if (it !in GameState.INITIAL_TRUST) errors += "$where: неизвестный персонаж $it" }
                .onFailure { errors += "$where: ${it.message}" }
            "set" -> runCatching { Engine.factName(a.path) }
                .onSuccess {
                    if (it !in GameState.INITIAL_FACTS) errors += "$where: неизвестный факт $it"
                    // The missing-value check runs only when the fact name resolves, so a bad path
                    // reports just the resolver's message.
                    if (a.value == null) errors += "$where: set без value"
                }
                .onFailure { errors += "$where: ${it.message}" }
            "note" -> if (season.notes.none { it.id == a.id }) errors += "$where: заметка ${a.id} не объявлена"
            "evidence" -> if (a.id !in season.evidence) errors += "$where: улика ${a.id} не объявлена"
            else -> errors += "$where: неизвестная операция ${a.op}"
        }
    }

    /**
     * The checks are independent, so one condition can produce several messages. Children in c.of
     * are validated recursively whatever the parent op is.
     */
    private fun validateCondition(
        errors: MutableList<String>,
        season: Season,
        c: Condition,
        where: String
    ) {
        if (c.op !in Engine.CONDITION_OPS)
            errors += "$where: неизвестное условие ${c.op}"
        // A "not" with two children is reported here, and both children are still validated by the
        // recursion below.
        if (c.op == "not" && c.of.size != 1)
            errors += "$where: not требует ровно одно условие"
        if (c.op == "fact") runCatching { Engine.factName(c.path) }
            .onSuccess { if (it !in GameState.INITIAL_FACTS) errors += "$where: неизвестный факт $it" }
            .onFailure { errors += "$where: ${it.message}" }
        if (c.op == "has_evidence" && c.id !in season.evidence)
            errors += "$where: улика ${c.id} не объявлена"
        if (c.op == "episode_complete" && season.episodes.none { it.id == c.id })
            errors += "$where: эпизода ${c.id} нет"
        c.of.forEach { validateCondition(errors, season, it, where) }
    }
}
