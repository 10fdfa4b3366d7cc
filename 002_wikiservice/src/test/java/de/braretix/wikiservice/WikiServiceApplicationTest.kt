package de.braretix.wikiservice

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.web.client.RestClient

/**
 * Starts the whole application, as the program joins it, on PostgreSQL (database wiki) and an embedded Kafka broker.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "spring.kafka.bootstrap-servers=\${spring.embedded.kafka.brokers}",
        "kafka.bootstrapServers=\${spring.embedded.kafka.brokers}",
    ],
)
@EmbeddedKafka(partitions = 1)
class WikiServiceApplicationTest {

    @LocalServerPort
    private var port = 0

    @Test
    fun `the service starts and reports its health`() {
        val status = RestClient.create("http://localhost:$port").get().uri("/actuator/health")
            .exchange { _, response -> response.statusCode.value() }
        assertThat(status).isEqualTo(200)
    }
}
