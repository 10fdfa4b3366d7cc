// Stand-in for the search service and its Solr (can't be had here): see the README.
package de.braretix.stubs.server

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the documents it is sent for indexing and answers searches over them: the internal API of the search
 * service, its semantic search (ranked by word overlap) and the ping of its Solr core.
 */
internal class SearchStandIn(private val nextSearchEnabled: Boolean) {

    /** The held documents by canonical id, as they were sent (less their index type). */
    private val documents = ConcurrentHashMap<String, Map<String, Any?>>()

    val searchRoutes: Map<String, Route> = mapOf(
        "GET /internal/version" to { call -> call.text(VERSION) },
        "GET /internal/nextSearchEnabled" to { call -> call.json(nextSearchEnabled) },
        "POST /internal/indexSolrDocuments" to ::index,
        "POST /internal/deleteSolrDocuments" to ::delete,
        "POST /internal/search" to ::search,
        "POST /api/search/experimentalSemanticSearch" to ::semanticSearch,
    )

    val solrRoutes: Map<String, Route> = mapOf("GET /*/admin/ping" to ::ping)

    /** A full index replaces the held document, a metadata update all but its content, a content update its content. */
    private fun index(call: Call) {
        val sent = call.readJson().asList().map { it.asMap() }
        sent.forEach { require(it["indexType"] in INDEX_TYPES && it["id"] != null) { "Not a document: $it" } }
        synchronized(documents) {
            sent.forEach { doc ->
                val id = doc["id"].toString()
                val held = documents[id]
                when (doc["indexType"]) {
                    "fullIndex" -> documents[id] = doc - "indexType"
                    "metadataUpdate" -> documents[id] = doc - "indexType" + ("content" to held?.get("content"))
                    else -> if (held != null) documents[id] = held + ("content" to doc["content"])
                }
            }
        }
        call.text("Indexed ${sent.size} documents, ${documents.size} held")
    }

    private fun delete(call: Call) {
        val ids = call.readJson().asList().map { it.toString() }
        val deleted = ids.count { documents.remove(it) != null }
        call.text("Deleted $deleted of ${ids.size} documents, ${documents.size} held")
    }

    /**
     * Filters by tenant, apps, types, ids, name (case-insensitive substring) and modifiedAfter; orders by modify
     * date if asked, else by score (share of the name matched) and newest first; pages by offset and limit (10).
     */
    private fun search(call: Call) {
        val param = call.readJson().asMap()
        val tenant = requireNotNull(param["tenantId"]) { "tenantId is required" }
        val apps = param["justApps"].asList().toSet()
        val types = param["types"].asList().toSet()
        val ids = param["ids"].asList().toSet()
        val name = (param["name"] as String?)?.trim()?.takeIf { it.isNotEmpty() }
        val modifiedAfter = instant(param["modifiedAfter"])
        val hits = documents.values.filter { doc ->
            tenant(doc) == tenant && (apps.isEmpty() || app(doc) in apps) && (types.isEmpty() || type(doc) in types) &&
                (ids.isEmpty() || doc["id"] in ids) && (name == null || name(doc).contains(name, ignoreCase = true)) &&
                (modifiedAfter == null || modified(doc).isAfter(modifiedAfter))
        }.map { it to (name?.let { n -> n.length.toDouble() / name(it).length } ?: 1.0) }
        val byDate = compareBy<Pair<Map<String, Any?>, Double>> { modified(it.first) }
        val order = when {
            param["sortBy"] != "MODIFY_DATE" -> compareByDescending<Pair<Map<String, Any?>, Double>> { it.second }.then(byDate.reversed())
            (param["sortDirection"] ?: if (param["descending"] == true) "DESC" else "ASC") == "ASC" -> byDate
            else -> byDate.reversed()
        }
        val offset = (param["offset"] as Number?)?.toInt() ?: 0
        val limit = (param["limit"] as Number?)?.toInt() ?: 10
        val page = hits.sortedWith(order).drop(offset).take(limit)
        call.json(mapOf("totalCount" to hits.size, "results" to page.map { (doc, score) -> result(doc, score, name) }))
    }

    private fun result(doc: Map<String, Any?>, score: Double, query: String?): Map<String, Any?> {
        val id = doc["id"]
        val highlight = query?.let { Regex(Regex.escape(it), RegexOption.IGNORE_CASE) }
        return mapOf(
            "id" to id,
            "parentId" to listOf("wikiId", "heirarchicalParentId", "visibleByParentId", "rootParentId").map { doc[it] }.firstOrNull { it != null && it != id },
            "app" to app(doc),
            "type" to type(doc),
            "name" to name(doc),
            "content" to (doc["content"] ?: ""),
            "modifyDate" to modified(doc).truncatedTo(ChronoUnit.MILLIS).toString(),
            "score" to score,
            "additionalFields" to fields(doc["unsearchableAdditionalData"]) + (doc["tags"]?.let { mapOf("tags" to it.asList()) } ?: emptyMap()),
            "searchableFields" to fields(doc["searchableAdditionalData"]),
            "highlightedFields" to (highlight?.let { h -> mapOf("name" to listOf(h.replace(name(doc)) { "<em>${it.value}</em>" })) } ?: emptyMap()),
        )
    }

    /**
     * Splits the held documents of the caller's tenant (read from its `just-token`, if any) into chunks of 100 words
     * and ranks them by the share of the query's words (of 3 letters or more) that they hold.
     */
    private fun semanticSearch(call: Call) {
        val query = words(call.param("query").orEmpty()).map { it.lowercase() }.filter { it.length > 2 }.toSet()
        val count = call.param("count")?.toIntOrNull() ?: 10
        val tenant = call.header("just-token")?.let(::tenantOf)
        val chunks = documents.values.filter { tenant == null || tenant(it) == tenant }.flatMap { doc ->
            val parts = doc["content"]?.toString().orEmpty().split(Regex("""\s+""")).filter { it.isNotEmpty() }.chunked(100).map { it.joinToString(" ") }.ifEmpty { listOf("") }
            parts.mapIndexed { index, part ->
                val score = if (query.isEmpty()) 0.0 else (query intersect words("${name(doc)} $part").map { it.lowercase() }.toSet()).size.toDouble() / query.size
                mapOf(
                    "documentId" to doc["id"], "chunkIndex" to index, "title" to name(doc), "content" to part,
                    "distance" to 1 - score, "score" to score, "contentScope" to if (parts.size > 1) "CHUNK" else "FULL_DOCUMENT",
                )
            }
        }
        call.json(chunks.filter { (it["score"] as Double) > 0 }.sortedByDescending { it["score"] as Double }.take(count))
    }

    /** Answers as the client asks: `wt=javabin` (SolrJ's default) or JSON. */
    private fun ping(call: Call) {
        val started = System.nanoTime()
        val params = call.params.mapValues { it.value.joinToString(",") }
        val answer = { mapOf("responseHeader" to mapOf("status" to 0, "QTime" to ((System.nanoTime() - started) / 1_000_000).toInt(), "params" to params), "status" to "OK") }
        when (call.param("wt") ?: "json") {
            "javabin" -> call.respond(200, javabin(answer()), "application/octet-stream")
            "json" -> call.json(answer())
            else -> call.json(mapOf("responseHeader" to mapOf("status" to 400), "error" to mapOf("msg" to "Unsupported wt=${call.param("wt")}", "code" to 400)), 400)
        }
    }

    /** Solr's javabin (version 2) of nested maps, ints and strings, as SolrJ's BinaryResponseParser reads it. */
    private fun javabin(value: Map<String, Any?>): ByteArray {
        val out = ByteArrayOutputStream().apply { write(2) }
        fun tag(tag: Int, size: Int) {
            if (size < 0x1f) return out.write(tag or size)
            out.write(tag or 0x1f)
            var rest = size - 0x1f
            while (rest and 0x7f.inv() != 0) out.write((rest and 0x7f) or 0x80).also { rest = rest ushr 7 }
            out.write(rest)
        }
        fun str(s: String) = s.toByteArray().let { tag(0x20, it.size); out.write(it) }
        fun write(v: Any?) {
            when (v) {
                is Map<*, *> -> tag(0xa0, v.size).also { v.forEach { (k, x) -> out.write(0xe0); str(k.toString()); write(x) } }
                is Int -> out.write(6).also { out.write(ByteBuffer.allocate(4).putInt(v).array()) }
                null -> out.write(0)
                else -> str(v.toString())
            }
        }
        write(value)
        return out.toByteArray()
    }

    /** A wiki's chapters and articles carry no tenant of their own: they belong to their wiki's. */
    private fun tenant(doc: Map<String, Any?>) = doc["tenantId"] ?: doc["wikiId"]?.let { documents[it.toString()]?.get("tenantId") }
    private fun name(doc: Map<String, Any?>) = doc["name"]?.toString().orEmpty()
    private fun type(doc: Map<String, Any?>) = doc["searchType"]?.toString() ?: TYPE_OF_ITEM[doc["id"].toString().substringBefore(',')]
    private fun app(doc: Map<String, Any?>) = doc["app"]?.toString() ?: type(doc)?.let { APP_OF_TYPE[it] }
    private fun modified(doc: Map<String, Any?>) = instant(doc["modifiedDate"]) ?: Instant.EPOCH
    private fun fields(map: Any?) = map.asMap().mapValues { listOf(it.value.toString()) }

    private fun instant(value: Any?): Instant? = when (value) {
        is Number -> Instant.ofEpochMilli(value.toLong())
        is String -> runCatching { OffsetDateTime.parse(value).toInstant() }.getOrElse { Instant.parse(value) }
        else -> null
    }

    /** The `tenantId` claim of a JWT, read (not verified) from its payload. */
    private fun tenantOf(jwt: String): String? = runCatching {
        JSON.readValue(Base64.getUrlDecoder().decode(jwt.split('.')[1]), Any::class.java).asMap()["tenantId"]?.toString()
    }.getOrNull()

    companion object {
        private val VERSION = SearchStandIn::class.java.`package`?.implementationVersion ?: "search-stand-in"
        private val INDEX_TYPES = setOf("fullIndex", "metadataUpdate", "contentUpdate")
        private val TYPE_OF_ITEM = mapOf(
            "PERSON" to "PROFILE", "USER_GROUP" to "USER_GROUP", "POST" to "NEWS_POST", "CHANNEL" to "NEWS_CHANNEL", "CHAT" to "CHAT",
            "DRIVE_DOCUMENT" to "DOCUMENT", "WIKI_WIKI" to "WIKI_WIKI", "WIKI_CHAPTER" to "WIKI_CHAPTER", "WIKI_ARTICLE" to "WIKI_ARTICLE",
        )
        private val APP_OF_TYPE = mapOf(
            "PROFILE" to "PEOPLE", "USER_GROUP" to "PEOPLE", "NEWS_POST" to "NEWS", "NEWS_CHANNEL" to "NEWS", "CHAT" to "CHAT",
            "DOCUMENT" to "DRIVE", "WIKI_WIKI" to "WIKI", "WIKI_CHAPTER" to "WIKI", "WIKI_ARTICLE" to "WIKI",
        )
    }
}
