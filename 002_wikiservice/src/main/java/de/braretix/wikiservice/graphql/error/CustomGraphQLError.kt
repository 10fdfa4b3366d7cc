/*
 * Builds GraphQL errors that carry a custom code in their extensions.
 */
package de.braretix.wikiservice.graphql.error

import graphql.kickstart.execution.error.GenericGraphQLError

/**
 * generic GraphQL error with custom code
 */
class CustomGraphQLError(message: String, private val code: CustomGraphQLErrorCode) : GenericGraphQLError(message) {
  /**
   * Each call returns a new map holding only the code, under key "code".
   */
  override fun getExtensions(): MutableMap<String, Any> = mutableMapOf("code" to code)

  companion object {
    fun fromException(ex: Throwable, code: CustomGraphQLErrorCode): CustomGraphQLError {
      // A throwable with a null message gives an empty message.
      return CustomGraphQLError(ex.message ?: "", code)
    }
  }
}
