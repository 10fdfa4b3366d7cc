package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ArticleId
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
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import java.time.Clock
import java.time.Instant
import java.util.UUID

/**
 * Not an entity: the article table is mapped by DbArticle.
 */
class Article : DeletionFlagModel {

    @EmbeddedId
    @AttributeOverride(name = "id", column = Column(name = "id"))
    lateinit var id: ArticleId

    /**
     * The ID of the wiki the article belongs to.
     */
    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "wikiId"))
    lateinit var wikiId: WikiId

    /**
     * When [editingStartedBy] started editing the article; null if no editing was started.
     */
    var editingStartedAt: Instant? = null

    /**
     * This maps the embedded id to its own column so it does not collide with the primary key
     * column id.
     */
    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "editingStartedBy"))
    var editingStartedBy: ProfileId? = null

    /**
     * The position relative to the other elements under [parentId].
     */
    var relativePosition: Int? = null

    @Enumerated(EnumType.STRING)
    lateinit var parentType: IdType
    lateinit var parentId: UUID

    /**
     * parentId defaults to the wiki itself, which places the article at the wiki's top level.
     */
    constructor(
            id: ArticleId,
            wikiId: WikiId,
            parentId: ParentId = wikiId,
            editingStartedAt: Instant? = null,
            editingStartedBy: ProfileId? = null,
            deletionId: DeletionId? = null,
            relativePosition: Int? = null
    ) : super(deletionId?.id) {
        this.id = id
        this.wikiId = wikiId
        this.editingStartedAt = editingStartedAt
        this.editingStartedBy = editingStartedBy
        this.relativePosition = relativePosition
        // The parent is stored as a type column plus a bare UUID, and the parent extension below
        // rebuilds it through parentIdOf, so both columns must always be written together.
        this.parentType = parentId.type()
        this.parentId = parentId.id
    }

    // JPA
    constructor() : super()

    companion object {
        @JvmStatic
        val Article.parent: ParentId
            get() = parentIdOf(parentId, parentType)

        /**
         * Returns true if no editing was started or it started more than
         * [maxEditingTokenDuration] seconds ago.
         */
        fun Article.isEditTokenExpired(clock: Clock, maxEditingTokenDuration: Long): Boolean =
                editingStartedAt
                        ?.let { startedAt ->
                            val now = Instant.ofEpochMilli(clock.millis())
                            // The check is strictly after: with maxEditingTokenDuration 300 and a
                            // start at 10:00:00, the token is still valid at exactly 10:05:00 and
                            // expires just after.
                            now > startedAt.plusSeconds(maxEditingTokenDuration)
                        }
                        ?: true
    }
}
