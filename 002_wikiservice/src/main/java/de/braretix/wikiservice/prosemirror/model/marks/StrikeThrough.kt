/*
 * Wraps already rendered content in an s element; having no state, any StrikeThrough equals any
 * other.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class StrikeThrough : Mark {
    override fun toDom(content: String): String {
        return "<s>$content</s>"
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is StrikeThrough
    }

    /**
     * Hashing the class gives every equal instance the same hash.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun toString(): String {
        return "StrikeThrough()"
    }
}
