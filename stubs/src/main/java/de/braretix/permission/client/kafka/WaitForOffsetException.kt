// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.kafka

/** A published permission record was not confirmed as processed in time, or could not be sent. */
class WaitForOffsetException(message: String, cause: Throwable? = null) : Exception(message, cause)
