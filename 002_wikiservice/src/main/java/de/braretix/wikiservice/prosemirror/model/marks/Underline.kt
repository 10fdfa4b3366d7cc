/*
 * Wraps already rendered content in a u element; any two Underline instances compare equal.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class Underline : Mark {
    override fun toDom(content: String): String {
        return "<u>$content</u>"
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is Underline
    }

    /**
     * Hashing by class agrees with that equality.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun toString(): String {
        return "Underline()"
    }
}
