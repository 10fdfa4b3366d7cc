package de.braretix.wikiservice.application

import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.LinkMigrationRepository
import org.slf4j.LoggerFactory
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Rewrites absolute links to this wiki's old address into relative ones, in every stored version
 * of every article.
 */
@Service
class LinkMigrationApplicationService(
    private val linkMigrationRepository: LinkMigrationRepository,
    private val articleVersionRepository: ArticleVersionRepository,
) {

    /**
     * A link whose href starts with [oldBase] followed by a path keeps only the path, e.g. with
     * oldBase "https://old.example.com" the href "https://old.example.com/just/wiki/articles/x"
     * becomes "/just/wiki/articles/x". Other links are left as they are.
     */
    @Transactional
    fun relativizeLinks(oldBase: String) {
        val absoluteHref = Regex("(\"href\"\\s*:\\s*\")" + Regex.escape(oldBase.removeSuffix("/")) + "(?=/)")
        var page = PageRequest.of(0, PAGE_SIZE, Sort.by("id"))
        var articleIds = linkMigrationRepository.findAllArticleIds(page)
        var changedVersions = 0
        while (!articleIds.isEmpty) {
            articleIds.content.forEach { articleId ->
                articleVersionRepository.findByArticleIdOrderByCreatedAtDesc(articleId).use { versions ->
                    versions.forEach {
                        val relativized = it.content.replace(absoluteHref, "$1")
                        if (relativized != it.content) {
                            articleVersionRepository.updateContentAfterMigration(it.id, relativized)
                            changedVersions++
                        }
                    }
                }
            }
            page = page.next()
            articleIds = linkMigrationRepository.findAllArticleIds(page)
        }
        LOG.info("Relativized links to $oldBase in $changedVersions article versions")
    }

    companion object {
        private const val PAGE_SIZE = 100
        private val LOG = LoggerFactory.getLogger(LinkMigrationApplicationService::class.java)
    }
}
