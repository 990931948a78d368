/*
 * Bridges lsp4j's LanguageClient, which the JSON-RPC layer calls for server requests and
 * notifications, to a suspend-based adapter. Most calls run as coroutines on the given scope.
 * Requests return a CompletableFuture completed with the adapter's result, void requests return
 * one completed with null, and notifications are launched with nothing returned. notifyProgress
 * and logTrace are called directly on the caller's thread, and telemetry events are dropped.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageClient

/** What a language server asks of the client, as suspend functions. */
interface LanguageClientAdapter {
    suspend fun registerCapabilities(params: RegistrationParams)
    suspend fun unregisterCapabilities(params: UnregistrationParams)
    suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    fun onRawMessage(message: Any?)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun logMessage(params: MessageParams)
    suspend fun getWorkspaceFolders(): List<WorkspaceFolder>
    /**
     * Per LSP, the answer holds one value per requested item, in the same order.
     */
    suspend fun getConfigurationValues(params: ConfigurationParams): List<Any?>
    /**
     * The server sends this before progress notifications that use the token.
     */
    suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams)
    fun notifyProgress(params: ProgressParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlayValues()
    suspend fun refreshWorkspaceDiagnostics()
}

/** Hands lsp4j's calls of a server to the [adapter], running them on [scope]. */
class LanguageClientBridge(private val adapter: LanguageClientAdapter, private val scope: CoroutineScope) : LanguageClient {
    /**
     * An exception in block completes the future exceptionally, and cancelling the scope cancels
     * the future.
     */
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }
    /**
     * The trailing null completes the Void future that lsp4j expects for requests without a
     * result.
     */
    private fun done(block: suspend () -> Unit): CompletableFuture<Void?> = scope.future { block(); null }
    private fun notification(block: suspend () -> Unit) {
        // launch returns nothing, so a failure here goes to the scope's exception handling and
        // never reaches the server.
        scope.launch { block() }
    }

    override fun registerCapability(params: RegistrationParams) = done { adapter.registerCapabilities(params) }
    override fun unregisterCapability(params: UnregistrationParams) = done { adapter.unregisterCapabilities(params) }
    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { adapter.applyWorkspaceEdit(params) }
    override fun telemetryEvent(`object`: Any?) {}
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = notification { adapter.publishDiagnostics(diagnostics) }
    override fun showMessage(messageParams: MessageParams) = notification { adapter.showMessage(messageParams) }
    override fun showMessageRequest(requestParams: ShowMessageRequestParams) = request { adapter.showMessageRequest(requestParams) }
    override fun showDocument(params: ShowDocumentParams) = request { adapter.showDocument(params) }
    override fun logMessage(message: MessageParams) = notification { adapter.logMessage(message) }
    override fun workspaceFolders() = request { adapter.getWorkspaceFolders() }
    override fun configuration(configurationParams: ConfigurationParams) = request { adapter.getConfigurationValues(configurationParams) }
    override fun createProgress(params: WorkDoneProgressCreateParams) = done { adapter.createWorkDoneProgress(params) }
    /**
     * Runs synchronously instead of on scope, so notifications arriving on one thread are handled
     * in the order they arrive.
     */
    override fun notifyProgress(params: ProgressParams) = adapter.notifyProgress(params)
    override fun logTrace(params: LogTraceParams) = adapter.logTrace(params)
    override fun refreshSemanticTokens() = done { adapter.refreshSemanticTokens() }
    override fun refreshCodeLenses() = done { adapter.refreshCodeLenses() }
    override fun refreshInlayHints() = done { adapter.refreshInlayHints() }
    /**
     * LSP's inline values refresh is handed to the adapter's refreshInlayValues.
     */
    override fun refreshInlineValues() = done { adapter.refreshInlayValues() }
    /**
     * The LSP diagnostics refresh is handed to the adapter as a workspace diagnostics refresh.
     */
    override fun refreshDiagnostics() = done { adapter.refreshWorkspaceDiagnostics() }
}
