package de.braretix.wikiservice.model

/**
 * State of an article in the heading migration: PENDING until tried, then MIGRATED or FAILED.
 */
enum class MigrationStatus {
    PENDING,
    MIGRATED,
    FAILED,
}
