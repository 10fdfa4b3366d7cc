@file:JvmName("ProfileDtoKt")

package de.braretix.wikiservice.application.model

/**
 * Also used as the fallback image whenever a profile's status hides its avatar.
 */
const val DEFAULT_AVATAR = "/storageserver/images/original/user/default.png?v=10"
