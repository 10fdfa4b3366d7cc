/*
 * Runs a Kafka poll loop for subclasses that implement process. start subscribes to the topics and
 * hands pollConsumer to a RepeatingThread. Each pass polls, passes a non-empty batch to process,
 * commits synchronously and then runs the callbacks that process queued through its context. Poll
 * and process failures share one recovery path: it logs, unsubscribes, sleeps with exponential
 * backoff driven by one of two separate error counters, and subscribes again. A commit is also
 * forced whenever none happened within the idle interval.
 */
package de.braretix.wikiservice.kafka

import de.braretix.kafka.client.RepeatingThread

import java.time.Duration
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import jakarta.annotation.PostConstruct
import jakarta.annotation.PreDestroy

import kotlin.math.min
import kotlin.math.pow

import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.common.errors.InterruptException
import org.joda.time.DateTime
import org.slf4j.Logger

@Deprecated("Use Spring Kafka Listener instead. This class will be deleted with last child class DriveFileMigrationResultKafkaConsumer")
abstract class AbstractKafkaConsumer<K, V>(
    private val consumer: Consumer<K, V>,
    private val topics: Set<String>
) {
    /**
     * Counts consecutive poll failures and serves as the backoff exponent; it is reset after any
     * successful poll.
     */
    private val pollErrorCount = AtomicInteger(0)
    /**
     * Counts consecutive process or commit failures and is reset only after a batch is both
     * processed and committed.
     */
    private val processErrorCount = AtomicInteger(0)
    @Volatile
    private var lastCommit: DateTime = DateTime.now()
    private var thread: RepeatingThread? = null

    private val timeout: Duration = Duration.ofMillis(100)
    private val idleCommitInterval: org.joda.time.Duration = org.joda.time.Duration.standardHours(1)
    private val maxWaitOnErrorInMillis = TimeUnit.MINUTES.toMillis(5)
    private val waitOnErrorMillisStep = TimeUnit.SECONDS.toMillis(1)

    protected abstract fun getLog(): Logger

    // exponential backoff, capped at maxWaitOnErrorInMillis
    private fun sleepTime(errorCount: Int): Long {
        // Example: the first error (count 1) waits 2000 ms and count 8 waits 256000 ms; count 9
        // would give 512000 ms but is capped at 300000 ms.
        return min((waitOnErrorMillisStep * 2.0.pow(errorCount)).toLong(), maxWaitOnErrorInMillis)
    }

    private fun onException(e: Throwable) =
            getLog().error("error during polling:", e)

    @PostConstruct
    fun start() {
        // A second call throws IllegalStateException, including after destroy, because thread is
        // never set back to null.
        check(thread == null) { "thread is already started" }
        getLog().info("Start Kafka Consumer thread ${getName()}")
        subscribe()
        thread = RepeatingThread(
            getName(),
            this::pollConsumer
        ).onException(this::onException)
            .onFinish { consumer.wakeup() }
    }

    private fun getName(): String = "KafkaConsumer-${javaClass.simpleName}"

    @PreDestroy
    fun destroy() {
        thread?.let { thread ->
            getLog().info("shutting down thread ${getName()}")
            thread.cancel()
        }
    }

    private fun subscribe() {
        consumer.subscribe(topics)
    }

    private fun pollConsumer() {
        // Offsets are committed even with no new records once an hour has passed since the last
        // commit.
        if (lastCommit.plus(idleCommitInterval).isBeforeNow) {
            getLog().debug("Idle commit for {}", topics)
            commit()
        }

        val afterCommitQueue: Queue<Runnable> = LinkedList()
        val records = poll()
        if (records.isEmpty) {
            return
        }
        try {
            process(records, object : KafkaConsumerContext {
                override fun afterCommit(callback: Runnable) {
                    afterCommitQueue.add(callback)
                }
            })
            // If commitSync fails, the catch below treats it like a process failure, so the queued
            // callbacks never run.
            commit()
            processErrorCount.set(0)
            // Runs only after the commit; when process threw, the queued callbacks are dropped.
            runQueue(afterCommitQueue)
        } catch (e: RuntimeException) {
            handleException("Could not process events", e, processErrorCount)
        }
    }

    private fun runQueue(queue: Queue<Runnable>) {
        while (!queue.isEmpty()) {
            // Each callback is removed before it runs, and a RuntimeException from it is only
            // logged, so one failing callback does not stop the rest.
            queue.remove().run {
                try {
                    this.run()
                } catch (e: java.lang.RuntimeException) {
                    getLog().error("Could not process after commit callback", e)
                }
            }
        }
    }

    private fun poll(): ConsumerRecords<K, V> {
        return try {
            consumer.poll(timeout).also { pollErrorCount.set(0) }
        } catch (interrupt: InterruptException) {
            getLog().warn("Received interrupt exception. This is expected when stopping the service.")
            ConsumerRecords.empty()
        } catch (e: RuntimeException) {
            handleException("Could not poll kafka", e, pollErrorCount)
            ConsumerRecords.empty()
        }
    }

    private fun handleException(msg: String, throwable: Throwable, errorCounter: AtomicInteger) {
        getLog().error(msg, throwable)
        // Dropping the subscription before the sleep and subscribing again afterwards makes the
        // uncommitted batch come back, which the process contract below relies on.
        consumer.unsubscribe()
        try {
            Thread.sleep(sleepTime(errorCounter.incrementAndGet()))
        } catch (e: InterruptedException) {
            // Restores the thread's interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt()
        }
        subscribe()
    }

    private fun commit() {
        lastCommit = DateTime.now()
        consumer.commitSync()
    }

    /**
     * Method is called for each poll of kafka that returned at least one message. If the method completes normally,
     * kafka is committed. If method throws an exception no kafka commit is done and the same set of messages will be
     * presented with next poll. If the set of messages could not be processed completely, you MUST throw an exception.
     */

    internal abstract fun process(records: ConsumerRecords<K, V>, context: KafkaConsumerContext)
}
