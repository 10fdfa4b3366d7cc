/*
 * Turns a business Profile into a transport object whose exposed imageUrl falls back to the
 * default avatar based on profile status.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Profile
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.ProfileStatus

data class ProfileDto(val profileId: ProfileId, val fullName: String, val status: ProfileStatus, val avatar: String = DEFAULT_AVATAR) {
    /**
     * ACTIVE and BLOCKED profiles show their own avatar, while every other status yields
     * DEFAULT_AVATAR even when a custom avatar was passed in.
     */
    val imageUrl = when (status) {
        ProfileStatus.ACTIVE, ProfileStatus.BLOCKED -> avatar
        else -> DEFAULT_AVATAR
    }

    companion object {
        /**
         * The Profile's own imageUrl becomes the avatar, so the status rule above still decides
         * what is exposed.
         */
        fun Profile.toDto() = ProfileDto(id, fullName, ProfileStatus.fromProfile(this), imageUrl)
    }
}

const val DEFAULT_AVATAR = "/storageserver/images/original/user/default.png?v=10"
