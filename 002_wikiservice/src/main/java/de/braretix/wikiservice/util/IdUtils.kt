package de.braretix.wikiservice.util

import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import java.util.UUID

/**
 * Rebuilds a typed parent id from its stored UUID and type; only wikis and chapters can be
 * parents, any other type throws IllegalArgumentException.
 */
fun parentIdOf(uuid: UUID, type: IdType): ParentId = when (type) {
    IdType.WIKI_WIKI -> WikiId(uuid)
    IdType.WIKI_CHAPTER -> ChapterId(uuid)
    else -> throw IllegalArgumentException("$type is not a parent type")
}

/**
 * Reads a parent id from its "TYPE,uuid" string form, e.g. "WIKI_CHAPTER,<uuid>".
 */
fun parentIdOf(id: String): ParentId = parentIdOf(UUID.fromString(id.substringAfter(',')), typeOf(id))

/**
 * Rebuilds a typed table-of-contents item id from its stored UUID and type; only wikis, chapters
 * and articles are items, any other type throws IllegalArgumentException.
 */
fun itemIdOf(uuid: UUID, type: IdType): ItemId = when (type) {
    IdType.WIKI_WIKI -> WikiId(uuid)
    IdType.WIKI_CHAPTER -> ChapterId(uuid)
    IdType.WIKI_ARTICLE -> ArticleId(uuid)
    else -> throw IllegalArgumentException("$type is not an item type")
}

/**
 * Reads an item id from its "TYPE,uuid" string form, e.g. "WIKI_ARTICLE,<uuid>".
 */
fun itemIdOf(id: String): ItemId = itemIdOf(UUID.fromString(id.substringAfter(',')), typeOf(id))

private fun typeOf(id: String): IdType {
    require(id.count { it == ',' } == 1) { "Invalid Id: $id" }
    return IdType.valueOf(id.substringBefore(','))
}

/**
 * The search index id of a wiki, chapter, article or drive document; the IdType name is the
 * search item type.
 */
fun AbstractId.toSearchableId(): SearchableId = SearchableId(SearchType.fromItemType(type().name), id.toString())

fun ParentId.toParentSearchableId(): SearchableId = SearchableId(SearchType.fromItemType(type().name), id.toString())

/**
 * The wiki id behind a search index id, or null for ids of other apps.
 */
fun SearchableId.toAbstractId(): AbstractId? = when (type) {
    SearchType.WIKI_WIKI -> WikiId(UUID.fromString(value))
    SearchType.WIKI_CHAPTER -> ChapterId(UUID.fromString(value))
    SearchType.WIKI_ARTICLE -> ArticleId(UUID.fromString(value))
    else -> null
}

/**
 * The number of a long id, given bare ("42") or in its role form ("PROFILE,42"); null if it is
 * no number.
 */
fun parseLongId(value: String): Long? = value.substringAfter(',').toLongOrNull()
