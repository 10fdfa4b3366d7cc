/*
 * Resolves profile references, such as a contact person or a last editor, by loading the
 * referenced ProfileDto through one shared profile data loader. Any source type that implements
 * WithContactPerson or WithUpdatedBy can use these fetchers. Different DTOs in one request can
 * therefore feed keys to the same loader.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.ProfileApplicationService
import de.braretix.wikiservice.business.model.ProfileDto
import de.braretix.wikiservice.business.model.WithContactPerson
import de.braretix.wikiservice.business.model.WithUpdatedBy
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.model.ProfileId
import graphql.schema.DataFetcher
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component
import java.util.concurrent.CompletableFuture

@Component
internal class ProfileInfoFetcher(
        @Autowired private val profileApplicationService: ProfileApplicationService
) {
    val getContactPerson = DataFetcher {
        val contactPersonDTO = it.source as WithContactPerson
        val context = it.context as AuthenticatedGraphQLContext

        val dataLoader =
            context.getDataLoader<ProfileId, ProfileDto>(DataLoaderName.PROFILE_LOADER)
        // A missing contact person yields an already completed null future, so the field resolves
        // to null without adding a key to the loader.
        contactPersonDTO.contactPerson?.let { dataLoader.load(it) } ?: CompletableFuture.completedFuture(null)
    }

    val getUpdatedBy = DataFetcher {
        val updatedBy = it.source as WithUpdatedBy
        val context = it.context as AuthenticatedGraphQLContext

        val dataLoader =
            context.getDataLoader<ProfileId, ProfileDto>(DataLoaderName.PROFILE_LOADER)
        // Unlike contactPerson, updatedBy is passed to the loader with no null handling.
        dataLoader.load(updatedBy.updatedBy)
    }

    @Bean
    fun profileDataLoaderFactory() =
            DataLoaderFactory<ProfileId, ProfileDto>(DataLoaderName.PROFILE_LOADER) { profileIds, authContext ->
                profileApplicationService.readByIds(profileIds.toSet(), authContext)
            }
}
