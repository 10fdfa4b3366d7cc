package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbUserGroupMember
import de.braretix.wikiservice.persistence.model.DbUserGroupMemberId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface UserGroupMemberRepository : JpaRepository<DbUserGroupMember, DbUserGroupMemberId> {

    fun findAllByGroupId(groupId: UUID): List<DbUserGroupMember>

    /**
     * Lower-case hex MD5 of all memberships, each written as the line `<group uuid>:<profile id>`,
     * sorted by byte order and joined with "\n" (the people service computes the same). Null when
     * there are no memberships.
     */
    @Query(
        value = """
            SELECT md5(string_agg(m.member, chr(10) ORDER BY m.member COLLATE "C"))
            FROM (
                SELECT ugm.group_id || ':' || ugm.profile_id AS member
                FROM user_group_member ugm
            ) m
        """,
        nativeQuery = true
    )
    fun getUserGroupMembershipChecksum(): String?
}
