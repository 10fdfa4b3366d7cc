package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData

import java.time.Instant

/**
 * @property id The id for the chapter
 * @property wikiId To which wiki the chapter belongs
 * @property parentId The id of the parent
 * @property title How the chapter is called
 * @property modifiedBy Who modified this chapter last?
 * @property deletionId When this chapter was deleted
 * @property relativePosition The position relative to it's siblings.
 * @property createdAt Time the instance was created
 * @property updatedAt Time the instance was last modified
 * @property translationMetaData To which time the instance was translated
 */
data class Chapter(
    override var id: ChapterId,
    var wikiId: WikiId,
    var parentId: ParentId,
    @TranslatableField
    override var title: String,
    var modifiedBy: ProfileId,
    val deletionId: DeletionId? = null,
    var relativePosition: Int? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    override var translationMetaData: TranslationMetaData<Chapter>? = null,
) : Ancestor, Translatable<Chapter> {
    /**
     * The translation key is the chapter id's string form, so one chapter keeps one key even when
     * its title changes.
     */
    override fun translationId(): String = this.id.toString()
    override fun shallowCopy(): Chapter {
        // Data class copy() duplicates only the constructor properties; the copy shares the same
        // translationMetaData object with this chapter, so reassigning a field on either is
        // independent, but changes inside that shared object show on both.
        return this.copy()
    }
}
