/*
 * Common sealed contract for item previews, generic over the id type.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import io.swagger.v3.oas.annotations.media.Schema
import java.time.Instant

sealed interface PreviewDto<T : ItemId> {
    /**
     * The OpenAPI schema documents the id as a string, whatever its Kotlin type.
     */
    @get:Schema(
        type = "string",
    )
    val id: T
    val title: String
    val ancestors: List<AncestorDto>
    val subscriptionState: SubscriptionState
    val updatedAt: Instant

    val archived: Boolean

    /**
     * Typed back to a preview, so it can carry a nested source preview.
     */
    val translationMetaData: TranslationMetaData<PreviewDto<T>>?
}
