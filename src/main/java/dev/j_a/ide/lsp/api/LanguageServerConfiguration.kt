package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One running language server, as the features see it.
 */
interface LanguageServerConfiguration<T : LanguageServer> {
    val project: Project
    val descriptor: LanguageServerDescriptor<T>
    val id: String
    val serverInfo: ServerInfo?
    val positionEncoding: PositionEncoding

    /**
     * True when the descriptor serves [focusedFile], the server offers [forServer] (statically or by a dynamic
     * registration) and the client capabilities enable [enabledByClient]; a null feature is not checked.
     */
    fun isSupported(focusedFile: VirtualFile, forServer: ServerFeature?, enabledByClient: ClientFeature?): Boolean

    /**
     * Runs [request] on the server's scope and returns its result, or null when the server no longer runs.
     * An error answer of the server is thrown as [org.eclipse.lsp4j.jsonrpc.ResponseErrorException].
     */
    suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<T>) -> R): R?
}
