/*
 * Manages wiki articles and their versions. It covers creating, publishing and drafting them,
 * archiving, deleting, edit tokens and a batch heading migration. Published versions carry
 * increasing version numbers, while a draft is stored with number 0, and each save of a draft or
 * publish deletes the previous draft row after writing the new one. Writes go through the
 * repositories inside Spring transactions, followed by side effects: headings re-extracted from
 * published content, newly referenced drive media persisted, permissions and ancestor edit status
 * updated. Events are queued with afterCommit so listeners only see committed data.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.business.exceptions.ArticleNotFoundException
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.exceptions.EmptyArticleTitleException
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.Article.Companion.isEditTokenExpired
import de.braretix.wikiservice.business.model.ArticleHeading
import de.braretix.wikiservice.business.model.ArticleUpdateResult
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.ArticleVersionListItem
import de.braretix.wikiservice.business.model.ArticleVersionListItem.Companion.toArticleVersionListItem
import de.braretix.wikiservice.drive.DriveService
import de.braretix.wikiservice.model.ArchiveId
import de.braretix.wikiservice.model.ArticleCreatedEvent
import de.braretix.wikiservice.model.ArticleDeletedEvent
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ArticleVersionPublishedEvent
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.MigrationStatus
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.ArticleHeadingMigrationRepository
import de.braretix.wikiservice.persistence.ArticleHeadingRepository
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.model.DbArticle
import de.braretix.wikiservice.persistence.model.DbArticleHeading
import de.braretix.wikiservice.persistence.model.DbArticleHeadingMigrationStatus
import de.braretix.wikiservice.persistence.model.DbArticleVersion
import de.braretix.wikiservice.prosemirror.addIdsToHeadings
import de.braretix.wikiservice.prosemirror.driveMediaIdsFromPMContent
import de.braretix.wikiservice.prosemirror.getHeadings
import de.braretix.wikiservice.prosemirror.verifyAllHeadingsHaveUniqueIds
import de.braretix.wikiservice.prosemirror.convertJSONStringToPMNode
import de.braretix.wikiservice.util.TransactionUtils
import de.braretix.wikiservice.util.parentIdOf

import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext

import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The editing-token duration comes from a property and falls back to 28800 when it is unset; it is
 * only used together with the injected clock in isEditTokenExpired.
 */
@Service
class ArticleService(
    private val permissionService: PermissionService,
    private val articleRepository: ArticleRepository,
    private val articleHeadingRepository: ArticleHeadingRepository,
    private val headingMigrationRepository: ArticleHeadingMigrationRepository,
    private val articleVersionRepository: ArticleVersionRepository,
    private val transactionUtils: TransactionUtils,
    internal val applicationEventPublisher: ApplicationEventPublisher,
    private val driveService: DriveService,
    private val ancestorService: AncestorService,
    private val archiveService: ArchiveService,
    private val clock: Clock,
    @Value("\${service.maxArticleEditingTokenDurationSec:28800}")
    private val maxEditingTokenDuration: Long,
    @PersistenceContext
    private val entityManager: EntityManager
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(ArticleService::class.java)
        /**
         * Lives in the companion object, so every ArticleService instance in the process shares
         * it; once it becomes true nothing sets it back to false.
         */
        private var articlesHeadersMigrationFinished = false
    }

    /**
     * Writes the article row, then its first version, then headings (only when published) and
     * media, then the permission entry and ancestor edit status. A blank title throws before
     * anything is saved.
     */
    @Transactional
    fun create(
        parentId: ParentId,
        wiki: WikiId,
        title: String,
        content: String,
        textContent: String,
        creator: ProfileId,
        position: Int,
        draft: Boolean
    ): Article {
        if (title.isBlank()) {
            throw EmptyArticleTitleException()
        }

        // Runs before any save, so content with duplicate heading ids fails the call without
        // writing an article or version.
        verifyAllHeadingsHaveUniqueIds(content)

        val articleVersionId = ArticleVersionId()

        val article =
            DbArticle.toArticle(
                articleRepository.save(
                    DbArticle(
                        id = UUID.randomUUID(),
                        wikiId = wiki.id,
                        parentId = parentId.id,
                        parentType = parentId.type(),
                        relativePosition = position
                    )
                )
            )
        val articleId = article.id

        // A draft starts at versionNumber 0 and a published article at 1; publish later derives
        // the next number from the latest published version only.
        val version =
            DbArticleVersion.toArticleVersion(
                articleVersionRepository.save(
                    DbArticleVersion(
                        id = articleVersionId.id,
                        versionNumber = if (draft) 0 else 1,
                        articleId = articleId.id,
                        title = StringUtils.normalizeSpace(title),
                        content = content,
                        textContent = textContent,
                        draft = draft,
                        modifiedBy = creator.id,
                        approvedAt = null,
                        approvedBy = null
                    )
                )
            )

        // A draft's headings are not stored; they are written once publish is called with that
        // content.
        if (!draft) {
            persistHeadings(content, articleId)
        }
        // With no previous versions, every drive media id found in the content counts as new and
        // is persisted.
        persistNewFiles(null, null, content, articleId, creator)

        // The event is only sent if the transaction commits; a rollback drops it.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ArticleCreatedEvent(articleId))
        }

        permissionService.addPermissionItemForNewArticle(articleId, wiki)

        updateAncestors(version.updatedAt, version.modifiedBy, article.parentId)

        return article
    }

    /**
     * Prefers the latest published version and falls back to the draft, throwing only when the
     * article has neither.
     */
    @Transactional
    fun getLatestPublishedOrDraftArticleVersion(articleId: ArticleId): ArticleVersion {
        return findLatestPublishedArticleVersion(articleId) ?: findDraftArticleVersion(articleId)
            ?: throw ArticleVersionNotFoundException()
    }

    @Transactional
    fun getLatestPublishedArticleVersion(articleId: ArticleId): ArticleVersion {
        return findLatestPublishedArticleVersion(articleId)
            ?: throw ArticleVersionNotFoundException()
    }

    /**
     * Reuses the batch query with a one-element set; a missing map entry means no published
     * version and yields null.
     */
    @Transactional
    fun findLatestPublishedArticleVersion(articleId: ArticleId): ArticleVersion? {
        return articleVersionRepository.findLatestPublishedArticleVersionsByArticleIds(setOf(articleId.id))[articleId.id]?.let {
            DbArticleVersion.toArticleVersion(it)
        }
    }

    @Transactional
    fun findDraftArticleVersion(articleId: ArticleId): ArticleVersion? {
        return articleVersionRepository.findDraftArticleVersionsByArticleIds(setOf(articleId.id))[articleId.id]?.let {
            DbArticleVersion.toArticleVersion(it)
        }
    }

    @Transactional
    fun getDraftArticleVersion(articleId: ArticleId): ArticleVersion {
        return findDraftArticleVersion(articleId)
            ?: throw ArticleVersionNotFoundException()
    }

    /**
     * Articles without a published version are absent from the result map rather than mapped to
     * null.
     */
    @Transactional
    fun findLatestPublishedArticleVersions(articleIds: Set<ArticleId>): Map<ArticleId, ArticleVersion> {
        return articleVersionRepository.findLatestPublishedArticleVersionsByArticleIds(articleIds.map { it.id }.toSet())
            .mapKeys { (k, _) -> ArticleId(k) }
            .mapValues { (_, v) -> DbArticleVersion.toArticleVersion(v) }
    }

    @Transactional
    fun findDraftArticleVersions(articleIds: Set<ArticleId>): Map<ArticleId, ArticleVersion> {
        return articleVersionRepository.findDraftArticleVersionsByArticleIds(articleIds.map { it.id }.toSet())
            .mapKeys { (k, _) -> ArticleId(k) }
            .mapValues { (_, v) -> DbArticleVersion.toArticleVersion(v) }
    }

    /**
     * Page numbers are zero-based as in PageRequest.of, and sorting by id keeps pages stable
     * between calls.
     */
    @Transactional(readOnly = true)
    fun readBySubscriber(subscriber: ProfileId, page: Int, limit: Int): List<ArticleWithTitleDto> {
        val paginationRequest = PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "id"))
        return articleRepository.findAllBySubscriber(subscriber.id, paginationRequest).get().toList()
    }

    /**
     * getReferenceById returns a lazy JPA proxy, so an unknown id only fails with
     * EntityNotFoundException when toArticle first reads the proxy.
     */
    @Transactional
    fun read(articleId: ArticleId): Article {
        return DbArticle.toArticle(articleRepository.getReferenceById(articleId.id))
    }

    @Transactional
    fun getArticleVersion(versionId: ArticleVersionId): ArticleVersion {
        return articleVersionRepository.findById(versionId.id)
            .map { DbArticleVersion.toArticleVersion(it) }
            .orElseThrow { ArticleVersionNotFoundException(versionId) }
    }

    /**
     * Issues one query per article; each article's published versions come newest first, and the
     * lists are concatenated in the set's iteration order.
     */
    @Transactional
    fun readPublishedVersions(articleIds: Set<ArticleId>): List<ArticleVersion> {
        return articleIds.flatMap { articleId ->
            articleVersionRepository.findByArticleIdAndDraftFalseOrderByCreatedAtDesc(articleId.id).map {
                // Detached entities are no longer managed, so later changes to them are not
                // written back when the transaction flushes.
                entityManager.detach(it)
                DbArticleVersion.toArticleVersion(it)
            }.toList()
        }
    }

    /**
     * Returns versions newest first by createdAt; drafts are only included when
     * includeUnpublishedVersions is true.
     */
    @Transactional
    fun readVersionPage(
        articleId: ArticleId,
        includeUnpublishedVersions: Boolean,
        page: Int,
        pageSize: Int
    ): Page<ArticleVersionListItem> {
        val paginationRequest = PageRequest.of(page, pageSize, Sort.by(Sort.Direction.DESC, "createdAt"))
        val articleVersions = if (includeUnpublishedVersions) {
            articleVersionRepository.findByArticleId(articleId.id, paginationRequest)
        } else {
            articleVersionRepository.findByArticleIdAndDraftFalse(articleId.id, paginationRequest)
        }
        return articleVersions.map { it.toArticleVersionListItem() }
    }

    /**
     * Every requested id becomes a key, with an empty list when the article has no stored
     * headings.
     */
    @Transactional
    fun readHeadings(articleIds: Set<ArticleId>): Map<ArticleId, List<ArticleHeading>> {
        return articleIds.associateWith { articleId ->
            articleHeadingRepository.findByArticleIdOrderBySortOrderAsc(articleId.id).map {
                entityManager.detach(it)
                DbArticleHeading.toArticleHeading(it)
            }
        }
    }

    /**
     * Ids with no matching article are simply missing from the returned map.
     */
    @Transactional
    fun readByIds(
        articleIds: Set<ArticleId>
    ): Map<ArticleId, Article> {
        return articleRepository.findByIds(articleIds.map { it.id }.toSet())
            .associateBy { ArticleId(it.id) }
            .mapValues { DbArticle.toArticle(it.value) }
    }

    /**
     * Creates an archive record and links it to the article; an unknown id throws
     * ArticleNotFoundException before any archive record is made.
     */
    @Transactional
    fun archive(articleId: ArticleId, archivedBy: ProfileId): Article {
        return articleRepository.findById(articleId.id)
            .orElseThrow { ArticleNotFoundException(articleId) }
            .apply {
                archiveId = archiveService.create(articleId, archivedBy).id
            }
            .saveAndSetEditTimes()
    }

    /**
     * Removes the archive record and clears the link, then saves through saveAndSetEditTimes.
     */
    @Transactional
    fun unarchive(articleId: ArticleId): Article {
        return articleRepository.findById(articleId.id)
            .orElseThrow { ArticleNotFoundException(articleId) }
            .apply {
                if (archiveId == null) {
                    // This return exits unarchive itself, because apply is inline. An article that
                    // is not archived is returned as is, with no save, event or ancestor update.
                    return DbArticle.toArticle(this)
                }
                // archiveId is a mutable property, so it cannot be smart-cast after the null check
                // and checkNotNull is needed.
                archiveService.remove(ArchiveId(checkNotNull(archiveId)))
                archiveId = null
            }
            .saveAndSetEditTimes()
    }

    /**
     * Shared by archive and unarchive. saveAndFlush writes the change immediately, then the
     * parent's edit times are updated and an update event is queued for after commit.
     */
    private fun DbArticle.saveAndSetEditTimes(): Article {
        val updatedArticle = articleRepository.saveAndFlush(this).let { DbArticle.toArticle(it) }
        ancestorService.updateEditTimes(setOf(updatedArticle.parentId))
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ArticleUpdatedEvent(updatedArticle.id))
        }
        return updatedArticle
    }

    /**
     * Every requested parent id appears in the result, with an empty list when it has no articles.
     */
    fun readByParentIds(parentIds: Set<ParentId>): Map<ParentId, List<Article>> {
        val map = articleRepository.findByParentIds(parentIds.map { it.id }.toSet()).mapValues {
            it.value.map { a -> DbArticle.toArticle(a) }
        }
        return parentIds.associateWith { map.getOrDefault(it, listOf()) }
    }

    fun streamAllIds(): Stream<UUID> {
        return articleRepository.streamAllIds()
    }

    /**
     * Wikis missing from the repository result count as 0; the Long counts are narrowed to Int.
     */
    fun countByWikiIds(wikiIds: Set<WikiId>): Map<WikiId, Int> {
        val map = articleRepository.countByWikiIds(wikiIds.map { it.id }.toSet())
        return wikiIds.associateWith { map.getOrDefault(it.id, 0L).toInt() }
    }

    fun countArchivedByWikiIds(wikiIds: Set<WikiId>): Map<WikiId, Int> {
        val map = articleRepository.countArchivedByWikiIds(wikiIds.map { it.id }.toSet())
        return wikiIds.associateWith { map.getOrDefault(it.id, 0L).toInt() }
    }

    /**
     * Returns one total across all given parents, not a count per parent.
     */
    fun countByParentIds(parentIds: Set<ParentId>): Long {
        return articleRepository.countByParentIds(parentIds.map { it.id }.toSet())
    }

    fun countArchivedByParentIds(parentIds: Set<ParentId>): Long {
        return articleRepository.countArchivedByParentIds(parentIds.map { it.id }.toSet())
    }

    /**
     * Validates, skips when nothing changed, saves a new published version, removes the draft,
     * persists new media and headings, queues events and updates ancestors.
     */
    @Transactional
    fun publish(
        articleId: ArticleId,
        title: String,
        content: String,
        textContent: String,
        updater: ProfileId,
        sendNotification: Boolean,
        approvedBy: ProfileId? = null
    ): ArticleUpdateResult {
        checkTitleAndContent(title, content, textContent)
        val normalizedTitle = StringUtils.normalizeSpace(title)

        val latestPublishedVersion = findLatestPublishedArticleVersion(articleId)
        // The comparison uses the normalized title, so a change such as "A B" to "A  B" with
        // identical content is reported as NoDifferencesFromPublishedVersion.
        if (!latestPublishedVersion.differsFrom(normalizedTitle, content)) {
            return ArticleUpdateResult.NoDifferencesFromPublishedVersion
        }

        val currentDraftVersion = findDraftArticleVersion(articleId)

        val newArticleVersionId = ArticleVersionId()
        // Example: a latest published version 3 gives 4; with none published the first number is
        // 1. Draft rows with 0 are never consulted.
        val newVersionNumber = if (latestPublishedVersion == null) 1 else latestPublishedVersion.versionNumber + 1
        val newArticleVersion = articleVersionRepository.save(
            DbArticleVersion(
                id = newArticleVersionId.id,
                versionNumber = newVersionNumber,
                articleId = articleId.id,
                title = normalizedTitle,
                content = content,
                textContent = textContent,
                draft = false,
                modifiedBy = updater.id,
                approvedAt = if (approvedBy != null) Instant.now() else null,
                approvedBy = approvedBy?.id
            )
        )
        // The draft is removed after the new published row is saved, so publishing consumes any
        // pending draft.
        if (currentDraftVersion != null) {
            articleVersionRepository.deleteById(currentDraftVersion.id.id)
        }

        // Media already referenced by either the old published or old draft content are excluded,
        // so only ids new to this save are persisted.
        persistNewFiles(latestPublishedVersion, currentDraftVersion, content, articleId, updater)
        // Headings are rebuilt only when the content changed; a title-only publish keeps the
        // stored headings.
        if (latestPublishedVersion == null || latestPublishedVersion.content != content) {
            persistHeadings(content, articleId)
        }

        // The published event carries the previous published version id, which is null on the
        // first publish.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ArticleUpdatedEvent(articleId))
            applicationEventPublisher.publishEvent(
                ArticleVersionPublishedEvent(
                    newArticleVersionId,
                    latestPublishedVersion?.id,
                    articleId,
                    normalizedTitle,
                    updater,
                    sendNotification
                )
            )
        }

        val parentId = DbArticle.toArticle(articleRepository.getReferenceById(articleId.id)).parentId
        // checkNotNull throws IllegalStateException if the saved version comes back without
        // updatedAt.
        updateAncestors(checkNotNull(newArticleVersion.updatedAt), ProfileId(newArticleVersion.modifiedBy), parentId)

        return ArticleUpdateResult.Updated
    }

    /**
     * Stores the draft as a new versionNumber 0 row and deletes the old draft. Unlike publish, it
     * writes no headings and does not update ancestors.
     */
    @Transactional
    fun saveDraft(
        articleId: ArticleId,
        title: String,
        content: String,
        textContent: String,
        updater: ProfileId
    ): ArticleUpdateResult {
        checkTitleAndContent(title, content, textContent)
        val normalizedTitle = StringUtils.normalizeSpace(title)

        val latestPublishedVersion = findLatestPublishedArticleVersion(articleId)
        // When the draft would match the published version, nothing is saved and any existing
        // draft stays untouched.
        if (!latestPublishedVersion.differsFrom(normalizedTitle, content)) {
            return ArticleUpdateResult.NoDifferencesFromPublishedVersion
        }

        val currentDraftVersion = findDraftArticleVersion(articleId)
        // A second save of identical draft content is skipped instead of creating a new row.
        if (!currentDraftVersion.differsFrom(normalizedTitle, content)) {
            return ArticleUpdateResult.NoDifferencesFromCurrentDraft
        }

        val newArticleVersionId = ArticleVersionId()

        articleVersionRepository.save(
            DbArticleVersion(
                id = newArticleVersionId.id,
                versionNumber = 0,
                articleId = articleId.id,
                title = normalizedTitle,
                content = content,
                textContent = textContent,
                draft = true,
                modifiedBy = updater.id,
                approvedAt = null,
                approvedBy = null
            )
        )
        if (currentDraftVersion != null) {
            articleVersionRepository.deleteById(currentDraftVersion.id.id)
        }
        persistNewFiles(latestPublishedVersion, currentDraftVersion, content, articleId, updater)

        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ArticleUpdatedEvent(articleId))
        }

        return ArticleUpdateResult.Updated
    }

    /**
     * A missing version counts as different, so the first publish or first draft always proceeds.
     */
    private fun ArticleVersion?.differsFrom(normalizedTitle: String, content: String): Boolean {
        if (this == null) {
            return true
        }
        return this.title != normalizedTitle || this.content != content
    }

    private fun updateAncestors(
        updatedAt: Instant,
        modifiedBy: ProfileId,
        parentId: ParentId
    ) {
        ancestorService.updateEditedStatusForAncestors(parentId, updatedAt, modifiedBy)
    }

    /**
     * Replaces all headings of the article: the old rows are deleted first, then every heading
     * extracted from the content is saved with its id, text and sort order.
     */
    private fun persistHeadings(content: String, articleId: ArticleId) {
        articleHeadingRepository.deleteAllByArticleId(articleId.id)
        articleHeadingRepository.saveAll(
            getHeadings(content).map { DbArticleHeading(it.id, articleId.id, it.text, it.sortOrder) }
        )
    }

    private fun persistNewFiles(
        latestPublishedVersion: ArticleVersion?,
        currentDraftVersion: ArticleVersion?,
        newContent: String,
        articleId: ArticleId,
        updater: ProfileId
    ) {
        val oldContent = listOfNotNull(
            latestPublishedVersion?.content,
            currentDraftVersion?.content
        )
        val oldDriveMediaIds = oldContent.flatMap { driveMediaIdsFromPMContent(it) }.toSet()
        val newDriveMediaIds = driveMediaIdsFromPMContent(newContent)
        // Example: old ids {a, b} and new ids {b, c} give {c}; nothing is sent when the difference
        // is empty.
        val driveMediaIdsToSave = newDriveMediaIds - oldDriveMediaIds
        if (driveMediaIdsToSave.isNotEmpty()) {
            driveService.persistFiles(
                driveMediaIdsToSave,
                articleId.toString(),
                updater
            )
        }
    }

    /**
     * A null title skips the blank check. content and textContent must be both null or both set;
     * otherwise require throws IllegalArgumentException.
     */
    private fun checkTitleAndContent(title: String?, content: String?, textContent: String?) {
        if (title != null) {
            if (title.isBlank()) {
                throw EmptyArticleTitleException()
            }
        }
        val contentIsValidForUpdate = (content == null && textContent == null) ||
            (content != null && textContent != null)
        require(contentIsValidForUpdate) {
            "You cannot save content without textContent or vice versa"
        }

        if (content != null) {
            verifyAllHeadingsHaveUniqueIds(content)
        }
    }

    /**
     * Deletes the article with the given deletion id, removes its permissions and marks its
     * ancestors as edited by deletedBy. Only an update event is queued, after commit.
     */
    @Transactional
    fun delete(articleId: ArticleId, deletionId: DeletionId, deletedBy: ProfileId) {
        // The parent is read before deletion because it is still needed for the ancestor update
        // afterwards.
        val deletedArticleParentId = articleRepository.getReferenceById(articleId.id).let {
            parentIdOf(it.parentId, it.parentType)
        }
        // removeDeletedArticles later looks articles up by these same deletion ids.
        articleRepository.deleteById(articleId.id, deletionId.id)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ArticleUpdatedEvent(articleId))
        }
        permissionService.removePermissionsForDeletedArticle(articleId)
        ancestorService.updateEditedStatusForAncestors(deletedArticleParentId, Instant.now(), deletedBy)
    }

    /**
     * Deletes all articles under the given parents in one repository call, then removes each
     * article's permissions. The update events are queued after commit; ancestors are not updated
     * here.
     */
    @Transactional
    fun deleteByParentIds(parentIds: Set<ParentId>, deletionId: DeletionId) {
        val deletedArticles = articleRepository.deleteAllByParentIds(parentIds.map { it.id }.toSet(), deletionId.id)
        deletedArticles.forEach {
            permissionService.removePermissionsForDeletedArticle(ArticleId(it))
        }
        transactionUtils.afterCommit {
            deletedArticles.forEach {
                applicationEventPublisher.publishEvent(ArticleUpdatedEvent(ArticleId(it)))
            }
        }
    }

    /**
     * Same flow as deleteByParentIds, but the repository returns article objects, so ids are read
     * through it.id.
     */
    @Transactional
    fun deleteWikiArticles(wikiId: WikiId, deletionId: DeletionId) {
        val deletedArticles = articleRepository.deleteAllByWikiId(wikiId.id, deletionId.id)
        deletedArticles.forEach {
            permissionService.removePermissionsForDeletedArticle(ArticleId(it.id))
        }
        transactionUtils.afterCommit {
            deletedArticles.forEach {
                applicationEventPublisher.publishEvent(ArticleUpdatedEvent(ArticleId(it.id)))
            }
        }
    }

    /**
     * Grants or renews the editing token: allowed when the current token has expired or is already
     * held by updater. Example: if A holds a live token, a call by B returns false and saves
     * nothing, while a call by A refreshes the start time.
     */
    @Transactional
    fun updateEditingToken(articleId: ArticleId, updater: ProfileId): Boolean {
        val article = DbArticle.toArticle(articleRepository.getReferenceById(articleId.id))
        val tokenExpired = article.isEditTokenExpired(clock, maxEditingTokenDuration)
        val canUpdateToken = tokenExpired || article.editingStartedBy == updater
        if (!canUpdateToken) {
            return false
        }
        // Taking the time from clock.millis() keeps it at millisecond precision and lets tests
        // control it through the injected clock.
        val now = Instant.ofEpochMilli(clock.millis())
        article.editingStartedAt = now
        article.editingStartedBy = updater
        // The domain copy was changed, so it is mapped back to a DbArticle and saved explicitly.
        articleRepository.save(DbArticle.toDbArticle(article))
        return true
    }

    /**
     * Clears the token under the same rule as updateEditingToken. Another user can only clear it
     * after it has expired.
     */
    @Transactional
    fun deleteEditingToken(articleId: ArticleId, updater: ProfileId): Boolean {
        val article = DbArticle.toArticle(articleRepository.getReferenceById(articleId.id))
        val tokenExpired = article.isEditTokenExpired(clock, maxEditingTokenDuration)
        val canDeleteToken = tokenExpired || article.editingStartedBy == updater
        if (!canDeleteToken) {
            return false
        }

        article.editingStartedAt = null
        article.editingStartedBy = null
        articleRepository.save(DbArticle.toDbArticle(article))
        return true
    }

    /**
     * Removes the articles marked with the given deletion ids and all their versions. A deleted
     * event carrying the removed version ids is queued per article.
     */
    @Transactional
    fun removeDeletedArticles(deletionIds: Set<DeletionId>) {
        val articlesToDelete = articleRepository.findAllByDeletionIds(deletionIds.map { it.id }.toSet())
            .map { it.id }
            .toSet()
        // Version ids are collected before the versions are deleted, because the events sent after
        // commit still need them.
        val articleVersionIdsByArticleIds = articleVersionRepository.findArticleVersionIdsByArticleIds(articlesToDelete)
        articleVersionRepository.deleteAllByArticleIds(articlesToDelete)
        articleRepository.deleteAllByDeletionIds(deletionIds.map { it.id }.toSet())
        transactionUtils.afterCommit {
            articlesToDelete.forEach {
                val articleId = ArticleId(it)
                applicationEventPublisher.publishEvent(
                    ArticleDeletedEvent(articleId, articleVersionIdsByArticleIds[articleId] ?: emptyList())
                )
            }
        }
    }

    /**
     * Processes pending heading migrations in batches of 100 inside one transaction, repeating
     * until no pending entries remain.
     */
    @Transactional
    fun migrateArticlesHeaders() {
        do {
            // Always page 0: every processed entry leaves PENDING (MIGRATED or FAILED), so the
            // next query returns the following unprocessed batch.
            val paginationRequest = PageRequest.of(0, 100, Sort.by(Sort.Direction.ASC, "articleId"))
            val articlesToMigrateBatch = headingMigrationRepository.findByStatusIsPending(paginationRequest)
            val versions = articleVersionRepository.findLatestPublishedArticleVersionsByArticleIds(
                articlesToMigrateBatch.map { it.articleId }.toSet()
            ).mapValues { DbArticleVersion.toArticleVersion(it.value) }
            articlesToMigrateBatch.forEach { toMigrate ->
                val version = versions[toMigrate.articleId]
                // An article with no published version is marked FAILED, so it is not fetched
                // again and the loop can still finish.
                if (version == null) {
                    LOG.warn("Could not find article version for article '${toMigrate.articleId}'")
                    toMigrate.status = MigrationStatus.FAILED
                    headingMigrationRepository.save(toMigrate)
                    return@forEach
                }
                headingMigrationRepository.save(migrateArticleHeaders(toMigrate, version))
            }
            // Flushing lets the pending count in articlesHeadersFullyMigrated see this batch's
            // status changes.
            articleHeadingRepository.flush()
            headingMigrationRepository.flush()
            articleVersionRepository.flush()
        } while (!articlesHeadersFullyMigrated())
    }

    // Once no pending migrations are left, the result is kept for the lifetime of the process.
    fun articlesHeadersFullyMigrated(): Boolean {
        if (!articlesHeadersMigrationFinished) {
            articlesHeadersMigrationFinished =
                headingMigrationRepository.countByStatus(MigrationStatus.PENDING) == 0
        }
        return articlesHeadersMigrationFinished
    }

    /**
     * It is called on this from migrateArticlesHeaders and runs within that transaction. It
     * returns the status object for the caller to save.
     */
    @Transactional
    internal fun migrateArticleHeaders(
        toMigrate: DbArticleHeadingMigrationStatus,
        articleVersion: ArticleVersion
    ): DbArticleHeadingMigrationStatus {
        val migratedContent: String
        val headings: List<DbArticleHeading>
        try {
            migratedContent = addIdsToHeadings(articleVersion.content)
            headings = getHeadings(migratedContent).map {
                DbArticleHeading(it.id, articleVersion.articleId.id, it.text, it.sortOrder)
            }
        } catch (e: Exception) {
            LOG.warn("Failed to migrate headings of article version '${articleVersion.id}'", e)
            toMigrate.status = MigrationStatus.FAILED
            return toMigrate
        }
        // Written only after both conversion steps succeeded, so a failure never leaves
        // half-migrated content.
        articleVersionRepository.updateContentAfterMigration(articleVersion.id.id, migratedContent)
        articleHeadingRepository.saveAll(headings)
        toMigrate.status = MigrationStatus.MIGRATED
        return toMigrate
    }

    /**
     * Articles without latest ProseMirror content are absent from the map; if one id occurs twice,
     * associate keeps the last entry.
     */
    @Transactional
    fun exportArticles(articleIds: List<ArticleId>, baseURL: String): Map<ArticleId, String> {
        // Each article's latest published ProseMirror JSON is converted to DOM; the nodes build
        // their links from the export's URL prefix, so baseURL is not read here.
        return articleVersionRepository.findLatestProsemirrorContent(
            articleIds.map { it.id }
        ).associate { (id, export) -> ArticleId(id) to export.convertJSONStringToPMNode().toDom() }
    }

    /**
     * Ids are unwrapped to UUIDs in list order, and the repository's pairs are returned unchanged.
     */
    @Transactional
    fun findWikiIdsForArticles(articleIds: List<ArticleId>): List<Pair<UUID, UUID>> {
        return articleRepository.findWikiIdForArticles(articleIds.map { it.id })
    }
}
