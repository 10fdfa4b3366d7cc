/*
 * Builds one GraphQL scalar type per identifier kind, pairing a schema name with a function that
 * turns a String into that identifier and handing that function to IdCoercing.
 */
package de.braretix.wikiservice.graphql

import de.braretix.wikiservice.graphql.util.IdCoercing
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.itemIdOf
import de.braretix.wikiservice.util.parentIdOf
import graphql.schema.GraphQLScalarType

object GraphQLScalar {

    val WIKI_ID = scalar("WikiId") { WikiId(it) }
    val ARTICLE_ID = scalar("ArticleId") { ArticleId(it) }
    val ARTICLE_VERSION_ID = scalar("ArticleVersionId") { ArticleVersionId(it) }
    val CHAPTER_ID = scalar("ChapterId") { ChapterId(it) }
    val PERMISSION_ID = scalar("PermissionId") { PermissionId(it) }
    val TENANT_ID = scalar("TenantId") { TenantId(it) }
    val GRANTEE_ID = scalar("GranteeId") { GranteeId(it) }
    val PROFILE_ID = scalar("ProfileId") { ProfileId(it) }
    /**
     * Parent and item ids come from the String extension functions parentIdOf and itemIdOf rather
     * than from a constructor call.
     */
    val PARENT_ID = scalar("ParentId") { it.parentIdOf() }
    val ITEM_ID = scalar("ItemId") { it.itemIdOf() }

    private fun <I> scalar(name: String, converter: (String) -> I): GraphQLScalarType =
        GraphQLScalarType.newScalar()
            .name(name)
            .description("Transform $name Type to String")
            .coercing(IdCoercing(converter))
            .build()

}
