/*
 * Enum with exactly two constants; declaration order fixes their ordinals.
 */
package de.braretix.wikiservice.model

enum class ClusterPosition {
    PRIMARY,
    SECONDARY
}
