package de.braretix.wikiservice.business

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestClientException

/**
 * Client of the people service's internal API.
 */
@Service
class PeopleService(
    restClientBuilder: RestClient.Builder,
    @Value("\${just.people.api.internal}") peopleBaseUrl: String,
) {

    private val restClient: RestClient = restClientBuilder.baseUrl(peopleBaseUrl).build()

    /**
     * The people service's checksum over all user group memberships (GET
     * /userGroupMemberships/checksum, text/plain), computed the same way as
     * UserGroupMemberRepository.getUserGroupMembershipChecksum. An error status or an unreachable
     * service give an empty string, like an empty body (people holds no memberships); the health
     * check reads it as "no answer" while this service holds memberships.
     */
    fun getUserGroupMembershipChecksum(): String {
        return try {
            restClient.get()
                .uri("/userGroupMemberships/checksum")
                .retrieve()
                .body(String::class.java)
                .orEmpty()
                .trim()
        } catch (e: RestClientException) {
            LOG.warn("Could not read the user group membership checksum from the people service", e)
            ""
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(PeopleService::class.java)
    }
}
