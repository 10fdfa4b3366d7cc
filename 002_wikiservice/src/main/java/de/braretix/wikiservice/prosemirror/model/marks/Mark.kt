package de.braretix.wikiservice.prosemirror.model.marks

// A ProseMirror mark that wraps already rendered content in its HTML form
sealed interface Mark {
    /**
     * Wraps content as given; callers pass HTML that is already rendered.
     */
    fun toDom(content: String): String
}
