/*
 * Holds one wiki's data, with title and description marked as translatable fields in order 1 and
 * 2. It implements Translatable so translation code can get the wiki's id as a string and work on
 * a copy. Translation metadata is optional and starts as null.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class Wiki(
    override var id: WikiId,
    @param:TranslatableField(order = 1)
    override var title: String,
    @param:TranslatableField(order = 2)
    val description: String,
    val coverImageDocumentId: DriveDocumentId? = null,
    val tenantId: TenantId,
    val modifiedBy: ProfileId,
    val deletionId: DeletionId? = null,
    var createdAt: Instant,
    val updatedAt: Instant,
    override var translationMetaData: TranslationMetaData<Wiki>? = null,
    val approvalProcessEnabled: Boolean,
    var writersMayApprove: Boolean,
) : Ancestor, Translatable<Wiki> {

    override fun translationId(): String = id.toString()
    /**
     * Kotlin's data-class copy() makes a new object but reuses the same field values, including
     * translationMetaData, as the original.
     */
    override fun shallowCopy(): Wiki = copy()
}
