package de.braretix.wikiservice

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class StartTest : JobTest() {

    @Test
    fun `the service starts and reports its health`() {
        val status = internal().get().uri("/actuator/health").exchange { _, response -> response.statusCode.value() }
        assertThat(status).isEqualTo(200)
    }
}
