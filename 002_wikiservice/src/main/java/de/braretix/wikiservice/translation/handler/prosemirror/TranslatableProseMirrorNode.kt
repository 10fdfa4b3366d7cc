/*
 * Maps each ProseMirror node type name to the names of the attributes that get translated.
 */
package de.braretix.wikiservice.translation.handler.prosemirror

internal enum class TranslatableProseMirrorNode(
    val type: String,
    val translatableAttributes: Array<String>,
    val hasTranslatableText: Boolean = false,
) {
    /**
     * Only entry whose text content is translated; it has no translatable attributes.
     */
    TEXT("text", emptyArray(), hasTranslatableText = true),
    IMAGE("image", arrayOf("alt", "text")),
    VIDEO("video", arrayOf("alt")),
    PERSON("person", arrayOf("description")),
    INTERNAL_LINK("internalLink", arrayOf("title")),
    DOCUMENT("document", arrayOf("title")),
}
