/*
 * Enumerates profile statuses whose labels match their names, with a lookup from label string back
 * to constant.
 */
package de.braretix.wikiservice.graphql.generated

import kotlin.jvm.JvmStatic

/**
 * Status of profiles
 */
public enum class ProfileStatus(
  public val label: String,
) {
  ACTIVE("ACTIVE"),
  BLOCKED("BLOCKED"),
  DELETED("DELETED"),
  INACTIVE("INACTIVE"),
  INACTIVE_BLOCKED("INACTIVE_BLOCKED");

  public companion object {
    @JvmStatic
    public fun valueOfLabel(label: String): ProfileStatus? {
      // Matching is exact and case-sensitive, so "active" finds nothing and the method returns
      // null.
      for (value in ProfileStatus.values()) {
        if (value.label == label) {
          return value
        }
      }
      return null
    }
  }
}
