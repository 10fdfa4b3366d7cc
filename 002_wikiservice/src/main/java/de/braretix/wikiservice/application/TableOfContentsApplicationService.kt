/*
 * Serves and updates a wiki's table of contents after checking read or write permission on the
 * auth context. read loads and optionally translates the wiki, asks whether the user may write it
 * and fetches the sorted top-level elements, using the wiki id as parent. When a target language
 * is given, it also packs the untranslated title and elements into TranslationMetaData. update
 * saves the new elements with the configured maximum chapter depth
 * (service.maxChapterNestingDepth, default 5) and returns a fresh read.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.ArchivedStatus
import de.braretix.wikiservice.application.model.TableOfContentsDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.TableOfContentsService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.UpdateTableOfContentsElement
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.translation.model.TranslationMetaData
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class TableOfContentsApplicationService(
    private val tableOfContentsService: TableOfContentsService,
    private val wikiService: WikiService,
    private val authorizationService: AuthorizationService,
    private val translationService: TranslationService,
    @Value("\${service.maxChapterNestingDepth:5}") private val maxChapterDepth: Int,
) {
    fun read(
        wikiId: WikiId,
        archivedStatus: ArchivedStatus,
        translationLanguage: String?,
        authContext: AuthContext
    ): TableOfContentsDto {
        authContext.checkReadWiki(wikiId)
        val wiki = translationService.translate(
            translatable = wikiService.read(wikiId),
            targetLanguage = translationLanguage,
            tenantId = authContext.tenantId
        )
        // A wiki missing from the returned map counts as not writable.
        val mayWriteWiki = authorizationService.mayWriteWikis(setOf(wikiId), authContext.user)
            .getOrDefault(wikiId, false)
        val tocElements = tableOfContentsService.getSortedTOCElements(
            wikiId = wikiId,
            parentId = wikiId,
            archivedStatus = archivedStatus,
            language = translationLanguage,
            authContext = authContext
        )
        // The wiki's own translation error wins; otherwise the first error among the elements, in
        // sorted order, is reported, or null if there is none.
        val translationError = wiki.translationMetaData?.errorCode
            ?: tocElements.firstNotNullOfOrNull { it.translationMetaData?.errorCode }

        // Metadata is only built for a non-null target language; an untranslated request returns a
        // DTO with null translation metadata.
        val translationMetaData = translationLanguage?.let {
            // Falls back to the wiki itself if it has not been translated
            val originalWiki = wiki.translationMetaData?.sourceData ?: wiki
            // Source language is taken from the wiki alone, so it stays null when only the
            // elements carry translation metadata.
            val sourceLanguage = wiki.translationMetaData?.sourceLanguage
            val originalTocElements = tocElements.map {
                it.translationMetaData?.sourceData ?: it
            }
            // sourceData repeats the same permission and depth values but has null metadata, so
            // the original view does not nest another translation.
            TranslationMetaData(
                targetLanguage = it,
                sourceLanguage = sourceLanguage,
                sourceData = TableOfContentsDto(
                    wikiId = wikiId,
                    title = originalWiki.title,
                    mayEdit = mayWriteWiki,
                    maxChapterDepth = maxChapterDepth,
                    items = originalTocElements,
                    translationMetaData = null,
                ),
                errorCode = translationError
            )
        }
        return TableOfContentsDto(wikiId, wiki.title, mayWriteWiki, maxChapterDepth, tocElements, translationMetaData)
    }

    fun update(
        wikiId: WikiId,
        archivedStatus: ArchivedStatus,
        updatedItems: List<UpdateTableOfContentsElement>,
        authContext: AuthContext
    ): TableOfContentsDto {
        // Permission is checked before anything is written, so a denied caller changes nothing.
        authContext.checkWriteWiki(wikiId)
        tableOfContentsService.update(wikiId, updatedItems, authContext.user, maxChapterDepth)
        // Passes a null language, so the response after an update is always the untranslated table
        // of contents.
        return read(wikiId, archivedStatus, null, authContext)
    }
}
