/*
 * Names the two migration states, STARTED and FINISHED.
 */
package de.braretix.wikiservice.persistence.model

enum class MigrationState { STARTED, FINISHED }
