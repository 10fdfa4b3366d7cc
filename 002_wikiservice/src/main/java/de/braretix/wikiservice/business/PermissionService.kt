/*
 * Keeps each wiki's grantee permissions in the database and mirrors them, together with wiki and
 * article items, to a permission system through Kafka producers. Methods that change data hand
 * their publishing to transactionUtils.afterCommit as lists of PermissionInstruction values.
 * executePermissionInstructions publishes each instruction in list order and then waits for all
 * returned offsets together. Role replacements map one item role per wiki and PermissionType,
 * built by permissionRole, to the roles of the grantees. republishPermissions rebuilds all wiki
 * items, article items and role replacements from the repositories.
 */
package de.braretix.wikiservice.business

import de.braretix.permission.client.kafka.MultiRoleAssignmentProducer
import de.braretix.permission.client.kafka.PermissionItemProducer
import de.braretix.permission.client.kafka.WaitForOffsetException
import de.braretix.permission.client.kafka.WaitForOffsets
import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.business.exceptions.MissingManagerPermissionException
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.Permission
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiPermissionModifiedEvent
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.PermissionRepository
import de.braretix.wikiservice.persistence.WikiRepository
import de.braretix.wikiservice.persistence.model.DbArticle.Companion.toArticle
import de.braretix.wikiservice.persistence.model.DbPermission
import de.braretix.wikiservice.persistence.model.DbPermission.Companion.toPermission
import de.braretix.wikiservice.persistence.model.DbWiki.Companion.toWiki
import de.braretix.wikiservice.util.checkAllMatched
import de.braretix.wikiservice.util.TransactionUtils

import java.util.Optional
import java.util.stream.Stream

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class PermissionService @Autowired constructor(
    private val profileService: ProfileService,
    private val wikiRepository: WikiRepository,
    private val articleRepository: ArticleRepository,
    private val userGroupService: UserGroupService,
    private val multiRoleAssignmentProducer: MultiRoleAssignmentProducer,
    private val permissionItemProducer: PermissionItemProducer,
    private val permissionRepository: PermissionRepository,
    private val transactionUtils: TransactionUtils,
    private val applicationEventPublisher: ApplicationEventPublisher
) {

    private val log: Logger = LoggerFactory.getLogger(PermissionService::class.java)

    /**
     * Each subclass stands for one message to publish. executePermissionInstructions uses a when
     * expression over this sealed type, so a new subclass needs a matching branch there.
     */
    internal sealed class PermissionInstruction {
        class AddWikiInstruction(val wikiId: WikiId, val tenantId: TenantId) : PermissionInstruction()
        class AddArticleInstruction(val articleId: ArticleId, val wikiId: WikiId) : PermissionInstruction()
        class DeleteItemInstruction(val itemId: AbstractId) : PermissionInstruction()
        class PublishReplacementsInstruction(val replacements: Map<Role, List<Role>>) : PermissionInstruction()
    }

    /**
     * Only publishes an article item whose parent is the wiki id; nothing is written to the
     * database.
     */
    @Transactional
    fun addPermissionItemForNewArticle(articleId: ArticleId, wikiId: WikiId) {
        transactionUtils.afterCommit {
            executePermissionInstructions(listOf(PermissionInstruction.AddArticleInstruction(articleId, wikiId)))
        }
    }

    @Transactional
    fun addPermissionItemForNewWiki(wikiId: WikiId, tenantId: TenantId) {
        transactionUtils.afterCommit {
            executePermissionInstructions(listOf(PermissionInstruction.AddWikiInstruction(wikiId, tenantId)))
        }
    }

    /**
     * The two instructions run in list order: every role of the wiki is first replaced by no
     * grantees, then the wiki item is published as deleted.
     */
    @Transactional
    fun removePermissionsForDeletedWiki(wikiId: WikiId) {
        transactionUtils.afterCommit {
            log.debug("Removing role replacements and item for deleted wiki $wikiId")
            // Covers every PermissionType, not just the types that had grantees, so no role of the
            // deleted wiki keeps old grantees.
            val emptyReplacements = PermissionType.values()
                .map { permissionRole(wikiId, it) to emptyList<Role>() }.toMap()
            val permissionInstructions = listOf(
                PermissionInstruction.PublishReplacementsInstruction(emptyReplacements),
                PermissionInstruction.DeleteItemInstruction(wikiId)
            )
            executePermissionInstructions(permissionInstructions)
        }
    }

    @Transactional
    fun removePermissionsForDeletedArticle(articleId: ArticleId) {
        transactionUtils.afterCommit {
            executePermissionInstructions(listOf(PermissionInstruction.DeleteItemInstruction(articleId)))
        }
    }

    /**
     * Deletes every permission row of the grantee and returns early when there are none. After
     * commit it rebuilds all permissions instead of patching single wikis, then fires one
     * WikiPermissionModifiedEvent per affected wiki.
     */
    @Transactional
    fun deletePermissionsForGrantee(granteeId: GranteeId) {
        val permissionsToRemove = permissionRepository.findAllByGranteeId(granteeId.granteeId)
        if (permissionsToRemove.isEmpty()) {
            return
        }
        // Rows without an id are skipped by mapNotNull.
        val permissionsIds = permissionsToRemove.mapNotNull { it.id }.toSet()
        // Collected before the delete, because the rows are gone afterwards; the set means a wiki
        // holding several of the grantee's rows gets one event.
        val wikiIds = permissionsToRemove.map { WikiId(it.wikiId) }.toSet()
        permissionRepository.deleteAllById(permissionsIds)
        transactionUtils.afterCommit {
            republishPermissions()
            wikiIds.forEach {
                applicationEventPublisher.publishEvent(WikiPermissionModifiedEvent(it))
            }
        }
    }

    /**
     * Saves one row per type and grantee pair. For example, {MANAGER: [a, b], another type: [a]}
     * gives three rows, and a grantee listed twice under one type gives two rows.
     */
    private fun createPermissions(
        wikiId: WikiId,
        permissions: Map<PermissionType, List<GranteeId>>
    ): List<DbPermission> {
        val newPermissions = permissions.flatMap { (permissionType, granteeIds) ->
            granteeIds.map {
                DbPermission(wikiId, permissionType, it.toRole())
            }
        }
        return permissionRepository.saveAll(newPermissions)
    }

    private fun validatePermissions(
        wikiId: WikiId,
        permissions: Map<PermissionType, List<GranteeId>>
    ) {
        when {
            // A map without a MANAGER key and one mapping MANAGER to an empty list are both
            // rejected, e.g. {MANAGER: []} throws.
            !permissions.containsKey(PermissionType.MANAGER) || permissions[PermissionType.MANAGER].isNullOrEmpty() -> {
                throw MissingManagerPermissionException(wikiId)
            }
            else -> {
                // Checks grantees of all types, MANAGER included, and reports every unsupported
                // one in a single exception.
                val unsupportedGranteeIds = permissions.values.flatten().filterNot { it.isProfileOrUserGroup() }
                if (unsupportedGranteeIds.isNotEmpty()) {
                    throw IllegalArgumentException(
                        "Following granteeIds are not supported (required User Group or Profile):\n" +
                        "$unsupportedGranteeIds"
                    )
                }
            }
        }
    }

    /**
     * Replaces the wiki's whole permission set; validation throws before anything is deleted.
     */
    @Transactional
    fun setPermissions(wikiId: WikiId, permissions: Map<PermissionType, List<GranteeId>>): List<Permission> {
        log.debug("Validating new permissions for $wikiId")
        validatePermissions(wikiId, permissions)
        log.debug("Deleting previous permissions for wiki $wikiId")
        permissionRepository.deleteByWikiId(wikiId.id)
        // Flushing sends the delete to the database before the new rows are saved, so the two
        // reach it in that order within the transaction.
        permissionRepository.flush()
        log.debug("Creating new permissions for wiki $wikiId in database")
        val createdPermissions = createPermissions(wikiId, permissions)
        // The finally block fires the modified event even if building or publishing the
        // replacements throws.
        transactionUtils.afterCommit {
            try {
                log.debug("Publishing new role replacements for wiki $wikiId")
                // Built from the request map rather than the saved rows. For each type the grantee
                // list replaces the list of roles for that wiki.
                val roleReplacements = permissions
                    .map { (type, granteeIds) ->
                        permissionRole(wikiId, type) to granteeIds.map { it.toRole() }
                    }
                    .toMap()
                    .toMutableMap()
                // permission types without grantees get an empty replacement
                PermissionType.values()
                    .map { permissionRole(wikiId, it) }
                    .forEach { typeRole ->
                        roleReplacements.getOrPut(typeRole) { emptyList() }
                    }
                executePermissionInstructions(
                    listOf(
                        PermissionInstruction.PublishReplacementsInstruction(roleReplacements)
                    )
                )
            } finally {
                log.debug("Publishing permissions modified event for wiki $wikiId")
                applicationEventPublisher.publishEvent(WikiPermissionModifiedEvent(wikiId))
            }
        }
        // The result comes from the rows saved in this transaction, not from what was published.
        return createdPermissions.map { it.toPermission() }
    }

    /**
     * Not transactional itself. Items are republished before role replacements.
     */
    fun republishPermissions() {
        val wikis = wikiRepository.findAll().map { it.toWiki() }
        val articles = articleRepository.findAll().map { it.toArticle() }
        log.debug("Republishing permission items for wikis")
        republishWikiItems(wikis)
        republishArticleItems(articles)
        log.debug("Republishing role replacements")
        republishRoles()
    }

    private fun republishRoles() {
        // Only wiki and type pairs that have rows appear in the replacements here; unlike
        // setPermissions, no empty lists are added for types without grantees.
        multiRoleAssignmentProducer.republishForItemRoles("WIKI_WIKI", PermissionType.types) {
            // Reads only permissions of active wikis.
            val roleReplacements = permissionRepository.findAllForActiveWikis()
                .map { it.toPermission() }
                .groupBy { permissionRole(it.wikiId, it.type) }
                .mapValues { (_, permissions) ->
                    permissions.map { it.granteeId.toRole() }
                }
            multiRoleAssignmentProducer.publishRoleReplacements(roleReplacements)
        }
    }

    private fun republishWikiItems(wikis: List<Wiki>) {
        // Wiki items carry the tenant id as their second value.
        permissionItemProducer.republish("WIKI_WIKI") {
            wikis.forEach {
                permissionItemProducer.publishItem(
                    it.id.toString(),
                    Optional.of(it.tenantId.toString())
                )
            }
        }
    }

    private fun republishArticleItems(articles: List<Article>) {
        // Article items carry their wiki id as their second value, matching AddArticleInstruction.
        permissionItemProducer.republish("WIKI_ARTICLE") {
            articles.forEach {
                permissionItemProducer.publishItem(
                    it.id.toString(),
                    Optional.of(it.wikiId.toString())
                )
            }
        }
    }

    fun getPermissionsByWikiIds(wikiIds: Set<WikiId>): Map<WikiId, List<Permission>> {
        val wikiPermissions = permissionRepository.findAllByWikiIds(wikiIds.map { it.id }.toSet())
        return wikiPermissions
            .mapValues { (_, permissions) ->
                permissions.map { it.toPermission() }
            }
    }

    fun getPermissionsByWikiId(wikiId: WikiId): List<Permission> {
        // Wikis for which the repository returns no entry give an empty list.
        val wikiPermissions = permissionRepository.findAllByWikiIds(setOf(wikiId.id)).getOrDefault(wikiId, emptyList())
        return wikiPermissions.map { it.toPermission() }
    }

    /**
     * Any exception from a publish call stops the loop and propagates, so later instructions in
     * the list are not published.
     */
    internal fun executePermissionInstructions(instructions: List<PermissionInstruction>) {
        // Collects the result of each publish call, in instruction order, for the wait below.
        val offsetConsumer: Stream.Builder<Any?> = Stream.builder()
        instructions.forEach { instruction ->
            when (instruction) {
                is PermissionInstruction.AddWikiInstruction -> {
                    offsetConsumer.accept(
                        permissionItemProducer.publishItem(
                            instruction.wikiId.toString(),
                            Optional.of(instruction.tenantId.toString())
                        )
                    )
                }
                is PermissionInstruction.PublishReplacementsInstruction -> {
                    offsetConsumer.accept(multiRoleAssignmentProducer.publishRoleReplacements(instruction.replacements))
                }
                is PermissionInstruction.DeleteItemInstruction -> {
                    offsetConsumer.accept(permissionItemProducer.publishDeletedItem(instruction.itemId.toString()))
                }
                is PermissionInstruction.AddArticleInstruction -> {
                    offsetConsumer.accept(
                        permissionItemProducer.publishItem(
                            instruction.articleId.toString(),
                            Optional.of(instruction.wikiId.toString())
                        )
                    )
                }
            }.checkAllMatched
        }
        try {
            // Waits once, after every instruction has been published, instead of after each one.
            WaitForOffsets(offsetConsumer.build()).waitForOffsets()
        } catch (ex: WaitForOffsetException) {
            // A WaitForOffsetException is only logged, so callers such as setPermissions carry on
            // as if publishing had succeeded; other exceptions still propagate.
            log.error("error while waiting for response from permission service", ex)
        }
    }

    /**
     * Only deletes rows for the given wikis; nothing is published and no event is fired.
     */
    @Transactional
    fun removePermissionsForWikis(wikiIds: Set<WikiId>) {
        permissionRepository.deleteAllByWikiIds(wikiIds.map { it.id }.toSet())
    }

    companion object {
        /**
         * Writers and republishRoles both build roles here, so keys for the same wiki and type are
         * equal. Example: a wiki with type MANAGER gives the item role named MANAGER for that
         * wiki's id string.
         */
        fun permissionRole(wikiId: WikiId, permissionType: PermissionType): Role =
            Role.itemRole(permissionType.name, wikiId.toString())
    }
}
