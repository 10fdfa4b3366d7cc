package de.braretix.wikiservice.extension

/**
 * Like mapValues, but entries whose transformed value is null are left out.
 */
inline fun <K, V, R : Any> Map<out K, V>.mapValuesNotNull(transform: (Map.Entry<K, V>) -> R?): Map<K, R> {
    val result = LinkedHashMap<K, R>()
    for (entry in entries) {
        transform(entry)?.let { result[entry.key] = it }
    }
    return result
}
