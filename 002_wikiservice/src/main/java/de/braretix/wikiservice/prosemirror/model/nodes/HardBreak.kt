/*
 * Renders a line break as a br element and has no fields.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

class HardBreak : Node {
    override fun toDom(): String {
        return "<br>"
    }

    /**
     * Any two instances are equal, so hashCode depends only on the class.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is HardBreak
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun toString(): String {
        return "HardBreak()"
    }


}
