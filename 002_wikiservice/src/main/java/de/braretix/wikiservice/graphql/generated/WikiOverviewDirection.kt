/*
 * Defines two sort directions, each with a label equal to its name.
 */
package de.braretix.wikiservice.graphql.generated

import kotlin.jvm.JvmStatic

enum class WikiOverviewDirection(
  val label: String
) {
  ASCENDING("ASCENDING"),
  DESCENDING("DESCENDING");

  companion object {
    @JvmStatic
    fun valueOfLabel(label: String) = values().firstOrNull { it.label == label }
  }
}
