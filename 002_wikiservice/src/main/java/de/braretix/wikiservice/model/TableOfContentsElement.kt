package de.braretix.wikiservice.model

/**
 * Siblings share parentId and are ordered among themselves by relativePosition.
 */
interface TableOfContentsElement {
  val id: ItemId
  val title: String
  val wikiId: WikiId
  val parentId: ParentId

  /**
   * The relative position of this element in the table of contents among its siblings
   */
  val relativePosition: Int

  /**
   * The level of this element in the table of contents.
   * Same as "how many parents exist before reaching a wiki".
   */
  val level: Int
}
