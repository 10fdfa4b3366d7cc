/*
 * Lists the permission kinds, each label equal to its constant's name, and maps a label string
 * back to its constant.
 */
package de.braretix.wikiservice.graphql.generated

import kotlin.jvm.JvmStatic

/**
 * The different kinds of permissions.
 */
public enum class PermissionType(
  public val label: String,
) {
  MANAGER("MANAGER"),
  READER("READER"),
  WRITER("WRITER");

  public companion object {
    @JvmStatic
    public fun valueOfLabel(label: String): PermissionType? {
      // Linear scan over every constant; an unknown label such as "ADMIN" yields null instead of
      // throwing.
      for (value in PermissionType.values()) {
        if (value.label == label) {
          return value
        }
      }
      return null
    }
  }
}
