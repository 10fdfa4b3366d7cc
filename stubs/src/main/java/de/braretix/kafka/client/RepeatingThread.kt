// Stand-in for the company library de.braretix.kafka.client (not served by any registry): see the README.
package de.braretix.kafka.client

import org.slf4j.LoggerFactory

/**
 * Runs [task] over and over on its own daemon thread named [name], which starts at construction, until [cancel].
 * An exception thrown by the task goes to the [onException] handler (logged until one is set) and the loop goes on.
 * When the loop ends, the [onFinish] hook runs on the same thread; a hook set after the end runs at once.
 */
class RepeatingThread(name: String, private val task: () -> Unit) {

    @Volatile
    private var exceptionHandler: (Throwable) -> Unit = { LOG.error("Error in repeating thread {}", name, it) }

    @Volatile
    private var finishHandler: () -> Unit = {}

    @Volatile
    private var cancelled = false

    @Volatile
    private var finished = false

    private val thread = Thread(::loop, name).apply {
        isDaemon = true
        start()
    }

    fun onException(handler: (Throwable) -> Unit): RepeatingThread = apply { exceptionHandler = handler }

    fun onFinish(handler: () -> Unit): RepeatingThread {
        synchronized(this) {
            finishHandler = handler
            if (!finished) return this
        }
        handler()
        return this
    }

    /** Stops the loop after the running turn; a task blocked in a wait is interrupted. */
    fun cancel() {
        cancelled = true
        if (Thread.currentThread() !== thread) thread.interrupt()
    }

    private fun loop() {
        while (!cancelled) {
            try {
                task()
            } catch (e: Throwable) {
                if (!cancelled) exceptionHandler(e)
            }
        }
        // The interrupt was only the cancel signal; clear it so the finish hook can still block or close resources.
        Thread.interrupted()
        val hook = synchronized(this) {
            finished = true
            finishHandler
        }
        try {
            hook()
        } catch (e: RuntimeException) {
            LOG.error("Error in finish hook of repeating thread {}", Thread.currentThread().name, e)
        }
    }

    private companion object {
        private val LOG = LoggerFactory.getLogger(RepeatingThread::class.java)
    }
}
