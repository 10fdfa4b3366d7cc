/*
 * Wraps already rendered content in a strong element, and treats all Strong instances as equal
 * since none holds state.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class Strong : Mark {
    override fun toDom(content: String): String {
        return "<strong>$content</strong>"
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is Strong
    }

    /**
     * The class hash matches equals for all instances.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun toString(): String {
        return "Strong()"
    }
}
