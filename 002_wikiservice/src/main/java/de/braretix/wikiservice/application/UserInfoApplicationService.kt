/*
 * Answers manager and writer questions for wikis by delegating to AuthorizationService, in a list
 * form that returns a map and a single-wiki form that returns a boolean. An empty list returns an
 * empty map without calling the authorization service, and duplicate ids collapse through toSet.
 * getUserInfo combines both checks with the article version history permission for one wiki.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.UserInfoDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import org.springframework.stereotype.Service

@Service
class UserInfoApplicationService(private val authorizationService: AuthorizationService) {
    fun isManager(wikiIds: List<WikiId>, user: ProfileId) =
        if (wikiIds.isEmpty()) emptyMap() else authorizationService.mayManageWikis(wikiIds.toSet(), user)

    /**
     * A wiki the authorization service leaves out of the map counts as false.
     */
    fun isManager(wikiId: WikiId, user: ProfileId) =
        isManager(listOf(wikiId), user).getOrDefault(wikiId, false)

    fun isWriter(wikiIds: List<WikiId>, user: ProfileId) =
        if (wikiIds.isEmpty()) emptyMap() else authorizationService.mayWriteWikis(wikiIds.toSet(), user)

    fun isWriter(wikiId: WikiId, user: ProfileId) =
        isWriter(listOf(wikiId), user).getOrDefault(wikiId, false)

    /**
     * Comparing with true treats a missing map entry as false, the same as getOrDefault in the
     * single-wiki forms.
     */
    fun getUserInfo(wikiId: WikiId, authContext: AuthContext): UserInfoDto =
        UserInfoDto(
            isManager = isManager(listOf(wikiId), authContext.user)[wikiId] == true,
            isWriter = isWriter(listOf(wikiId), authContext.user)[wikiId] == true,
            mayReadArticleVersionHistory = authorizationService.mayReadArticleVersionHistory(
                userId = authContext.user,
                wikiId = wikiId,
                tenantId = authContext.tenantId,
            )
        )
}
