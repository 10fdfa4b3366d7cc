/*
 * Defers a callback until the current Spring transaction commits by registering a one-off
 * synchronization whose afterCommit hook runs it, so a rollback skips it.
 */
package de.braretix.wikiservice.util

import org.springframework.stereotype.Component
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

@Component
class TransactionUtils {
    fun afterCommit(afterCommit: () -> Unit) {
        val synchronization = object : TransactionSynchronization {
            override fun afterCommit() {
                afterCommit.invoke()
            }
        }

        // Spring throws IllegalStateException here unless transaction synchronization is active on
        // the calling thread.
        TransactionSynchronizationManager.registerSynchronization(synchronization)
    }
}
