/*
 * Carries a wiki's id, translatable title, update time and subscription flag, and hooks into
 * translation by giving the id's string form as its key and supplying a shallow copy.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData

import java.time.Instant
import java.util.UUID

data class WikiPreview(
    val id: WikiId,
    @TranslatableField val title: String,
    val updatedAt: Instant,
    val isSubscribed: Boolean,
    override var translationMetaData: TranslationMetaData<WikiPreview>? = null,
) : Translatable<WikiPreview> {
    /**
     * Wraps the raw UUID in a WikiId and starts without translation metadata.
     */
    constructor(id: UUID, title: String, updatedAt: Instant, isSubscribed: Boolean) : this(
        WikiId(id), title, updatedAt, isSubscribed, null
    )

    override fun translationId() = id.toString()
    /**
     * The data-class copy shares the same metadata reference.
     */
    override fun shallowCopy(): WikiPreview = copy()
}
