/*
 * Tracks a server's work done progress by token, with one entry per token holding an IDE progress
 * indicator and whether the server allows cancelling. create adds an empty entry, begin creates
 * and starts the indicator, and report updates it. end and cancel remove the entry and stop its
 * indicator, and dispose stops and drops all of them. The entries live in a ConcurrentHashMap, so
 * several threads can add and remove them.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Shows the work done progress of a server; [onCancel] tells the server when the user cancels a cancellable one.
 */
class ProgressTracker(private val project: Project, private val onCancel: (Either<String, Int>) -> Unit) {
    private class Progress {
        var indicator: ProgressIndicator? = null
        var cancellable = false
    }

    private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

    fun create(token: Either<String, Int>) {
        progresses.putIfAbsent(token, Progress())
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        // computeIfAbsent lets a begin that had no create before it still get an entry, and it
        // reuses an entry that create already made.
        val progress = progresses.computeIfAbsent(token) { Progress() }
        progress.cancellable = cancellable
        progress.indicator = ProgressIndicator(title).apply {
            text = message
            // The percentage is 0 to 100 and the fraction is 0 to 1, so 45 becomes 0.45; a null
            // percentage leaves the fraction null.
            fraction = percentage?.div(100.0)
            start()
        }
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        // A report for an unknown or already ended token is ignored.
        val progress = progresses[token] ?: return
        progress.cancellable = cancellable
        progress.indicator?.apply {
            // A null message or percentage keeps the value shown before.
            if (message != null) text = message
            if (percentage != null) fraction = percentage / 100.0
            update()
        }
    }

    fun end(token: Either<String, Int>, message: String?) {
        // remove returns the entry, so ending an unknown token does nothing.
        progresses.remove(token)?.indicator?.apply {
            if (message != null) text = message
            stop()
        }
    }

    /** The user cancelled the progress: it ends, and the server is told where it allowed cancelling. */
    fun cancel(token: Either<String, Int>) {
        val progress = progresses[token] ?: return
        // A progress the server marked as not cancellable keeps running, and the server is not
        // told.
        if (!progress.cancellable) return
        // Removing the entry before calling onCancel makes a later end for the same token a no-op.
        progresses.remove(token)
        progress.indicator?.stop()
        onCancel(token)
    }

    fun dispose() {
        progresses.values.forEach { it.indicator?.stop() }
        progresses.clear()
    }
}
