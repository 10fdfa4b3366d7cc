/*
 * Adds a nullable deletionId column, on top of AuditModel, to each entity that extends it.
 */
package de.braretix.wikiservice.persistence.model

import jakarta.persistence.MappedSuperclass

import java.util.UUID

@MappedSuperclass
open class DeletionFlagModel(
    open var deletionId: UUID? = null,
) : AuditModel()
