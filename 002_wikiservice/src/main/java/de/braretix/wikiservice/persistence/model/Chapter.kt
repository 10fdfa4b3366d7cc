package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.parentIdOf

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.util.UUID

/**
 * Unlike Article, parentId has no default, so every chapter must be given its parent explicitly.
 */
@Entity
@Table(name = "Chapter")
class DbChapter(
  var wikiId: UUID,
  parentId: ParentId,
  var title: String,
  var modifiedBy: Long,
  deletionId: UUID? = null,
  var relativePosition: Int? = null,
) : DeletionFlagModel(deletionId) {
  /**
   * Stays null until the entity is persisted. The value is a random UUID generated on persist.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  var id: UUID? = null

  /**
   * The parent is stored as a type column plus a raw UUID, and getParent rebuilds the ParentId from
   * both. Update the two columns together.
   */
  @Enumerated(EnumType.STRING)
  var parentType: IdType = parentId.type()
  var parentId: UUID = parentId.id

  companion object {
    @JvmStatic
    fun getParent(chapter: Chapter): ParentId = parentIdOf(chapter.parentId, chapter.parentType)

    /**
     * Throws IllegalStateException if the id or an audit timestamp is still null.
     */
    fun DbChapter.toChapter() = de.braretix.wikiservice.business.model.Chapter(
      id = ChapterId(checkNotNull(id)),
      wikiId = WikiId(wikiId),
      parentId = getParent(this),
      title = title,
      modifiedBy = ProfileId(modifiedBy),
      deletionId = deletionId?.let { DeletionId(it) },
      relativePosition = relativePosition,
      createdAt = checkNotNull(createdAt),
      updatedAt = checkNotNull(updatedAt),
    )
  }
}

/**
 * The entity's older name; both name the one entity of table chapter.
 */
typealias Chapter = DbChapter
