/*
 * Packages a code-action request as a callable value, so the same params can be sent to whichever
 * language server the caller supplies.
 */
package dev.welroro.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests the code actions for [params] from the given server.
 */
internal class CodeActionRequestLambda(private val params: CodeActionParams) {
    /**
     * Returns the server's list as it comes back, each entry either a bare command or a full code
     * action.
     */
    suspend operator fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>,
    ): List<Either<Command, CodeAction>> = server.textDocumentService.codeAction(params)
}
