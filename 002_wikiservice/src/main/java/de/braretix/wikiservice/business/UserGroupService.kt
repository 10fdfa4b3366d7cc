/*
 * Spring service that maps user groups between the business model and the persistence model and
 * passes them to UserGroupRepository for saving, deleting and lookup by id.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.model.UserGroup
import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.persistence.UserGroupRepository
import de.braretix.wikiservice.persistence.model.DbUserGroup.Companion.toDbUserGroup
import de.braretix.wikiservice.persistence.model.DbUserGroup.Companion.toUserGroup
import de.braretix.wikiservice.util.mapToSet
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class UserGroupService @Autowired constructor(
    private val userGroupRepository: UserGroupRepository
) {

    fun save(userGroup: UserGroup) {
        userGroupRepository.save(userGroup.toDbUserGroup())
    }

    fun deleteById(userGroupId: UserGroupId) {
        userGroupRepository.deleteById(userGroupId.id)
    }

    fun readByIds(userGroupIds: Set<UserGroupId>): Map<UserGroupId, UserGroup> {
        // Ids without a stored group are absent from the returned map, and the keys are rebuilt
        // from the stored rows' ids rather than taken from the input set.
        return userGroupRepository
            .findAllById(userGroupIds.mapToSet { it.id })
            .associateBy { UserGroupId(it.id) }
            .mapValues { it.value.toUserGroup() }
    }
}
