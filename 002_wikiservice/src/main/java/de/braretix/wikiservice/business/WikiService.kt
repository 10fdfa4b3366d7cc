/*
 * Manages wikis within a tenant: creating, reading, listing, updating, deleting and purging them.
 * Writes validate title and description first and, if a cover image is given, persist it through
 * the drive service and reject any file whose MIME type is not an image. Only then is the row
 * saved and flushed, and a WikiModifiedEvent is queued to fire after the transaction commits.
 * Listing methods pick a tenant-wide query for tenant managers and a role-filtered query for
 * everyone else. Deletion passes one deletion id to articles, chapters and the wiki row, and
 * removeDeletedWikis later deletes rows by those deletion ids and drops their permissions.
 */
package de.braretix.wikiservice.business

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.exceptions.EmptyTitleOrDescriptionException
import de.braretix.wikiservice.business.exceptions.WikiCoverImageNotImageException
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.business.model.WikiMoveTarget
import de.braretix.wikiservice.business.model.WikiPreview
import de.braretix.wikiservice.drive.DriveService
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.GranteeId.Companion.toGranteeId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.persistence.WikiRepository
import de.braretix.wikiservice.persistence.model.DbDeletion
import de.braretix.wikiservice.persistence.model.DbWiki
import de.braretix.wikiservice.persistence.model.DbWiki.Companion.toWiki
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.util.getSort
import de.braretix.wikiservice.util.TransactionUtils
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.UUID
import java.util.stream.Stream

@Service
class WikiService(
    private val wikiRepository: WikiRepository,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val permissionService: PermissionService,
    private val subscriptionService: SubscriptionService,
    private val transactionUtils: TransactionUtils,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val authorizationService: AuthorizationService,
    private val translationService: TranslationService,
    private val driveService: DriveService,
) {

    @Transactional
    fun create(
        title: String,
        description: String,
        coverImageDocumentId: DriveDocumentId?,
        creator: ProfileId,
        tenantId: TenantId,
    ): Wiki {
        // isBlank treats "" and "   " alike, so both are rejected before any drive or database
        // call.
        if (title.isBlank() || description.isBlank()) {
            throw EmptyTitleOrDescriptionException()
        }
        // The id is generated before saving because persistFile needs it as its second argument,
        // so the cover file is tied to the wiki before the row exists.
        val newId = WikiId(UUID.randomUUID())
        if (coverImageDocumentId != null) {
            // "image/png" passes and "application/pdf" throws; the exception rolls back this
            // transaction before any row is written.
            driveService.persistFile(coverImageDocumentId.id.toString(), newId.toString(), creator).also { file ->
                if (!file.mimeType.startsWith("image/")) {
                    throw WikiCoverImageNotImageException()
                }
            }
        }
        // saveAndFlush issues the insert immediately, so constraint errors surface here rather
        // than at commit. The title is trimmed but the description is stored as given, the
        // modifier is null, and both approval flags start as false.
        val createdWiki = wikiRepository.saveAndFlush(
            DbWiki(
                newId.id,
                title.trim(),
                description,
                coverImageDocumentId?.id,
                tenantId.id,
                creator.id,
                null,
                approvalProcessEnabled = false,
                writersMayApprove = false,
            )
        ).toWiki()
        val createdId = createdWiki.id

        // maintain permissions
        permissionService.addPermissionItemForNewWiki(createdId, tenantId)
        // The creator always subscribes to the wiki.
        subscriptionService.setSubscription(createdId, creator, SubscriptionState.FAVORITE_WITH_NOTIFICATIONS)

        // Deferring the event to afterCommit means listeners only see a committed wiki, and a
        // rollback publishes nothing.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(WikiModifiedEvent(createdWiki.id))
        }

        return createdWiki
    }

    @Transactional
    fun read(wikiId: WikiId): Wiki {
        // getReferenceById returns a lazy JPA proxy, and toWiki reads its fields, so an unknown id
        // fails at that point; the transaction keeps the proxy loadable.
        return wikiRepository.getReferenceById(wikiId.id).toWiki()
    }

    /**
     * An empty set returns at once instead of querying with an empty id list.
     */
    fun readByIds(wikiIds: Set<WikiId>): Map<WikiId, Wiki> = if (wikiIds.isEmpty()) {
        emptyMap()
    } else {
        wikiRepository.findByIds(wikiIds.map { it.id }.toSet()).map { WikiId(it.key) to it.value.toWiki() }.toMap()
    }

    fun readAll(): List<Wiki> = wikiRepository.findAll().map { it.toWiki() }

    /**
     * A Spring Data stream must be consumed and closed by the caller while a transaction is open.
     */
    fun streamAllIds(): Stream<UUID> = wikiRepository.streamAllIds()

    /**
     * Roles become grantee ids before the query, and pages are zero-based and sorted by title, so
     * page 2 with limit 10 yields the 21st to 30th wikis.
     */
    fun readByRoles(roles: Set<Role>, page: Int, limit: Int, tenantId: TenantId): List<Wiki> =
        wikiRepository
            .findAllByPermissionRoles(
                roles.map { it.toGranteeId() }.map { it.granteeId }.toSet(), tenantId.id, PageRequest.of(
                    page,
                    limit,
                    Sort.by(Sort.Direction.ASC, "title")
                )
            )
            .get()
            .map { it.toWiki() }
            .toList()

    fun getPreviewPage(
        userId: ProfileId,
        page: Int,
        pageSize: Int,
        sortKey: DbWikiOverview.Companion.Sort,
        sortDirection: DbWikiOverview.Companion.Direction,
        tenantId: TenantId,
        translationLanguage: String?
    ): Page<WikiPreview> {
        // getValue throws if the returned map lacks this tenant. Tenant managers query by profile
        // and tenant only, while other users are also filtered by their roles.
        val isTenantManager = authorizationService.mayTenantManageWikis(setOf(tenantId), userId).getValue(tenantId)
        val pageRequest = PageRequest.of(page, pageSize, sortKey.getSort(sortDirection))
        val result = if (isTenantManager) {
            wikiRepository.findWikiPreviewsByProfileAndTenant(userId.id, tenantId.id, pageRequest)
        } else {
            val roles =
                authorizationService.getUserRoles(userId).map { it.toGranteeId().granteeId }.toSet()
            wikiRepository.findWikiPreviewsByRolesAndTenantAndProfile(roles, userId.id, tenantId.id, pageRequest)
        }
        // Only the page content is translated; the pageable and total count come from the
        // untranslated result, so paging metadata stays the same.
        return PageImpl(translationService.translate(result.toList(), translationLanguage, tenantId), result.pageable, result.totalElements)
    }

    fun getWikiMoveTargets(
        profileId: ProfileId,
        query: String,
        tenantId: TenantId,
    ): List<WikiMoveTarget>{
        val isTenantManager = authorizationService.mayTenantManageWikis(setOf(tenantId), profileId).getValue(tenantId)
        // Move targets are always the first 30 matches, sorted by title, with no caller-controlled
        // paging.
        val pageRequest = PageRequest.of(0, 30, Sort.by(Sort.Order.asc("title")))
        return if (isTenantManager) {
            wikiRepository.findWikiMoveTargetsByTenant(tenantId.id, query, pageRequest)
        } else {
            val roles =
                authorizationService.getUserRoles(profileId).map { it.toGranteeId().granteeId }.toSet()
            wikiRepository.findWikiMoveTargetsByRolesAndTenant(roles, query, tenantId.id, pageRequest)
        }
    }

    /**
     * Same as readByRoles, but also restricted to wikis the given profile subscribes to.
     */
    fun readByRolesAndSubscriber(roles: Set<Role>, subscriber: ProfileId, page: Int, limit: Int, tenantId: TenantId): List<Wiki> =
        wikiRepository.findAllByPermissionRolesAndSubscriber(
            roles.map { it.toGranteeId() }.map { it.granteeId }.toSet(),
            tenantId.id,
            subscriber.id,
            PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "title"))
        ).get().map { it.toWiki() }.toList()

    /**
     * Collecting into a set merges any wikis that are equal.
     */
    fun findWikisByTenant(tenantId: TenantId): Set<Wiki> =
        wikiRepository.findAllByTenantId(tenantId.id).map { it.toWiki() }.toSet()

    fun readByTenant(tenantId: TenantId, page: Int, limit: Int): List<Wiki> =
        wikiRepository.findAllByTenantId(
            tenantId.id, PageRequest.of(
                page,
                limit,
                Sort.by(Sort.Direction.ASC, "title")
            )
        ).map { it.toWiki() }.toList()

    fun readByTenantAndSubscriber(tenantId: TenantId, subscriber: ProfileId, page: Int, limit: Int): List<Wiki> =
        wikiRepository.findAllByTenantIdAndSubscriber(
            tenantId.id, subscriber.id, PageRequest.of(
                page,
                limit,
                Sort.by(Sort.Direction.ASC, "title")
            )
        ).map { it.toWiki() }.toList()

    @Transactional
    fun update(
        wikiId: WikiId,
        newTitle: String?,
        newDescription: String?,
        newCoverImageDocumentId: DriveDocumentId?,
        updater: ProfileId,
    ): Wiki {
        // A null value leaves the field unchanged, a blank value is rejected.
        if (isNotNullButEmpty(newTitle) ||
            isNotNullButEmpty(newDescription)
        ) {
            throw EmptyTitleOrDescriptionException()
        }
        val wiki = wikiRepository.getReferenceById(wikiId.id)

        // A file is persisted only when the cover id differs from the stored one, so resending the
        // current cover skips the drive call and the MIME check.
        if (newCoverImageDocumentId != null && newCoverImageDocumentId.id != wiki.coverImageDocumentId) {
            driveService.persistFile(newCoverImageDocumentId.id.toString(), wikiId.toString(), updater)
                .also { file ->
                if (!file.mimeType.startsWith("image/")) {
                    throw WikiCoverImageNotImageException()
                }
            }
        }

        if (newTitle != null) {
            wiki.title = newTitle.trim()
        }
        if (newDescription != null) {
            wiki.description = newDescription
        }
        // Unlike title and description, a null cover id differs from an existing one, so the cover
        // is cleared. For example, stored cover X with null passed sets it to null.
        if (newCoverImageDocumentId?.id != wiki.coverImageDocumentId) {
            wiki.coverImageDocumentId = newCoverImageDocumentId?.id
        }
        // The modifier is recorded even if no field actually changed.
        wiki.modifiedBy = updater.id
        // Inside also, it is the saved Wiki, whose id goes into the event published after commit.
        return wikiRepository.saveAndFlush(wiki).toWiki().also {
            transactionUtils.afterCommit {
                applicationEventPublisher.publishEvent(WikiModifiedEvent(it.id))
            }

        }
    }


    @Transactional
    fun updateApprovalProcessSettings(
        wikiId: WikiId,
        approvalProcessEnabled: Boolean,
        writersMayApprove: Boolean,
        updater: ProfileId,
    ): Wiki {
        // Both flags are stored exactly as given, with no check against each other or against
        // current values.
        val wiki = wikiRepository.getReferenceById(wikiId.id)
        wiki.approvalProcessEnabled = approvalProcessEnabled
        wiki.writersMayApprove = writersMayApprove
        wiki.modifiedBy = updater.id
        return wikiRepository.saveAndFlush(wiki).toWiki().also {
            transactionUtils.afterCommit {
                applicationEventPublisher.publishEvent(WikiModifiedEvent(it.id))
            }
        }
    }

    /**
     * Returns false for null, so null means leave the field unchanged, and true for " ", which
     * update rejects.
     */
    private fun isNotNullButEmpty(value: String?): Boolean {
        return value != null && value.trim().isBlank()
    }

    @Transactional
    fun delete(wikiId: WikiId, deletionId: DeletionId): Wiki {
        // Reading first means the returned Wiki reflects the state before deletion, and the lazy
        // fields are loaded while the row still exists.
        val fullWiki = read(wikiId)
        // Articles go first, then chapters, then permissions, and finally the wiki row. Each step
        // shares the same deletion id, so they can later be purged together.
        articleService.deleteWikiArticles(wikiId, deletionId)
        chapterService.deleteWikiChapters(wikiId, deletionId)
        permissionService.removePermissionsForDeletedWiki(wikiId)

        wikiRepository.deleteById(wikiId.id, deletionId.id)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(WikiModifiedEvent(wikiId))
        }
        return fullWiki
    }

    @Transactional
    fun removeDeletedWikis(deletions: Set<DbDeletion>) {
        // Only deletions of type WIKI_WIKI yield wikis whose permissions are removed, yet every
        // deletion's id is used for the row purge below.
        val wikisToRemovePermissionFrom = deletions.mapNotNull {
            if (it.itemType == IdType.WIKI_WIKI) {
                WikiId(it.itemId)
            } else {
                null
            }
        }.toSet()
        // checkNotNull throws IllegalStateException for a deletion without an id, before
        // permissions or rows are touched.
        val delIds = deletions.map { checkNotNull(it.id) }.toSet()
        permissionService.removePermissionsForWikis(wikisToRemovePermissionFrom)
        wikiRepository.deleteAllByDeletionIds(delIds)
    }

    /**
     * Same result as readByIds, but without the empty-set shortcut, so an empty set still reaches
     * the repository.
     */
    fun getWikisByIds(wikiIds: Set<WikiId>): Map<WikiId, Wiki> =
        wikiRepository.findByIds(wikiIds.map { it.id }.toSet()).mapValues { it.value.toWiki() }
            .mapKeys { WikiId(it.key) }
}
