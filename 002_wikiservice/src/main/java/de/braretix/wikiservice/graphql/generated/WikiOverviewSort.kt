/*
 * Defines three overview sort keys, each labelled with its own name.
 */
package de.braretix.wikiservice.graphql.generated

import kotlin.jvm.JvmStatic

enum class WikiOverviewSort(
  val label: String
) {
  SUBSCRIBED("SUBSCRIBED"),
  TITLE("TITLE"),
  UPDATED("UPDATED");

  companion object {
    @JvmStatic
    fun valueOfLabel(label: String) = values().firstOrNull { it.label == label }
  }
}
