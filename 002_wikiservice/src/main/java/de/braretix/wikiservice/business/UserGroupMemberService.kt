/*
 * Gives access to group membership through UserGroupMemberRepository: batch updates, lookups for
 * one group and a membership checksum. updateMembers saves first and then deletes, all inside one
 * transaction, so if either step fails, both are rolled back.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.persistence.UserGroupMemberRepository
import de.braretix.wikiservice.persistence.model.DbUserGroupMember
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserGroupMemberService @Autowired constructor(
    private val userGroupMemberRepository: UserGroupMemberRepository,
) {
    @Transactional
    fun updateMembers(membersToSave: List<DbUserGroupMember>, membersToDelete: List<DbUserGroupMember>) {
        userGroupMemberRepository.saveAll(membersToSave)
        userGroupMemberRepository.deleteAll(membersToDelete)
    }

    fun getAllMembersOfGroup(groupId: UserGroupId) = userGroupMemberRepository.findAllByGroupId(groupId.id)

    /**
     * A null checksum from the repository is returned as an empty value instead of null.
     */
    fun getUserGroupMembershipChecksum() =
        userGroupMemberRepository.getUserGroupMembershipChecksum().orEmpty()
}
