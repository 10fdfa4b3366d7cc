package de.braretix.wikiservice.ai.assistant.util

/**
 * Removes `<think>...</think>` sections from streamed chunks and returns only the new visible content.
 */
class ThinkFilter {
    companion object {
        private const val THINK_OPEN_TAG = "<think>"
        private const val THINK_CLOSING_TAG = "</think>"
    }

    private val buffer = StringBuilder()
    private var insideThink = false
    /**
     * Position in buffer up to which input has been processed; buffer keeps every chunk received.
     */
    private var lastEmittedIndex = 0

    /**
     * Example: chunks "a<think>x" and then "y</think>b" return "a" and then "b".
     */
    fun filterAndExtractNewContent(chunk: String): String {
        buffer.append(chunk)
        val output = StringBuilder()

        var i = lastEmittedIndex

        while (i < buffer.length) {
            // Outside a think section, text up to the next opening tag is visible. Inside one,
            // text is dropped until the closing tag.
            if (!insideThink) {
                val startThink = buffer.indexOf(THINK_OPEN_TAG, i)
                if (startThink != -1) {
                    output.append(buffer.substring(i, startThink))
                    i = startThink + THINK_OPEN_TAG.length
                    insideThink = true
                } else {
                    // A trailing part of an opening tag stays in the buffer until the next chunk.
                    val partial = (THINK_OPEN_TAG.length - 1 downTo 1).firstOrNull { buffer.endsWith(THINK_OPEN_TAG.take(it)) } ?: 0
                    val end = maxOf(i, buffer.length - partial)
                    output.append(buffer.substring(i, end))
                    i = end
                    break
                }
            } else {
                val endThink = buffer.indexOf(THINK_CLOSING_TAG, i)
                if (endThink != -1) {
                    i = endThink + THINK_CLOSING_TAG.length
                    insideThink = false
                } else {
                    // The last characters may begin a closing tag that the next chunk completes.
                    i = maxOf(i, buffer.length - THINK_CLOSING_TAG.length + 1)
                    break
                }
            }
        }

        lastEmittedIndex = i
        return output.toString()
    }
}
