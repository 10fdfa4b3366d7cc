package de.braretix.wikiservice.prosemirror.model.nodes

/**
 * The attrs object of a ProseMirror node or mark, as read from its JSON.
 */
typealias Attrs = Map<String, Any?>
