/*
 * Keeps the project's language servers. LanguageServerStartupActivity calls startServers when the
 * project opens, which starts one server per descriptor that has none yet. For each server, launch
 * starts the process, wires lsp4j to it and completes the initialize/initialized handshake. Only
 * then is the server added to servers and its editors' open files sent to it. A failed start is
 * tried again, up to MAX_ATTEMPTS attempts. When a process exits, an exit callback removes its
 * holder and cancels its scope. dispose shuts down every server still running.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientBridge
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.services.LanguageServer

/** The project service: starts a server for each registered descriptor and stops them with the project. */
internal class LanguageServerService(val project: Project, private val scope: CoroutineScope) : LanguageServerManager, Disposable {
    /**
     * Read once, when the service is built; descriptors registered later are not seen.
     */
    private val descriptorHolders = LanguageServerDescriptor.EP_NAME.extensionList.map { ServerDescriptorHolder(it) }
    /**
     * Changed from process-exit callbacks while other threads iterate; iteration always sees a
     * consistent snapshot.
     */
    private val servers = CopyOnWriteArrayList<ServerHolder<LanguageServer>>()

    /**
     * Returns a copy, so callers may hold it while servers come and go.
     */
    val runningServers: List<ServerHolder<LanguageServer>> get() = servers.toList()

    override fun findServerConfigurations(
        shouldUseConfiguration: (LanguageServerConfiguration<*>) -> Boolean,
    ): List<LanguageServerConfiguration<*>> = servers.filter(shouldUseConfiguration)

    /** Starts the server of each descriptor that has none among [servers]. */
    suspend fun startServers(servers: List<ServerHolder<LanguageServer>>) {
        for (holder in descriptorHolders) {
            // Each missing descriptor starts from attempt 1. A descriptor whose server is already
            // among the given servers is skipped.
            if (servers.none { it.descriptor === holder.descriptor }) StartDescriptorServerLambda(this, holder, 1)()
        }
    }

    suspend fun stopServers(servers: List<ServerHolder<LanguageServer>>) {
        // Servers shut down one after another; each shutdown is awaited before the next.
        servers.forEach { ShutdownServerLambda(it)() }
    }

    /** Starts the descriptor's server; a failed start is tried again, up to [MAX_ATTEMPTS] attempts. */
    suspend fun startServer(descriptorHolder: ServerDescriptorHolder, descriptor: LanguageServerDescriptor<*>, attempt: Int) {
        @Suppress("UNCHECKED_CAST")
        val holder = try {
            launch(descriptor as LanguageServerDescriptor<LanguageServer>)
        } catch (e: CancellationException) {
            // Cancellation is rethrown and never counts as a failed attempt to retry.
            throw e
        } catch (e: Exception) {
            // With MAX_ATTEMPTS 3, a third failure is logged as an error and the descriptor gets
            // no server.
            if (attempt >= MAX_ATTEMPTS) {
                LOG.error("Could not start ${descriptor.name} in $attempt attempts", e)
                return
            }
            LOG.warn("Starting ${descriptor.name} failed (attempt $attempt), trying again: $e")
            // The wait grows with the attempt: 500 ms after the first failure, 1000 ms after the
            // second.
            delay(attempt * 500L)
            StartDescriptorServerLambda(this, descriptorHolder, attempt + 1)()
            return
        }
        val editors = FileEditorManager.getInstance(project)
        // Only files already open in editors are sent here; files opened later go through the
        // editor listener.
        editors.openFiles.forEach { openDocument(holder, it) }
    }

    private suspend fun launch(descriptor: LanguageServerDescriptor<LanguageServer>): ServerHolder<LanguageServer> {
        // The server runs in the project's base directory. Its stderr goes to this process's
        // stderr, so only stdin and stdout carry the protocol.
        val process = ProcessBuilder(descriptor.createCommandLine(project))
            .directory(File(project.basePath))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // A child of the service's scope, so cancelling the service cancels every server. As a
        // SupervisorJob, one failed child job does not cancel its siblings.
        val serverScope = CoroutineScope(SupervisorJob(scope.coroutineContext.job) + Dispatchers.Default)
        try {
            val capabilities = LspClientCapabilities.createClientCapabilities()
            val client = LspClientImpl(project, descriptor, IntWorkDoneSequence(), capabilities)
            val launcher = Launcher.Builder<LanguageServer>()
                .setLocalService(LanguageClientBridge(client, serverScope))
                .setRemoteInterface(LanguageServer::class.java)
                .setInput(process.inputStream)
                .setOutput(process.outputStream)
                .wrapMessages { consumer -> MessageConsumer { message -> client.onRawMessage(message); consumer.consume(message) } }
                .create()
            launcher.startListening()
            val server = LanguageServerWrapper(launcher.remoteProxy, serverScope, process)
            // Set before initialize is sent.
            client.server = server
            val params = InitializeParams().apply {
                processId = ProcessHandle.current().pid().toInt()
                workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(project).map { UriConverter.convert(it) }
                // rootUri is the first workspace folder's URI, or null when there is none.
                rootUri = workspaceFolders.firstOrNull()?.uri
                this.capabilities = capabilities
            }
            val initialize = server.languageServer.initialize(params).orTimeout(60, TimeUnit.SECONDS)
            // If the process exits first, initialize fails at once instead of after the 60-second
            // timeout. Once the future has completed, completeExceptionally has no effect.
            process.onExit().thenRun { initialize.completeExceptionally(IllegalStateException("${descriptor.name} exited before answering initialize")) }
            val result = initialize.await()
            val holder = ServerHolder(
                project, descriptor, server, client, capabilities, result.capabilities, result.serverInfo,
                PositionEncoding.of(result.capabilities.positionEncoding),
            )
            client.configuration = holder
            // initialized is sent only after the initialize result has been received.
            server.languageServer.initialized(InitializedParams())
            // Added only after the handshake, so runningServers never holds a server that has not
            // answered initialize.
            servers += holder
            LOG.info("${descriptor.name} started and answered initialize" + (result.serverInfo?.let { ": ${it.name} ${it.version.orEmpty()}" } ?: ""))
            // On exit, the holder is removed and its scope cancelled before the client is disposed
            // and the termination is reported.
            process.onExit().thenRun {
                servers.remove(holder)
                serverScope.cancel()
                client.dispose()
                NotifyServerTerminatedLambda(this, holder)()
            }
            return holder
        } catch (e: Throwable) {
            process.destroy()
            serverScope.cancel()
            throw e
        }
    }

    /**
     * Blocks the disposing thread until every running server has been shut down.
     */
    override fun dispose() = runBlocking { StopServersLambda(this@LanguageServerService, runningServers)() }

    companion object {
        private val LOG = Logger.getInstance(LanguageServerService::class.java)
        private const val MAX_ATTEMPTS = 3

        /**
         * Casts the project's LanguageServerManager, so this service must be the registered
         * implementation.
         */
        fun getInstance(project: Project) = LanguageServerManager.getInstance(project) as LanguageServerService
    }
}

/** Starts the servers when a project opens. */
internal class LanguageServerStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        val service = LanguageServerService.getInstance(project)
        // Passes the servers already running, so descriptors that already have a server are
        // skipped.
        StartServersLambda(service, service.runningServers)()
    }
}
