/*
 * Asks the admin API, whose base URL comes from just.admin.api.internal, for a tenant's origin.
 * The RestClient is built once per service instance and reused for every call.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.TenantId
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient

@Service
class AdminService(
    restClientBuilder: RestClient.Builder,
    @Value("\${just.admin.api.internal}") adminBaseUrl: String,
) {

    private val restClient: RestClient = restClientBuilder.baseUrl(adminBaseUrl).build()

    fun getTenantBaseURL(tenantId: TenantId): String {
        // Under retrieve's default handling, error statuses throw an exception. requiredBody also
        // throws when the body is empty, so callers never receive null.
        return restClient.get()
            .uri("/tenants/{tenantId}/origin", tenantId)
            .retrieve()
            .requiredBody(String::class.java)
    }

}
