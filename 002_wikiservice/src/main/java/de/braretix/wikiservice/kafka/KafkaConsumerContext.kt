/*
 * Consumer-side contract with one method, afterCommit, that accepts a Runnable callback.
 */
package de.braretix.wikiservice.kafka

interface KafkaConsumerContext {
    fun afterCommit(afterCommit: Runnable)
}
