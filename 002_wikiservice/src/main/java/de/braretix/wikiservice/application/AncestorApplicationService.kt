package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.AncestorDto
import de.braretix.wikiservice.application.model.AncestorDto.Companion.toDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.model.ParentId
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class AncestorApplicationService @Autowired constructor(
    private val ancestorService: AncestorService
) {
    /**
     * Every wiki holding one of the parents must pass the read check before any ancestor is
     * loaded.
     */
    fun getAncestors(parentIds: Set<ParentId>, authContext: AuthContext): Map<ParentId, List<AncestorDto>> {
        // Several parents can sit in one wiki, so the wiki ids are collapsed into a set.
        val wikiIds = ancestorService.getAncestorWikiIds(parentIds).values.toSet()

        authContext.checkReadWikis(wikiIds)

        // the ancestors might contain parents the user hasn't
        // read access to this is fine - we will deliver some
        // titles, as the user might have read access to this
        // part of the hierarchy, but we are not exposing
        // the hierarchy into which such a parent might be placed
        return ancestorService.getAncestors(parentIds).mapValues { (_, ancestors) -> ancestors.map { it.toDto() } }
    }
}
