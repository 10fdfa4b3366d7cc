package de.braretix.wikiservice.util

/**
 * Like map, but collects into a set (in iteration order), dropping duplicates.
 */
inline fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> = mapTo(LinkedHashSet(), transform)

/**
 * Turns a when statement into an expression, so the compiler checks that every case is matched.
 */
val <T> T.checkAllMatched: T
    get() = this
