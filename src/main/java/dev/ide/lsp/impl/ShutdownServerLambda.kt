/*
 * Shuts down one held server through its wrapper, suspending until done.
 */
package dev.ide.lsp.impl

internal class ShutdownServerLambda(private val holder: ServerHolder<*>) {

    suspend operator fun invoke() = holder.server.shutdown()
}
