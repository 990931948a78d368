package dev.ide.lsp.impl

internal class StartServerLambda(private val holder: ServerHolder<*>) {

    suspend operator fun invoke() = holder.server.shutdown()
}
