/*
 * Rendering contract for nodes; a list renders by joining each node's HTML with no separator.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

interface Node {
  fun toDom(): String

  companion object {
    fun toDom(list: List<Node>): String = list.joinToString("") { it.toDom() }
  }
}

fun List<Node>.toDom(): String = Node.toDom(this)
