// Stand-in for the IntelliJ Platform (the host): the application, its event-dispatch thread and its lock.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class Application {
    var isUnitTestMode = false
    val messageBus = MessageBus(null)
    internal val queue = LinkedBlockingQueue<Runnable>()
    internal val edt = Thread({ while (true) runNext(Long.MAX_VALUE) }, "EDT").apply { isDaemon = true; start() }

    val isDispatchThread: Boolean get() = Thread.currentThread() === edt

    /** Runs one task sent to the EDT, waiting at most [millis] for it; false when none came. */
    fun runNext(millis: Long): Boolean {
        val task = queue.poll(millis, TimeUnit.MILLISECONDS) ?: return false
        try { task.run() } catch (e: Throwable) { e.printStackTrace() }
        return true
    }

    fun invokeLater(runnable: Runnable) = queue.put(runnable)

    fun <T> invokeAndWait(block: () -> T): T {
        if (isDispatchThread) return block()
        val task = FutureTask(block)
        queue.put(task)
        return try { task.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause!! }
    }

    companion object {
        /** The one lock that read actions, write actions and commands run under. */
        val lock = ReentrantLock()
    }
}

object ApplicationManager {
    private val application = Application()
    @JvmStatic fun getApplication(): Application = application
}

private object EdtDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = !ApplicationManager.getApplication().isDispatchThread
    override fun dispatch(context: CoroutineContext, block: Runnable) = ApplicationManager.getApplication().invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

suspend fun <T> readAction(block: () -> T): T = Application.lock.withLock(block)

suspend fun <T> writeAction(block: () -> T): T = Application.lock.withLock(block)
