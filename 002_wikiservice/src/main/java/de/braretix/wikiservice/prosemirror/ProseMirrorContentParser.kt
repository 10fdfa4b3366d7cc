/*
 * Reads and rewrites ProseMirror article JSON held as strings. Each string function parses the
 * text into a generic map with the shared mapper and walks it with forEachElement. That walker
 * queues nodes breadth-first through their array-valued entries and hands every node that matches
 * a predicate to a callback. The caller then checks, collects or changes what it finds, and
 * functions that change content serialize the map back. Heading ids are added, checked for
 * uniqueness and read into ArticleHeadingInfo, while media drive-ids are collected or swapped.
 * convertJSONStringToPMNode instead builds the typed node and mark model recursively.
 */
package de.braretix.wikiservice.prosemirror

import de.braretix.wikiservice.business.exceptions.DuplicateArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.MissingArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.MissingDriveIdException

import de.braretix.wikiservice.prosemirror.model.marks.BackgroundColor
import de.braretix.wikiservice.prosemirror.model.marks.Code
import de.braretix.wikiservice.prosemirror.model.marks.Em
import de.braretix.wikiservice.prosemirror.model.marks.Link
import de.braretix.wikiservice.prosemirror.model.marks.Mark
import de.braretix.wikiservice.prosemirror.model.marks.StrikeThrough
import de.braretix.wikiservice.prosemirror.model.marks.Strong
import de.braretix.wikiservice.prosemirror.model.marks.TextColor
import de.braretix.wikiservice.prosemirror.model.marks.Underline
import de.braretix.wikiservice.prosemirror.model.nodes.BlockQuote
import de.braretix.wikiservice.prosemirror.model.nodes.BulletList
import de.braretix.wikiservice.prosemirror.model.nodes.CodeBlock
import de.braretix.wikiservice.prosemirror.model.nodes.Doc
import de.braretix.wikiservice.prosemirror.model.nodes.DriveDocument
import de.braretix.wikiservice.prosemirror.model.nodes.HardBreak
import de.braretix.wikiservice.prosemirror.model.nodes.Heading
import de.braretix.wikiservice.prosemirror.model.nodes.HorizontalRule
import de.braretix.wikiservice.prosemirror.model.nodes.Image
import de.braretix.wikiservice.prosemirror.model.nodes.InfoBox
import de.braretix.wikiservice.prosemirror.model.nodes.InternalLink
import de.braretix.wikiservice.prosemirror.model.nodes.ListItem
import de.braretix.wikiservice.prosemirror.model.nodes.Node
import de.braretix.wikiservice.prosemirror.model.nodes.OrderedList
import de.braretix.wikiservice.prosemirror.model.nodes.Paragraph
import de.braretix.wikiservice.prosemirror.model.nodes.Person
import de.braretix.wikiservice.prosemirror.model.nodes.Table
import de.braretix.wikiservice.prosemirror.model.nodes.TableCell
import de.braretix.wikiservice.prosemirror.model.nodes.TableHeader
import de.braretix.wikiservice.prosemirror.model.nodes.TableRow
import de.braretix.wikiservice.prosemirror.model.nodes.Text
import de.braretix.wikiservice.prosemirror.model.nodes.Video
import de.braretix.wikiservice.prosemirror.model.nodes.Vimeo
import de.braretix.wikiservice.prosemirror.model.nodes.Youtube

import java.util.UUID

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/**
 * One mapper with the Kotlin module, shared by every function here; untyped reads give
 * LinkedHashMap and ArrayList, so key order survives a read and write round trip.
 */
private val mapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

@Throws(MissingArticleHeadingIdException::class)
fun verifyAllHeadingsHaveUniqueIds(articleContent: String) {
    val json = mapper.readValue(articleContent, Map::class.java) as MutableMap<String, Any>
    val headingIds = mutableListOf<String>()
    forEachHeading(json) {
        val attrs = it["attrs"] as MutableMap<String, Any>
        // A heading with no id, or a null id, fails at once with MissingArticleHeadingIdException;
        // ids are compared in breadth-first visiting order.
        if (attrs["id"] == null) throw MissingArticleHeadingIdException()
        // The second heading carrying an id already seen throws
        // DuplicateArticleHeadingIdException, e.g. ids a, b, a fails on the third heading.
        if (headingIds.contains(attrs["id"])) throw DuplicateArticleHeadingIdException()
        headingIds.add(attrs["id"].toString())
    }
}

fun addIdsToHeadings(articleContent: String): String {
    val json = mapper.readValue(articleContent, Map::class.java) as MutableMap<String, Any>
    forEachHeading(json) {
        val attrs = it["attrs"] as MutableMap<String, Any>
        // Existing ids are kept, so running this twice changes nothing the second time and anchors
        // stay stable.
        if (attrs["id"] == null) {
            attrs["id"] = UUID.randomUUID().toString()
        }
    }
    return mapper.writeValueAsString(json)
}

fun getHeadings(articleContent: String): List<ArticleHeadingInfo> {
    val json = mapper.readValue(articleContent, Map::class.java) as MutableMap<String, Any>
    val headings = mutableListOf<ArticleHeadingInfo>()
    var i = 0
    forEachHeading(json) {
        val attrs = it["attrs"] as MutableMap<String, Any>
        // Every heading must already hold a UUID-formatted id, as addIdsToHeadings produces; a
        // missing or malformed id makes UUID.fromString throw.
        val id = UUID.fromString(attrs["id"].toString())
        if (it["content"] != null) {
            val content = it["content"] as ArrayList<Any>
            val texts = content.map { item ->
                if (item is LinkedHashMap<*, *> && item["type"] != null && item["type"] == "text") {
                    item["text"].toString()
                } else {
                    ""
                }
            }

            val text = texts.reduce { a, b -> a + b }
            if (text.isNotBlank()) {
                // Heading text is cut to its first 1000 characters, e.g. a 1500-character heading
                // keeps characters 0 to 999.
                val truncatedText = if (text.length > 1000) {
                    text.substring(0, 1000)
                } else {
                    text
                }

                headings.add(
                    ArticleHeadingInfo(
                        id = id,
                        text = truncatedText,
                        sortOrder = i
                    )
                )
                // sortOrder counts only the headings kept, so blank headings leave no gaps. It
                // follows breadth-first order: for doc content [heading A, blockquote [heading B],
                // heading C], the order is A=0, C=1, B=2.
                i++
            }
        }
    }
    return headings
}

fun forEachImage(json: Map<String, Any>, fn: (Map<String, Any>) -> Unit) {
    return forEachElement(json, fn, ::isImageNode)
}

internal fun isImageNode(json: Map<String, Any>): Boolean = json["type"] == "image"

fun forEachTextNodeWithLinkMark(json: Map<String, Any>, fn: (Map<String, Any>) -> Unit) {
    return forEachElement(json, fn, ::isTextNodeWithLinkMark)
}

internal fun isTextNodeWithLinkMark(json: Map<String, Any>): Boolean {
    if (json["type"] != "text") {
        return false
    }

    // A text node without a marks list never matches.
    val marks = json["marks"] as? List<*> ?: return false
    return marks.any { (it as Map<*, *>)["type"] == "link" }
}

fun forEachHeading(json: Map<String, Any>, fn: (Map<String, Any>) -> Unit) {
    return forEachElement(json, fn, ::isHeadingTag)
}

internal fun isHeadingTag(json: Map<String, Any>): Boolean = json["type"] == "heading"

/**
 * Both image and video nodes count as media, and both carry a drive-id attribute.
 */
internal fun isMediaTag(json: Map<String, Any>) = json["type"] == "image" || json["type"] == "video"

fun driveMediaIdsFromPMContent(input: String): Set<String> {
    val json = mapper.readValue(input, Map::class.java) as MutableMap<String, Any>
    val ids = mutableSetOf<String>()
    forEachMediaId(json) {
        val attrs = it["attrs"] as Map<String, Any>
        // The cast expects every media node to have a string drive-id; the set drops repeats, so
        // two images with one file yield one id.
        ids.add(attrs["drive-id"] as String)
    }
    return ids.toSet()
}

fun swapAllDriveIds(articleContent: String, ids: Map<String, String>): String {
    val json = mapper.readValue(articleContent, Map::class.java) as MutableMap<String, Any>
    forEachMediaId(json) {
        val attrs = it["attrs"] as MutableMap<String, Any>
        val driveId = attrs["drive-id"] as String
        // Every media drive-id must have a replacement, or MissingDriveIdException ends the call
        // and no string is returned.
        attrs["drive-id"] = ids[driveId] ?: throw MissingDriveIdException()
    }
    return mapper.writeValueAsString(json)
}

/**
 * Like swapAllDriveIds, but a drive-id without a new id in [ids] is kept as it is.
 */
fun replaceDriveMediaIdsInPMContent(articleContent: String, ids: Map<String, String>): String {
    val json = mapper.readValue(articleContent, Map::class.java) as MutableMap<String, Any>
    forEachMediaId(json) {
        val attrs = it["attrs"] as MutableMap<String, Any>
        // Lookup uses the raw attribute value as key; a miss leaves the attribute unchanged.
        ids[attrs["drive-id"]]?.let { newId -> attrs["drive-id"] = newId }
    }
    return mapper.writeValueAsString(json)
}

/**
 * Reads ProseMirror JSON into the node model that renders the HTML export. Node and mark types
 * are matched ignoring case and underscores, so "bullet_list" and "bulletList" are the same; an
 * unknown node renders only its children and an unknown mark is left out.
 */
fun String.convertJSONStringToPMNode(): Node = toPMNode(mapper.readValue(this, Map::class.java) as Map<String, Any?>)

private fun toPMNode(json: Map<String, Any?>): Node {
    val attrs = json["attrs"] as Map<String, Any?>? ?: emptyMap()
    // Children are converted first, so the recursion goes as deep as the document nests.
    val content = (json["content"] as List<Map<String, Any?>>?)?.map(::toPMNode) ?: emptyList()
    // The type is normalized, e.g. "bullet_list" and "BulletList" both become "bulletlist".
    return when ((json["type"] as String).replace("_", "").lowercase()) {
        "doc" -> Doc(content)
        "paragraph" -> Paragraph(content)
        "text" -> Text(json["text"] as String, (json["marks"] as List<Map<String, Any?>>?)?.mapNotNull(::toPMMark))
        "heading" -> Heading.fromJSON(attrs, content)
        "blockquote" -> BlockQuote(content)
        "codeblock" -> CodeBlock(content)
        "bulletlist" -> BulletList(content)
        "orderedlist" -> OrderedList(content)
        "listitem" -> ListItem(content)
        "hardbreak" -> HardBreak()
        "horizontalrule" -> HorizontalRule()
        "table" -> Table(content)
        "tablerow" -> TableRow(content)
        "tablecell" -> TableCell(content)
        "tableheader" -> TableHeader(content)
        "infobox" -> InfoBox(content)
        "image" -> Image.fromJSON(attrs)
        "video" -> Video.fromJSON(attrs)
        "youtube" -> Youtube.fromJSON(attrs)
        "vimeo" -> Vimeo.fromJSON(attrs)
        "internallink" -> InternalLink.fromJSON(attrs)
        "document" -> DriveDocument.fromJSON(attrs)
        "person" -> Person.fromJSON(attrs)
        else -> Doc(content)
    }
}

private fun toPMMark(json: Map<String, Any?>): Mark? {
    val attrs = json["attrs"] as Map<String, Any?>? ?: emptyMap()
    return when ((json["type"] as String).replace("_", "").lowercase()) {
        "strong" -> Strong()
        "em" -> Em()
        "underline" -> Underline()
        "strikethrough" -> StrikeThrough()
        "code" -> Code()
        "link" -> Link.fromJSON(attrs)
        "textcolor" -> TextColor(TextColor.colorFromAttrs(attrs))
        "backgroundcolor" -> BackgroundColor(BackgroundColor.colorFromAttrs(attrs))
        else -> null
    }
}

/**
 * The value of a required node or mark attribute; a missing or null one throws
 * IllegalArgumentException naming the node.
 */
fun Map<out String?, Any?>.getAttr(nodeName: String, attrName: String): Any =
    requireNotNull(this[attrName]) { "$nodeName requires the attribute $attrName" }

/**
 * The extension and this plain function would compile to the same JVM signature getAttr(Map,
 * String, String); the distinct JVM name avoids that clash.
 */
@JvmName("getAttrOf")
fun getAttr(attrs: Map<out String?, Any?>, nodeName: String, attrName: String): Any = attrs.getAttr(nodeName, attrName)

private fun forEachMediaId(json: Map<String, Any>, fn: (Map<String, Any>) -> Unit) {
    return forEachElement(json, fn, ::isMediaTag)
}

private fun forEachElement(json: Map<String, Any>, fn: (Map<String, Any>) -> Unit, predicate: (Map<String, Any>) -> Boolean) {
    // An empty map has no nodes, so the walk stops before queueing anything.
    if (json.isEmpty()) {
        return
    }

    val elementsToCheck: MutableList<Map<String, Any>> = mutableListOf(json)
    while (elementsToCheck.isNotEmpty()) {
        // Taking from the front gives breadth-first order, which decides callback order and
        // therefore heading sortOrder.
        val el = elementsToCheck.removeAt(0)
        if (predicate(el)) {
            // A matching node's own children are not searched, so a match nested inside another
            // match is never reported.
            fn(el)
            continue
        }

        for (entry in el.entries) {
            val value = entry.value
            // Only array values are followed, such as content and marks; object values like attrs
            // are not searched.
            if (value is ArrayList<*>) {
                for (ele in value) {
                    // Each array element is assumed to be a JSON object; marks objects are queued
                    // as well and tested against the predicate.
                    elementsToCheck.add(ele as Map<String, Any>)
                }
            }
        }
    }
}
