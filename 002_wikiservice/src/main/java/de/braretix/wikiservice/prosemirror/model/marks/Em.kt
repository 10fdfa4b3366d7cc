/*
 * Wraps already rendered content in an em element, and treats every Em instance as equal to every
 * other.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class Em : Mark {
    override fun toDom(content: String): String {
        return "<em>$content</em>"
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is Em
    }

    /**
     * A class-based hash keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun toString(): String {
        return "Em()"
    }
}
