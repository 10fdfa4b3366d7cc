/*
 * Records that an item was deleted, when and by whom, storing the item as a type-and-UUID pair
 * instead of a typed id. The id is declared as generated through the DeletionId strategy, so it
 * stays null until a generator assigns it. The no-arg constructor leaves the lateinit fields
 * unset, so reading them before assignment throws.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId

import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue

import java.io.Serializable
import java.time.Instant
import java.util.UUID

import org.hibernate.annotations.GenericGenerator

/**
 * Not an entity: table deletion is mapped by DbDeletion alone.
 */
class Deletion : Serializable {
    lateinit var deletedAt: Instant

    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "deletedBy"))
    lateinit var deletedBy: ProfileId

    @EmbeddedId
    @GenericGenerator(name = "DeletionId-generator", strategy = "de.braretix.wikiservice.model.DeletionId")
    @GeneratedValue(generator = "DeletionId-generator")
    @AttributeOverride(name = "id", column = Column(name = "id"))
    var id: DeletionId? = null

    @Enumerated(EnumType.STRING)
    lateinit var itemType: IdType

    lateinit var itemId: UUID

    /**
     * Splits the typed ItemId into its IdType and raw UUID, so any kind of item can be recorded in
     * the same two columns.
     */
    constructor(deletionItemId: ItemId, deletedAt: Instant, deletedBy: ProfileId) {
        this.deletedAt = deletedAt
        this.deletedBy = deletedBy
        this.itemType = deletionItemId.type()
        this.itemId = deletionItemId.id
    }

    constructor()

}
