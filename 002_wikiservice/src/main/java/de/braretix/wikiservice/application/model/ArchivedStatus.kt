/*
 * Three archive states, with BOTH covering archived and unarchived together.
 */
package de.braretix.wikiservice.application.model

enum class ArchivedStatus {
  ARCHIVED, UNARCHIVED, BOTH
}
