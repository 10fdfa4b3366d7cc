/*
 * Defines grid and table display modes, with labels that match their names.
 */
package de.braretix.wikiservice.graphql.generated

import kotlin.jvm.JvmStatic

enum class WikiOverviewDisplay(
  val label: String
) {
  GRID("GRID"),
  TABLE("TABLE");

  companion object {
    @JvmStatic
    fun valueOfLabel(label: String) = values().firstOrNull { it.label == label }
  }
}
