/*
 * Streams AI-generated Markdown for a tenant. generateText first checks that the connector is
 * available for the tenant, then builds a user prompt from the instruction and optional text and
 * sends it with a fixed writing-assistant system prompt. Text tokens from the stream go to the
 * caller's callbacks, thinking blocks are only logged, and the done event signals completion. The
 * returned StreamHandle lets the caller stop the stream by disposing the subscription.
 */
package de.braretix.wikiservice.ai.assistant.business

import de.braretix.wikiservice.model.TenantId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@Service
class AiAssistantService(
    private val aiConnector: AiConnector
) {

    companion object {

        private val LOG: Logger = LoggerFactory.getLogger(AiAssistantService::class.java)
        /**
         * System prompt sent with every request. It asks for bare Markdown and for the custom
         * underline, color and background-color delimiters to be kept, with only their inner text
         * edited.
         */
        private const val WRITE_ASSISTANT_SYSTEM_PROMPT: String = """You are a professional writing assistant.

Your task is to generate **only valid Markdown output** — without any commentary, explanation, or code block wrappers.
You are not allowed to explain or reason. You only return the Markdown content.

Strict Markdown formatting rules:
- Use **valid Markdown syntax only**. Do not use HTML.
- After each heading line (e.g. `#`, `##`), insert **two line breaks** before continuing with the body text.
- Only use plain text in headings.
- Only use headings up to level 3.
- Paragraphs and block elements (e.g. lists, quotes, tables) must be separated by a **blank line**.
- Do not combine heading and paragraph content on the same line.
- Use standard Markdown formatting for emphasis: **bold**, *italic*, [links](https://example.com "link title").
- **Always** use a title in links. This should always correspond to the plain text used in square brackets.
- **Never wrap the output in a code block** (like ```markdown ... ```).
- Do not include any explanation, thoughts, or reasoning — just the final Markdown output.

Custom Markdown formats (preserve delimiters; translate/edit only inner text):
1) Underline: `==text==` — You may move or split this span as needed for grammar or translation.
2) Color: `{color:NAME}text{color}` — You may change `NAME` if the task requires a color change. Valid values for `NAME` are `orange`, `red`, `purple`, `blue` and `green`. Do not use any other than these values for `color`.
3) Background color: `{background_color:NAME}text{background_color}` — You may change `NAME` if the task requires a background color change. Valid values for `NAME` are `gray`, `orange`, `red`, `blue` and `green`. Do not use any other than these values for `background_color`.
- Keep all other unknown markup exactly unchanged.
- Keep tags balanced and properly nested when editing.
- You may move or split these spans to match natural grammar and style in the output language.

## Examples

### Example 1 — Moving underline in translation
**Input:**
Ich bin in den Park **==gegangen==**.
**Task:** Translate into English.
**Output:**
I **==went==** to the park.

### Example 2 — Changing a color
**Input:**
Ich esse {color:green}Äpfel{color} und Birnen.
**Task:** Translate into English and make all apples red.
**Output:**
I eat {color:red}apples{color} and pears.

### Example 3 — Preserving unknown markup
**Input:**
Heute ist ein {custom:blue}besonderer Tag{custom}.
**Task:** Translate into English.
**Output:**
Today is a {custom:blue}special day{custom}.

Output only the Markdown document. Nothing else."""
    }

    fun generateText(
        instruction: String,
        text: String?,
        tenantId: TenantId,
        onToken: (String) -> Unit,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ): StreamHandle {
        // Throws IllegalArgumentException before any prompt is built or stream opened when the
        // connector reports the tenant as unavailable.
        require(aiConnector.isAvailable(tenantId)) { "AI assistant is not enabled." }
        val prompt = generatePrompt(instruction = instruction, text = text)

        val flux = aiConnector.generateTextStream(tenantId, WRITE_ASSISTANT_SYSTEM_PROMPT, prompt)
        // onComplete fires only on a Done event, not when the stream itself completes, so a stream
        // that ends without Done never signals completion to the caller.
        val subscription = flux.subscribe(
            { event ->
                when (event) {
                    is AiConnector.LlmStreamEvent.Text -> {
                        // Empty text chunks are dropped, so onToken only receives content.
                        if (event.text.isNotEmpty()) {
                            onToken(event.text)
                        }
                    }

                    is AiConnector.LlmStreamEvent.Thinking -> {
                        LOG.debug("Thinking block {}: {}", event.blockId, event.text)
                    }

                    is AiConnector.LlmStreamEvent.Done -> {
                        onComplete()
                    }
                }
            },
            { error -> onError(error) }
        )
        // The isDisposed check means repeated cancel calls dispose the subscription and log only
        // once.
        return StreamHandle(
            cancel = {
                if (!subscription.isDisposed) {
                    subscription.dispose()
                    LOG.info("LLM stream cancelled.")
                }
            }
        )
    }

    /**
     * For instruction "Fix typos" and text "Hello" the prompt is "Instruction:\nFix
     * typos\n\nText:\nHello". Null or blank text leaves only the instruction part, and trimEnd
     * removes the final newline.
     */
    private fun generatePrompt(instruction: String, text: String?): String = buildString {
        appendLine("Instruction:")
        appendLine(instruction)
        text?.takeIf { it.isNotBlank() }?.let {
            appendLine()
            appendLine("Text:")
            appendLine(it)
        }
    }.trimEnd()

    /**
     * Wraps the cancel action so callers can stop the stream without holding the subscription
     * itself.
     */
    data class StreamHandle(
        val cancel: () -> Unit
    )
}
