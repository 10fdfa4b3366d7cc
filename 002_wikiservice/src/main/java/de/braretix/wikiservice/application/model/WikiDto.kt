/*
 * Turns a business-layer Wiki into the API representation, adding the caller's role flags,
 * subscription state and an editor profile. Translations are converted recursively through the
 * same extension, so a translated wiki comes out with the same shape as the main one.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import de.braretix.wikiservice.translation.model.TranslationMetaData.Companion.map
import io.swagger.v3.oas.annotations.media.Schema
import java.time.Instant

data class WikiDto(
    val id: WikiId,
    val title: String,
    val description: String,
    @field:Schema(required = true)
    val coverImageDocumentId: DriveDocumentId?,
    val approvalProcessEnabled: Boolean? = false,
    val writersMayApprove: Boolean? = false,
    val isManager: Boolean,
    val isWriter: Boolean,
    val subscriptionState: SubscriptionState,
    val tenantId: TenantId,
    val createdAt: Instant,
    val updatedAt: Instant,
    val updatedBy: ProfileDto,
    @field:Schema(required = true)
    val translationMetaData: TranslationMetaData<WikiDto>?,
) {
    companion object {
        /**
         * Takes the editor profile as an argument instead of resolving it, so the caller must look
         * up the profile.
         */
        fun Wiki.toDto(
            editor: ProfileDto,
            isManager: Boolean,
            isWriter: Boolean,
            subscriptionState: SubscriptionState
        ): WikiDto =
            WikiDto(
                id = id,
                title = title,
                description = description,
                coverImageDocumentId = coverImageDocumentId,
                approvalProcessEnabled = approvalProcessEnabled,
                writersMayApprove = writersMayApprove,
                isManager = isManager,
                isWriter = isWriter,
                subscriptionState = subscriptionState,
                tenantId = tenantId,
                createdAt = createdAt,
                updatedAt = updatedAt,
                updatedBy = editor,
                translationMetaData = translationMetaData?.map {
                    // Each translated Wiki reuses the outer editor, role flags and subscription
                    // state rather than its own.
                    it.toDto(
                        editor,
                        isManager,
                        isWriter,
                        subscriptionState
                    )
                },
            )
    }
}
