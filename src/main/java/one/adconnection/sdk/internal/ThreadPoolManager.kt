/*
 * One executor is shared and built when the class loads. remove takes back a queued task that has
 * not started yet.
 */
package one.adconnection.sdk.internal

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Process-wide pool that runs the SDK's network tasks.
 */
class ThreadPoolManager private constructor() {
    /**
     * There are four threads and an unbounded queue, so a fifth concurrent task waits in line
     * instead of being rejected.
     */
    private val executor = ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, LinkedBlockingQueue())

    fun execute(task: Runnable) {
        executor.execute(task)
    }

    fun remove(task: Runnable) {
        executor.remove(task)
    }

    companion object {
        private val instance = ThreadPoolManager()

        fun getInstance(): ThreadPoolManager = instance
    }
}
