/*
 * Wraps already rendered content in a code element; since it holds no fields, any two instances
 * compare equal.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class Code : Mark {
    override fun toDom(content: String): String {
        return "<code>$content</code>"
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is Code
    }

    /**
     * Hashes by class, so all equal instances share one hash.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun toString(): String {
        return "Code()"
    }
}
