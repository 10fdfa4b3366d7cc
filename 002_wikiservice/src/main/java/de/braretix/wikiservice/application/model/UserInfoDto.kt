/*
 * Holds three boolean permission flags describing what a user may do.
 */
package de.braretix.wikiservice.application.model

data class UserInfoDto(
    val isManager: Boolean,
    val isWriter: Boolean,
    val mayReadArticleVersionHistory: Boolean,
)
