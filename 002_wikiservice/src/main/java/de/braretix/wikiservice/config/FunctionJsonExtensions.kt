/*
 * Bridges plain functions and Jackson. Each toJsonSerializer wraps a function into the id type's
 * serializer, turning the function's result into text with toString first. Each toJsonDeserializer
 * hands the function unchanged to the id type's deserializer, and toKeyDeserializer serves map
 * keys of any type. The @JvmName on every typed extension is needed because Kotlin function types
 * erase to the same JVM type, so these same-named extensions would otherwise clash as identical
 * JVM signatures. ParentId gets a deserializer but no serializer.
 */
package de.braretix.wikiservice.config

import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.KeyDeserializer
import de.braretix.search.shared.model.SearchableId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId

/*
 * Turns the functions given to RestConfiguration into the (Jackson 2) serializers, deserializers and
 * key deserializers of the id types. Serializers write the string form of what the function
 * returns.
 */

@JvmName("wikiIdSerializer")
fun ((WikiId) -> Any).toJsonSerializer(): JsonSerializer<WikiId> = WikiIdJsonSerializer { this(it).toString() }

/**
 * Example: a function returning a UUID yields its canonical text, which the serializer then writes
 * as a quoted JSON string.
 */
@JvmName("chapterIdSerializer")
fun ((ChapterId) -> Any).toJsonSerializer(): JsonSerializer<ChapterId> = ChapterIdJsonSerializer { this(it).toString() }

/**
 * Any non-null return type works, since toString is applied before the serializer sees the value.
 */
@JvmName("articleIdSerializer")
fun ((ArticleId) -> Any).toJsonSerializer(): JsonSerializer<ArticleId> = ArticleIdJsonSerializer { this(it).toString() }

@JvmName("articleVersionIdSerializer")
fun ((ArticleVersionId) -> Any).toJsonSerializer(): JsonSerializer<ArticleVersionId> =
    ArticleVersionIdJsonSerializer { this(it).toString() }

@JvmName("profileIdSerializer")
fun ((ProfileId) -> Any).toJsonSerializer(): JsonSerializer<ProfileId> = ProfileIdJsonSerializer { this(it).toString() }

@JvmName("tenantIdSerializer")
fun ((TenantId) -> Any).toJsonSerializer(): JsonSerializer<TenantId> = TenantIdJsonSerializer { this(it).toString() }

@JvmName("granteeIdSerializer")
fun ((GranteeId) -> Any).toJsonSerializer(): JsonSerializer<GranteeId> = GranteeIdJsonSerializer { this(it).toString() }

/**
 * SearchableId comes from the shared search model, yet it is wrapped the same way as the service's
 * own id types.
 */
@JvmName("searchableIdSerializer")
fun ((SearchableId) -> Any).toJsonSerializer(): JsonSerializer<SearchableId> = SearchableIdJsonSerializer { this(it).toString() }

@JvmName("driveDocumentIdSerializer")
fun ((DriveDocumentId) -> Any).toJsonSerializer(): JsonSerializer<DriveDocumentId> =
    DriveDocumentIdJsonSerializer { this(it).toString() }

/**
 * The function gets the raw token text, so its own parsing decides what happens on malformed
 * input, and any exception it throws surfaces while the JSON is read.
 */
@JvmName("wikiIdDeserializer")
fun ((String) -> WikiId).toJsonDeserializer(): JsonDeserializer<WikiId> = WikiIdJsonDeserializer(this)

@JvmName("chapterIdDeserializer")
fun ((String) -> ChapterId).toJsonDeserializer(): JsonDeserializer<ChapterId> = ChapterIdJsonDeserializer(this)

@JvmName("articleIdDeserializer")
fun ((String) -> ArticleId).toJsonDeserializer(): JsonDeserializer<ArticleId> = ArticleIdJsonDeserializer(this)

@JvmName("articleVersionIdDeserializer")
fun ((String) -> ArticleVersionId).toJsonDeserializer(): JsonDeserializer<ArticleVersionId> = ArticleVersionIdJsonDeserializer(this)

@JvmName("profileIdDeserializer")
fun ((String) -> ProfileId).toJsonDeserializer(): JsonDeserializer<ProfileId> = ProfileIdJsonDeserializer(this)

@JvmName("tenantIdDeserializer")
fun ((String) -> TenantId).toJsonDeserializer(): JsonDeserializer<TenantId> = TenantIdJsonDeserializer(this)

@JvmName("granteeIdDeserializer")
fun ((String) -> GranteeId).toJsonDeserializer(): JsonDeserializer<GranteeId> = GranteeIdJsonDeserializer(this)

@JvmName("parentIdDeserializer")
fun ((String) -> ParentId).toJsonDeserializer(): JsonDeserializer<ParentId> = ParentIdJsonDeserializer(this)

@JvmName("searchableIdDeserializer")
fun ((String) -> SearchableId).toJsonDeserializer(): JsonDeserializer<SearchableId> = SearchableIdJsonDeserializer(this)

@JvmName("driveDocumentIdDeserializer")
fun ((String) -> DriveDocumentId).toJsonDeserializer(): JsonDeserializer<DriveDocumentId> =
    DriveDocumentIdJsonDeserializer(this)

fun <T> ((String) -> T).toKeyDeserializer(): KeyDeserializer = FunctionKeyDeserializer(this)
