/*
 * ServerDescriptorHolder wraps a descriptor for the service. ServerHolder is the
 * LanguageServerConfiguration that features receive for one running server. isSupported decides
 * which features apply to a file. It combines the descriptor's file check, the server's static or
 * dynamically registered support, and the client's own capabilities. sendRequestAsync runs a
 * request in the server's scope and returns null once that scope has ended.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** The descriptor whose server the service starts. */
internal class ServerDescriptorHolder(val descriptor: LanguageServerDescriptor<*>)

/** One running server: its process, its client and the configuration that features use. */
internal class ServerHolder<T : LanguageServer>(
    override val project: Project,
    override val descriptor: LanguageServerDescriptor<T>,
    val server: LanguageServerWrapper<T>,
    val client: LspClientImpl,
    private val clientCapabilities: ClientCapabilities,
    val serverCapabilities: ServerCapabilities,
    override val serverInfo: ServerInfo?,
    override val positionEncoding: PositionEncoding,
) : LanguageServerConfiguration<T> {
    /**
     * The configuration id is the descriptor's id.
     */
    override val id: String get() = descriptor.id
    /**
     * Built once per holder and passed to every request.
     */
    private val suspendingServer = SuspendingLanguageServer(server.languageServer)

    /**
     * All three conditions must hold, and a null feature skips its check. A server that registered
     * a method dynamically counts as providing it even without a static capability.
     */
    override fun isSupported(focusedFile: VirtualFile, forServer: ServerFeature?, enabledByClient: ClientFeature?) =
        descriptor.isSupported(focusedFile) &&
            (forServer == null || forServer.isProvidedBy(serverCapabilities) || client.capabilitiesStore.registrations(forServer.method).isNotEmpty()) &&
            (enabledByClient == null || clientCapabilities.contains(enabledByClient))

    override suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<T>) -> R): R? {
        // A server whose scope has ended gets no new requests; the caller receives null.
        if (!server.scope.isActive) return null
        return try {
            server.scope.async { request(suspendingServer) }.await()
        } catch (e: CancellationException) {
            // If the server's scope is still active, the caller itself was cancelled, so the
            // exception is rethrown. Otherwise the server ended mid-request, and null is returned.
            if (server.scope.isActive) throw e
            null
        }
    }
}
