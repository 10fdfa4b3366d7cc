package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.parentIdOf

import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue

import java.util.UUID

import org.hibernate.annotations.GenericGenerator

/**
 * Unlike Article, parentId has no default, so every chapter must be given its parent explicitly.
 */
@Entity
class Chapter(
  @AttributeOverride(name = "id", column = Column(name = "wikiId"))
  @Embedded
  var wikiId: WikiId,
  parentId: ParentId,
  var title: String,
  @Embedded
  @AttributeOverride(name = "id", column = Column(name = "modifiedBy"))
  var modifiedBy: ProfileId,
  deletionId: DeletionId? = null,
  var relativePosition: Int? = null,
) : DeletionFlagModel(deletionId) {
  /**
   * Stays null until the entity is persisted. The value is produced by the ChapterId generator
   * strategy.
   */
  @EmbeddedId
  @GeneratedValue(generator = "ChapterId-generator")
  @GenericGenerator(
    name = "ChapterId-generator",
    strategy = "de.braretix.wikiservice.model.ChapterId"
  )
  @AttributeOverride(name = "id", column = Column(name = "id"))
  var id: ChapterId? = null

  /**
   * The parent is stored as a type column plus a raw UUID, and parent rebuilds the ParentId from
   * both. Update the two columns together.
   */
  @Enumerated(EnumType.STRING)
  var parentType: IdType = parentId.type()
  var parentId: UUID = parentId.id

  companion object {
    @JvmStatic
    val Chapter.parent: ParentId
      get() = parentIdOf(parentId, parentType)
  }
}
