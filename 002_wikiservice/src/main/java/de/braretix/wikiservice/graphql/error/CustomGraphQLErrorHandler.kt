/*
 * Rewrites GraphQL errors before the kickstart default handler processes them. Each error is
 * mapped on its own, and data-fetching failures are unwrapped to their cause. Known domain and JPA
 * exceptions become CustomGraphQLError values with a CustomGraphQLErrorCode, and anything else
 * passes through unchanged.
 */
package de.braretix.wikiservice.graphql.error

import de.braretix.wikiservice.business.exceptions.DuplicateArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.MissingArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.business.exceptions.NotFoundException
import graphql.ExceptionWhileDataFetching
import graphql.GraphQLError
import graphql.kickstart.execution.error.DefaultGraphQLErrorHandler
import graphql.schema.CoercingParseValueException
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException

class CustomGraphQLErrorHandler : DefaultGraphQLErrorHandler() {

    override fun processErrors(errors: List<GraphQLError>): List<GraphQLError>? {
        return super.processErrors(errors.map { mapToCustomError(it) })
    }

    private fun mapToCustomError(er: GraphQLError): GraphQLError {
        // A CoercingParseValueException in the list is reported as NOT_FOUND with a fixed message,
        // and other errors that are not fetching errors are kept as they are.
        return when (er) {
            is ExceptionWhileDataFetching -> mapDataFetchingException(er)
            is CoercingParseValueException -> CustomGraphQLError("Object was not found", CustomGraphQLErrorCode.NOT_FOUND)
            else -> er
        }
    }

    private fun mapDataFetchingException(er: ExceptionWhileDataFetching): GraphQLError {
        // The wrapped exception decides the code, and the branches are checked from top to bottom.
        val ex = er.exception

        return when {
            ex is NotAllowedException -> CustomGraphQLError.fromException(ex, CustomGraphQLErrorCode.NOT_ALLOWED)
            ex is NotFoundException -> CustomGraphQLError.fromException(ex, CustomGraphQLErrorCode.NOT_FOUND)
            // A JPA lookup failure gets a fixed message instead of the exception's own text.
            ex is JpaObjectRetrievalFailureException -> CustomGraphQLError("Object was not found", CustomGraphQLErrorCode.NOT_FOUND)
            // Both kinds of heading-id fault share one code and ask the client to reload.
            ex is MissingArticleHeadingIdException || ex is DuplicateArticleHeadingIdException -> {
                CustomGraphQLError("Old article heading format. Please reload.", CustomGraphQLErrorCode.FAULTY_ARTICLE_HEADINGS)
            }
            else -> er
        }
    }
}
