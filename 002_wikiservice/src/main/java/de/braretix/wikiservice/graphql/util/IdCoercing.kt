/*
 * Adapts a string-to-id converter into a GraphQL scalar coercing. Ids go out as their toString
 * text, and come in from variables or query literals only as strings handed to the converter.
 * Failures surface as the coercion exception of the phase they occurred in.
 */
package de.braretix.wikiservice.graphql.util

import graphql.language.StringValue
import graphql.schema.Coercing
import graphql.schema.CoercingParseLiteralException
import graphql.schema.CoercingParseValueException
import graphql.schema.CoercingSerializeException

class IdCoercing<I>(private val converter: (String) -> I) : Coercing<I, String> {
  @Deprecated("Deprecated in Java")
  override fun serialize(dataFetcherResult: Any): String {
    try {
      return dataFetcherResult.toString()
    } catch (e: RuntimeException) {
      throw CoercingSerializeException("Failed to serialize during coercion: ", e)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun parseValue(input: Any): I {
    try {
      when (input) {
        is String -> return converter(input)
        else -> throw CoercingParseValueException("Unable to parse variable value " + input + " as a valid Id")
      }
    } catch (e: RuntimeException) {
      throw CoercingParseValueException("Failed to parse value during coercion: ", e)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun parseLiteral(input: Any): I {
    try {
      if (input is StringValue) {
        // Any RuntimeException here, including the one raised for a non-StringValue input, is
        // rethrown wrapped in CoercingParseLiteralException.
        return converter(input.value)
      } else throw CoercingSerializeException("Unable to parse $input as a valid Id")
    } catch (e: RuntimeException) {
      throw CoercingParseLiteralException("Failed to parse literal during coercion: ", e)
    }
  }
}
