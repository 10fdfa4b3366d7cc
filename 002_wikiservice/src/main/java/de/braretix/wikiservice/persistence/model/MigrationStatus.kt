/*
 * Persists the state of one named migration, keyed by its name. The name cannot be reassigned from
 * outside, while status stays writable so the same row can be updated.
 */
package de.braretix.wikiservice.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id

@Entity
class MigrationStatus : AuditModel {
    @Id
    lateinit var migration: String
        private set

    @Enumerated(EnumType.STRING)
    lateinit var status: MigrationState

    constructor(
            migration: String,
            status: MigrationState
    ) {
        this.migration = migration
        this.status = status
    }

    constructor()
}
