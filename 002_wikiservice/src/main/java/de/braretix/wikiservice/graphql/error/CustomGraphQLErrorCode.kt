package de.braretix.wikiservice.graphql.error

/**
 * Codes carried by CustomGraphQLError so that clients can tell these failures apart.
 */
enum class CustomGraphQLErrorCode {
    /**
     * The accessed resource does not exist
     */
    NOT_FOUND,

    /**
     * The operation is not allowed
     */
    NOT_ALLOWED,

    /**
     * Validating an article body presented with duplicate or missing heading ids.
     */
    FAULTY_ARTICLE_HEADINGS
}
