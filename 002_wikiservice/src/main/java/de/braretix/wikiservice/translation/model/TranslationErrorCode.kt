package de.braretix.wikiservice.translation.model

/**
 * Error codes of a failed translation call.
 */
enum class TranslationErrorCode {
    /**
     * An error happened on the client side.
     */
    CLIENT_ERROR,

    /**
     * Authorization at the provider failed.
     */
    AUTHORIZATION_FAILED,

    /**
     * The request size exceeds the limit.
     */
    PAYLOAD_TOO_LARGE,

    /**
     * Too many requests were sent.
     */
    TOO_MANY_REQUESTS,

    /**
     * The quota has been exceeded.
     */
    QUOTA_EXCEEDED,

    /**
     * The provider is currently unavailable.
     */
    PROVIDER_UNAVAILABLE,

    /**
     * Any other provider error.
     */
    PROVIDER_INTERNAL_ERROR,

    /**
     * An unknown error was thrown.
     */
    UNKNOWN_ERROR,
}
