package de.braretix.wikiservice.search

import de.braretix.permission.client.model.Role
import de.braretix.search.shared.DefaultSolrIndexDataLoader
import de.braretix.search.shared.LoaderContext
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.business.ArchiveService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.model.Archive
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.ArticleCreatedEvent
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.model.WikiPermissionModifiedEvent
import de.braretix.wikiservice.persistence.PermissionRepository
import de.braretix.wikiservice.util.mapToSet
import de.braretix.wikiservice.util.toAbstractId
import de.braretix.wikiservice.util.toParentSearchableId
import de.braretix.wikiservice.util.toSearchableId

import java.util.LinkedHashSet
import java.util.stream.Stream

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Profile
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Under the test or openapi profile this loader is not registered, so none of the event listeners
 * below queue any indexing there.
 */
@Profile("!test && !openapi")
@Service
class WikiSolrIndexDataLoader(
  @Value("\${just.version}") justVersion: String,
  private val solrIndexQueue: SolrIndexQueue,
  private val wikiService: WikiService,
  private val chapterService: ChapterService,
  private val articleService: ArticleService,
  private val archiveService: ArchiveService,
  private val permissionRepository: PermissionRepository,
) : DefaultSolrIndexDataLoader(JustApp.WIKI, justVersion, solrIndexQueue) {

  /**
   * Runs on a separate thread from the event publisher and queues only the changed wiki's id for a
   * full reindex; the document itself is built later in loadFullData.
   */
  @Async
  @EventListener
  fun handleWikiModified(evt: WikiModifiedEvent) {
    solrIndexQueue.queueFullIndex(
      listOf(evt.id.toSearchableId()),
      SearchType.WIKI_WIKI,
    )
  }

  /**
   * A new article is queued by its own id as a WIKI_ARTICLE, without reindexing its wiki or
   * chapter.
   */
  @Async
  @EventListener
  fun handleArticleCreated(evt: ArticleCreatedEvent) {
    solrIndexQueue.queueFullIndex(
      listOf(evt.id.toSearchableId()),
      SearchType.WIKI_ARTICLE,
    )
  }

  @Async
  @EventListener
  fun handleArticleUpdated(evt: ArticleUpdatedEvent) {
    solrIndexQueue.queueFullIndex(
      listOf(evt.id.toSearchableId()),
      SearchType.WIKI_ARTICLE,
    )
  }

  /**
   * Chapter changes reindex only that chapter's document.
   */
  @Async
  @EventListener
  fun handleChapterModified(evt: ChapterModifiedEvent) {
    solrIndexQueue.queueFullIndex(
      listOf(evt.id.toSearchableId()),
      SearchType.WIKI_CHAPTER,
    )
  }

  /**
   * The wiki is reindexed because its visible-for and writable-for role sets are built from its
   * permissions in loadFullData.
   */
  @Async
  @EventListener
  fun handleWikiPermissionModified(evt: WikiPermissionModifiedEvent) {
    solrIndexQueue.queueFullIndex(
      listOf(evt.id.toSearchableId()),
      SearchType.WIKI_WIKI,
    )
  }

  /**
   * Builds search documents for a mixed batch of wiki, chapter and article ids with one bulk read
   * per entity kind. The result keeps every requested id as a key, mapped to null when no entity
   * was loaded for it. An article with neither a published nor a draft version makes the whole
   * batch fail with ArticleVersionNotFoundException.
   */
  override fun loadFullData(
    ids: List<SearchableId>,
    context: LoaderContext,
  ): Map<SearchableId, JustSocialFullUpdateSolrDocument?> {
    // Each searchable id is converted back to its typed id, so the filters below sort the batch by
    // kind. Any other id kind is ignored and ends up mapped to null.
    val abstractIds = ids.map { it.toAbstractId() }
    val wikiIdsToIndex = abstractIds.filterIsInstance<WikiId>().toSet()
    val chapterIds = abstractIds.filterIsInstance<ChapterId>().toSet()
    val articleIds = abstractIds.filterIsInstance<ArticleId>().toSet()

    // If nothing in the batch is a wiki, chapter or article id, no service is queried.
    if (wikiIdsToIndex.isEmpty() && chapterIds.isEmpty() && articleIds.isEmpty()) {
      return mapOf()
    }

    val publishedArticleVersions = articleService.findLatestPublishedArticleVersions(articleIds)
    // Drafts are fetched only for articles lacking a published version. So a draft entry exists
    // only for those articles, which is what the draft flag in Article.toSolrDocument relies on.
    val draftArticleVersions = articleService.findDraftArticleVersions(articleIds - publishedArticleVersions.keys)

    val articlesToIndex = articleService.readByIds(articleIds)
    // Only articles that have an archiveId contribute, and the archives are then read in one call
    // and keyed by id.
    val archiveIds = articlesToIndex.values.mapNotNull { it.archiveId }
    val archives = archiveService.findByIds(archiveIds.toSet()).associateBy { it.id }

    // Articles without a published version are indexed with their draft
    val articles = articlesToIndex.mapValues { (_, v) ->
        val version = publishedArticleVersions[v.id] ?: draftArticleVersions[v.id] ?: throw ArticleVersionNotFoundException()
        // A null archiveId, or an archive that was not found, leaves archivedAt unset.
        val archive = v.archiveId?.let { archives[it] }
        v.toSolrDocument(version, draftArticleVersions[v.id], archive)
    }

    val chapters = chapterService.readByIds(chapterIds)

    // Wikis that own the requested articles are loaded as well, alongside the wikis requested
    // directly.
    val wikiIdsIncludingArticleWikis = wikiIdsToIndex + articlesToIndex.values.map { it.wikiId }
    val wikis = wikiService.readByIds(wikiIdsIncludingArticleWikis)
    // Every wiki gets the manager role of its own tenant, derived from the tenant's canonical id.
    val wikiTenantManagers = wikis.mapValues { (_, wiki) -> Role.manager(TenantId(wiki.tenantId.id).toCanonicalId()) }
    val wikiPermissions = permissionRepository.findAllByWikiIds(wikiIdsIncludingArticleWikis.mapToSet { it.id })

    // Visible-for is every grantee's role plus SUPERADMIN and the tenant manager. Because both
    // maps share the keys of wikis, the checkNotNull cannot fail here. A wiki with no permissions
    // is visible only to those two roles.
    val wikisVisibleFor = wikis.mapValues { (wikiId, _) ->
      wikiPermissions.getOrDefault(wikiId, listOf()).map { GranteeId(it.granteeId).toRole() }.toSet() +
        setOf(Role.SUPERADMIN, checkNotNull(wikiTenantManagers[wikiId]))
    }
    // Only WRITER and MANAGER grants count for writing, so any other permission type grants
    // visibility alone. Example: grants {A: WRITER, B: READER} give writable {A, SUPERADMIN,
    // manager} and visible {A, B, SUPERADMIN, manager}.
    val wikisWritableFor = wikis.mapValues { (wikiId, _) ->
      wikiPermissions.getOrDefault(wikiId, listOf())
        .filter { listOf(PermissionType.WRITER, PermissionType.MANAGER).contains(it.type) }
        .map { GranteeId(it.granteeId).toRole() }
        .toSet() +
        setOf(Role.SUPERADMIN, checkNotNull(wikiTenantManagers[wikiId]))
    }

    // Wikis loaded only because an article belongs to them get no document of their own; only the
    // requested wiki ids are turned into documents.
    val wikiDocuments = wikis.values
      .filter { wikiIdsToIndex.contains(it.id) }
      .map { it.toSolrDocument(checkNotNull(wikisVisibleFor[it.id]), checkNotNull(wikisWritableFor[it.id])) }

    val chapterDocuments = chapters.values.map { it.toSolrDocument() }

    // Documents are keyed by their searchable id so they can be matched back to the requested ids.
    val documents = (wikiDocuments + chapterDocuments + articles.values).associateBy { it.id }

    // Keeps the requested ids as keys; an id repeated in the input appears only once in the map.
    return ids.associateWith { documents[it] }
  }

  /**
   * Adds a read-only transaction around the inherited reindex and does nothing else. Spring
   * applies it only when the method is called through the bean proxy.
   */
  @Transactional(readOnly = true)
  public override fun handleReindexForTypes(types: Set<SearchType>, tenantId: TenantId?) {
    super.handleReindexForTypes(types, tenantId)
  }

  /**
   * Streams the ids of every entity of one kind for a full reindex. Any other search type fails
   * with an IllegalStateException from error().
   */
  override fun getAllSearchableIdForType(type: SearchType, tenantId: TenantId?): Stream<SearchableId> =
    when (type) {
      SearchType.WIKI_WIKI -> wikiService.streamAllIds().map { WikiId(it).toSearchableId() }
      SearchType.WIKI_CHAPTER -> chapterService.streamAllIds().map { ChapterId(it).toSearchableId() }
      SearchType.WIKI_ARTICLE -> articleService.streamAllIds().map { ArticleId(it).toSearchableId() }
      else -> error("Unsupported searchType $type for ${handlerTypes()}")
    }

  companion object {

    /**
     * The role sets are written as string ids into LinkedHashSets, which keep the iteration order
     * of the given sets.
     */
    private fun Wiki.toSolrDocument(
      visibleForRoles: Set<Role>,
      writableForRoles: Set<Role>,
    ) =
      JustSocialFullUpdateSolrDocument(
        id = id.toSearchableId(),
        title = title,
        app = JustApp.WIKI,
        searchType = SearchType.WIKI_WIKI,
        updatedAt = updatedAt,
        createdAt = createdAt,
        tenantId = TenantId(tenantId.id),
        visibleForRoleIds = visibleForRoles.mapTo(LinkedHashSet(), Role::asString),
        writableForRoleIds = writableForRoles.mapTo(LinkedHashSet(), Role::asString),
      )

    /**
     * The chapter's breadcrumb points at its wiki, and its hierarchical parent is the parent id
     * converted with toParentSearchableId.
     */
    private fun Chapter.toSolrDocument(): JustSocialFullUpdateSolrDocument {
      return JustSocialFullUpdateSolrDocument(
        id = id.toSearchableId(),
        title = title,
        app = JustApp.WIKI,
        searchType = SearchType.WIKI_CHAPTER,
        updatedAt = updatedAt,
        createdAt = createdAt,
        wikiId = wikiId.toSearchableId(),
        heirarchicalParentId = parentId.toParentSearchableId(),
        breadCrumbId = wikiId.toSearchableId(),
      )
    }

    /**
     * The title, content and updatedAt come from the chosen version, not from the article, so
     * updatedAt is the creation time of the indexed version.
     */
    private fun Article.toSolrDocument(
      version: ArticleVersion,
      draftVersion: ArticleVersion?,
      archive: Archive?,
    ): JustSocialFullUpdateSolrDocument {
      // This is true only when the indexed version is the draft. Example: an article with
      // published v3 has no draft entry, so the draft flag is false. An article with only draft d1
      // uses d1 as both version and draftVersion, so the ids match and the flag is true.
      val onlyVersionIsADraft = version.id == draftVersion?.id
      return JustSocialFullUpdateSolrDocument(
        id = id.toSearchableId(),
        title = version.title,
        app = JustApp.WIKI,
        searchType = SearchType.WIKI_ARTICLE,
        updatedAt = version.createdAt,
        createdAt = createdAt,
        breadCrumbId = wikiId.toSearchableId(),
        draft = onlyVersionIsADraft,
        content = version.textContent,
        wikiId = wikiId.toSearchableId(),
        heirarchicalParentId = parentId.toParentSearchableId(),
        archivedAt = archive?.archivedAt,
      )
    }
  }

}
