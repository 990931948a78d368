/*
 * Wraps lsp4j's future-returning services in suspend functions. Each request awaits its
 * CompletableFuture, so the coroutine suspends until the server answers, and a failed future is
 * thrown at the await. Requests whose answer is a list turn a null answer into an empty list,
 * while the other requests keep null. The did... notifications are passed straight through without
 * waiting.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/** A language server's requests as suspend functions over lsp4j's futures. */
class SuspendingLanguageServer<T : LanguageServer>(val server: T) {
    /**
     * Both services are fetched from the server once, when the wrapper is created.
     */
    val textDocumentService = SuspendingTextDocumentService(server.textDocumentService)
    val workspaceService = SuspendingWorkspaceService(server.workspaceService)
}

class SuspendingTextDocumentService(private val service: TextDocumentService) {
    suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>> =
        service.codeAction(params).await().orEmpty()

    suspend fun resolveCodeAction(action: CodeAction): CodeAction = service.resolveCodeAction(action).await()

    /**
     * The three forms are a range, a range with a placeholder, and default behavior. Under LSP,
     * null means the position cannot be renamed.
     */
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        service.prepareRename(params).await()

    suspend fun rename(params: RenameParams): WorkspaceEdit? = service.rename(params).await()

    suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? =
        service.linkedEditingRange(params).await()

    /**
     * An empty list and a null answer both mean there is no item at the position.
     */
    suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): List<CallHierarchyItem> =
        service.prepareCallHierarchy(params).await().orEmpty()

    suspend fun incomingCalls(params: CallHierarchyIncomingCallsParams): List<CallHierarchyIncomingCall> =
        service.callHierarchyIncomingCalls(params).await().orEmpty()

    suspend fun outgoingCalls(params: CallHierarchyOutgoingCallsParams): List<CallHierarchyOutgoingCall> =
        service.callHierarchyOutgoingCalls(params).await().orEmpty()
}

class SuspendingWorkspaceService(private val service: WorkspaceService) {
    suspend fun executeCommand(params: ExecuteCommandParams): Any? = service.executeCommand(params).await()

    suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit? = service.willCreateFiles(params).await()

    /**
     * A notification gets no answer, so this returns at once.
     */
    fun didCreateFiles(params: CreateFilesParams) = service.didCreateFiles(params)

    fun didDeleteFiles(params: DeleteFilesParams) = service.didDeleteFiles(params)

    fun didRenameFiles(params: RenameFilesParams) = service.didRenameFiles(params)
}
