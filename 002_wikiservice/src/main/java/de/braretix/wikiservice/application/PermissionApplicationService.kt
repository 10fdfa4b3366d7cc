/*
 * Coordinates reading and writing a wiki's permissions on top of the business services, and runs
 * authorization checks before any change is made. Every write goes through the private
 * setPermissions. It validates the grantee ids, checks read rights only for profiles and groups
 * that are newly added, and then passes a type-to-grantees map to the permission service. Each
 * returned list is built by the toPermissionDtos extension, which loads the referenced profiles
 * and user groups in bulk. Approver lookup expands manager groups, and writer groups when the wiki
 * allows writers to approve, into their member profiles.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.GroupGranteeDto
import de.braretix.wikiservice.application.model.PermissionDto
import de.braretix.wikiservice.application.model.PermissionDto.Companion.toDto
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.application.model.ProfileDto.Companion.toDto
import de.braretix.wikiservice.application.model.ProfileGranteeDto
import de.braretix.wikiservice.application.model.UpdatePermissionItemDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.PermissionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.UserGroupMemberService
import de.braretix.wikiservice.business.UserGroupService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.DuplicateGranteeIdException
import de.braretix.wikiservice.business.exceptions.NoGranteeException
import de.braretix.wikiservice.business.model.Permission
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.config.WikiApprovalProcessProperties
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import org.springframework.stereotype.Service

@Service
class PermissionApplicationService(
	private val wikiService: WikiService,
	private val permissionService: PermissionService,
	private val profileService: ProfileService,
	private val userGroupService: UserGroupService,
	private val userGroupMemberService: UserGroupMemberService,
	private val authorizationService: AuthorizationService,
	private val approvalProcessProperties : WikiApprovalProcessProperties
) {

	fun republishPermissions() {
		permissionService.republishPermissions()
	}
	
	/**
	 * Requires create-wiki rights instead of manage rights, and passes the grantee on as the only
	 * entry in the map, with type MANAGER.
	 */
	fun setPermissionsForWikiCreation(wikiId: WikiId, granteeId: GranteeId, authContext: AuthContext):List<PermissionDto>{
		authContext.checkCreateWiki()
		return setPermissions(wikiId, mapOf(granteeId to PermissionType.MANAGER), authContext)
	}
	
	private fun setPermissions(
		wikiId: WikiId,
		newPermissions: Map<GranteeId,PermissionType>,
		authContext: AuthContext
	):List<PermissionDto> {
		
		val newProfiles = newPermissions.keys.mapNotNull { it.toProfileId() }.toSet()
		val newUserGroups = newPermissions.keys.mapNotNull { it.toUserGroupId() }.toSet()
		// The check fails if a key converts to neither a profile nor a group, converts to both, or
		// if two keys convert to the same id. For example, three keys where one converts to
		// neither give 2 != 3, so the method throws.
		if (newPermissions.size != newProfiles.size + newUserGroups.size ) {
			throw DuplicateGranteeIdException()
		}
		val wikiToUpdate = wikiService.read(wikiId)
		val wikiPermissions = permissionService.getPermissionsByWikiId(wikiId)
		val currentPermissions = wikiPermissions.toPermissionDtos().values.toList()
		val currentProfileIds = currentPermissions.mapNotNull { it.grantee.id.toProfileId() }.toSet()
		val currentUserGroups = currentPermissions.mapNotNull { it.grantee.id.toUserGroupId() }.toSet()
		// Only grantees not already present on the wiki are checked, so keeping or retyping an
		// existing grantee needs no further read rights here.
		val addedProfiles = newProfiles - currentProfileIds
		val addedUserGroups = newUserGroups - currentUserGroups
		if (addedProfiles.isNotEmpty()) {
			// The caller must be able to read all added profiles together, before each profile is
			// checked against the tenant.
			authorizationService.checkReadProfiles(addedProfiles, authContext.user)
			// make sure the profiles may read the wiki's tenant
			addedProfiles.forEach { authorizationService.checkIfProfileMayReadTenant(wikiToUpdate.tenantId, it) }
		}
		
		if (addedUserGroups.isNotEmpty()) {
			authorizationService.checkReadUserGroups(addedUserGroups, authContext.user)
		}
		
		// Turns the grantee-to-type map into type-to-grantee-ids. For example, {A: WRITER, B:
		// WRITER, C: MANAGER} becomes {WRITER: [A, B], MANAGER: [C]}. A type with no grantee has
		// no key.
		val permissionMap = newPermissions.entries.groupBy(
			{ it.value },
			{ it.key }
		)
		val permissions = permissionService.setPermissions(wikiId, permissionMap)
		// The returned DTOs are built from what permissionService.setPermissions returns, not from
		// the request.
		return permissions.toPermissionDtos().values.toList()
	}
	
	/**
	 * Issues one readByIds call for profiles and one for user groups, then maps each permission to
	 * a DTO keyed by permission id. A permission whose grantee is in neither result throws
	 * NoGranteeException, which fails the whole call instead of skipping that permission.
	 */
	private fun Collection<Permission>.toPermissionDtos(): Map<PermissionId, PermissionDto> {
		val profiles = profileService.readByIds(
			this.mapNotNull { it.granteeId.toProfileId() }.toSet()
		).mapValues { it.value.toDto() }
		
		val userGroups = userGroupService.readByIds(this.mapNotNull { it.granteeId.toUserGroupId() }.toSet())
		
		return this.associate { permission ->
			val profile = profiles[permission.granteeId.toProfileId()]
			val userGroup = userGroups[permission.granteeId.toUserGroupId()]
			
			if (profile == null && userGroup == null) {
				throw NoGranteeException(permission.id)
			}
			
			// A user group match is taken before a profile match.
			val grantee = if (userGroup != null) {
				GroupGranteeDto(permission.granteeId, userGroup.name, userGroup.isAllTenantUsersGroup)
			} else if (profile != null) {
				// In the image URL, "/original/" is replaced with "/small/". URLs without that
				// segment are passed through unchanged.
				ProfileGranteeDto(
					permission.granteeId,
					profile.fullName,
					profile.imageUrl.replace("/original/", "/small/"),
					profile.status
				)
			} else {
				throw NoGranteeException(permission.id)
			}
			permission.id to permission.toDto(grantee)
		}
	}
	
	fun getWikiPermissions(wikiId: WikiId, authContext: AuthContext): List<PermissionDto>{
		authContext.checkManageWiki(wikiId)
		return permissionService.getPermissionsByWikiId(wikiId).toPermissionDtos().values.toList()
	}
	
	fun setWikiPermissions(wikiId: WikiId, updatedPermissions: List<UpdatePermissionItemDto>, authContext: AuthContext): List<PermissionDto> {
		authContext.checkManageWiki(wikiId)
		// associate keeps the last item for a repeated granteeId, so repeated ids in the request
		// collapse here, before the duplicate check in setPermissions.
		val newPermissions = updatedPermissions.associate { it.granteeId to it.type }
		return setPermissions(wikiId, newPermissions, authContext)
	}

	fun getWikiApprovers(wikiId: WikiId, authContext: AuthContext): Set<ProfileDto> {
		// check throws IllegalStateException while the feature is off, before any authorization
		// check or read.
		check(approvalProcessProperties.isWikiApprovalProcessFeatureEnabled) { "Feature is not enabled" }

		authContext.checkReadWiki(wikiId)
		val wiki: Wiki = wikiService.read(wikiId)

		// A wiki with the approval process turned off has no approvers.
		if (!wiki.approvalProcessEnabled) {
			return emptySet()
		}

		val allPermissions = permissionService.getPermissionsByWikiId(wikiId)

		val allManagerPermissions = allPermissions.filter { it.type == PermissionType.MANAGER }
		val allIndividualManagers = allManagerPermissions.mapNotNull { it.granteeId.toProfileId() }
		val allManagerGroupIds = allManagerPermissions.mapNotNull { it.granteeId.toUserGroupId() }
		// Makes one member query per manager group, and wraps each member's profileId in a
		// ProfileId.
		val allManagersViaUserGroups = allManagerGroupIds.flatMap { userGroupId ->
			userGroupMemberService.getAllMembersOfGroup(userGroupId).map { ProfileId(it.profileId) }
		}
		// toSet merges a profile that is a manager both directly and through a group.
		val allManagers = (allIndividualManagers + allManagersViaUserGroups).toSet()

		if (!wiki.writersMayApprove) {
			// Without writer approval, only managers are returned.
			return profileService.readByIds(allManagers).values.map { it.toDto() }.toSet()
		}

		val allWriterPermissions = allPermissions.filter { it.type == PermissionType.WRITER }
		val allIndividualWriters = allWriterPermissions.mapNotNull { it.granteeId.toProfileId() }
		val allWriterGroupIds = allWriterPermissions.mapNotNull { it.granteeId.toUserGroupId() }
		val allWritersViaUserGroups = allWriterGroupIds.flatMap { userGroupId ->
			userGroupMemberService.getAllMembersOfGroup(userGroupId).map { ProfileId(it.profileId) }
		}

		// Writers reached directly or through groups are merged with the managers, and a profile
		// with both roles appears once.
		val allWritersAndManagers = (allManagers + allIndividualWriters + allWritersViaUserGroups).toSet()
		return profileService.readByIds(allWritersAndManagers).values.map { it.toDto() }.toSet()
	}
}
