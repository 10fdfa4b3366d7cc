// Stand-in for the DeepL translation API (can't be had here): see the README.
package de.braretix.stubs.server

/**
 * Text translation as deepl-java calls it (`POST <serverUrl>/v2/translate`, form or JSON): each text comes back
 * marked as translated, `[<TARGET>] ` before it, or with `tag_handling` before each of its text nodes (tags kept).
 * Only [keys] are accepted (403 otherwise); a text holding `[quota-exceeded]` answers 456.
 */
internal class DeepLStandIn(private val keys: Set<String>) {

    val routes: Map<String, Route> = mapOf("POST /v2/translate" to ::translate)

    private fun translate(call: Call) {
        if (call.credentials("DeepL-Auth-Key") !in keys) return call.json(mapOf("message" to "Wrong auth key"), 403)
        val params: Map<String, List<String>> = if (call.header("Content-Type").orEmpty().startsWith("application/json")) {
            call.readJson().asMap().mapValues { (_, v) -> (v as? List<*> ?: listOf(v)).map { it.toString() } }
        } else call.params
        val texts = params["text"].orEmpty()
        val target = params["target_lang"]?.firstOrNull()?.uppercase()
        if (texts.isEmpty() || target == null) return call.json(mapOf("message" to "Parameters text and target_lang are required"), 400)
        if (texts.any { "[quota-exceeded]" in it }) return call.json(mapOf("message" to "Quota Exceeded"), 456)
        val tagged = params["tag_handling"]?.firstOrNull() in setOf("xml", "html")
        val source = params["source_lang"]?.firstOrNull()?.uppercase()
        call.json(mapOf("translations" to texts.map { text ->
            val translated = if (tagged) Regex(""">(\s*)(?=[^<\s])""").replace(text) { ">${it.groupValues[1]}[$target] " } else "[$target] $text"
            mapOf("detected_source_language" to (source ?: detect(text)), "text" to translated, "billed_characters" to text.length)
        }))
    }

    /** DE or EN, by which language's common words the text holds more of. */
    private fun detect(text: String): String {
        val words = words(text).map { it.lowercase() }
        return if (words.count { it in GERMAN } >= words.count { it in ENGLISH }) "DE" else "EN"
    }

    companion object {
        private val GERMAN = setOf("der", "die", "das", "und", "ist", "nicht", "ein", "eine", "mit", "für", "auf", "zu", "ich", "wir", "sie")
        private val ENGLISH = setOf("the", "and", "is", "not", "a", "an", "with", "for", "on", "to", "of", "i", "we", "they", "you")
    }
}
