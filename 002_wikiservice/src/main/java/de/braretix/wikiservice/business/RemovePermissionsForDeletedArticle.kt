package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ArticleId

/**
 * Removes permissions for an article when the article is removed.
 */
internal class RemovePermissionsForDeletedArticle(
    private val articleId: ArticleId,
    private val service: PermissionService
) : () -> Unit {

    /**
     * All permissions for the article are removed with a single delete instruction.
     */
    override fun invoke() {
        val permissionInstructions = listOf(PermissionService.PermissionInstruction.DeleteItemInstruction(articleId))
        service.executePermissionInstructions(permissionInstructions)
    }

}
