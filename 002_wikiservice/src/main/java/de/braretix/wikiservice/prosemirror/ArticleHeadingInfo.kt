/*
 * Carries a UUID id, text and integer sort order as one immutable value.
 */
package de.braretix.wikiservice.prosemirror

import java.util.UUID

/**
 * As a data class, equality and hashing compare all three fields.
 */
data class ArticleHeadingInfo(val id: UUID, val text: String, val sortOrder: Int)
