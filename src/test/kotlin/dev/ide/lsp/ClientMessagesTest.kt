/*
 * Exercises the client's handlers for messages a server sends: workspace edits, diagnostics and
 * refresh requests, messages and dialogs, show document, progress, dynamic registration,
 * configuration and workspace folders. All tests share one project and one scripted server from
 * the companion object, which is built once for the class. Results are read from the files, the
 * message bus, the captured standard output and what the server records.
 */
package dev.ide.lsp

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.client.*
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.*
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason.*
import dev.j_a.ide.lsp.api.descriptor.ClientConfigurationSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.io.*
import java.nio.file.*
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ClientMessagesTest {
    companion object {
        /**
         * Tokens the scripted server received through cancelProgress, in arrival order.
         */
        val cancelled = CopyOnWriteArrayList<Any>()
        /**
         * Standard output is redirected once, when the companion loads, and stays that way, so the
         * output of every test collects here and checks search it by substring.
         */
        val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
        val descriptor = object : ScriptedServerDescriptor(object : LanguageServer {
            // With empty capabilities the server claims no features, and its name Scripted
            // prefixes the messages it shows.
            override fun initialize(params: InitializeParams) = completedFuture(InitializeResult(ServerCapabilities(), ServerInfo("Scripted")))
            override fun shutdown() = completedFuture<Any>(null)
            override fun exit() {}
            override fun cancelProgress(params: WorkDoneProgressCancelParams) { cancelled += params.token }
            override fun getTextDocumentService() = null
            override fun getWorkspaceService() = null
        }) {
            // Section ts answers "strict" in the configuration test.
            override val clientConfiguration = ClientConfigurationSupport(mapOf("ts" to "strict"))
        }
        val project = openProject(listOf("a.ts", "b.ts", "e.ts", "s.txt").associateWith { "let a;" }, typescript = false)
        /**
         * A getter, so the descriptor's current client is read on each use.
         */
        val client get() = descriptor.client
        fun path(name: String) = Path.of(project.basePath, name)
        fun uri(name: String) = path(name).toUri().toString()
        fun progress(token: Either<String, Int>, value: WorkDoneProgressNotification) = client.notifyProgress(ProgressParams(token, Either.forLeft(value)))
        val range = Range(Position(0, 4), Position(0, 5))
        val app = ApplicationManager.getApplication()
    }

    @Test
    fun `workspace edit changes texts and files`() {
        val edit = WorkspaceEdit(listOf(
            Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(uri("b.ts"), null), listOf(TextEdit(range, "x")))),
            Either.forRight(CreateFile(uri("c.ts"))),
            Either.forRight(RenameFile(uri("c.ts"), uri("d.ts"))),
            Either.forRight(DeleteFile(uri("e.ts"))),
        ))
        // The changes run in list order: character 4 of b.ts, its a, becomes x; c.ts is created
        // and then renamed to d.ts; e.ts is deleted.
        assertTrue(client.applyEdit(ApplyWorkspaceEditParams(edit)).get().isApplied)
        assertEquals("let x;", FileDocumentManager.getInstance().getDocument(project.file("b.ts"))!!.text)
        assertEquals(listOf(false, true, false), listOf("c.ts", "d.ts", "e.ts").map { Files.exists(path(it)) })
    }

    @Test
    fun `diagnostics and refreshes reach listeners`() {
        val heard = CopyOnWriteArrayList<Any?>()
        val listener = object : LanguageServerPushDiagnosticsListener, LanguageServerRefreshListener {
            override fun receivedPushDiagnostics(c: LanguageServerConfiguration<*>, p: PublishDiagnosticsParams) { heard += p }
            override fun refreshRequested(c: LanguageServerConfiguration<*>, r: EditorRefreshReason, u: DocumentUri?) { heard += r to u }
        }
        project.messageBus.subscribe(LanguageServerPushDiagnosticsListener.TOPIC, listener)
        project.messageBus.subscribe(LanguageServerRefreshListener.TOPIC, listener)
        val params = PublishDiagnosticsParams(uri("a.ts"), listOf(Diagnostic(range, "bad")))
        client.publishDiagnostics(params)
        // One publish reaches both listeners: the push listener gets the params, and the refresh
        // listener gets the push-diagnostics reason with the file's URI.
        waitUntil("diagnostics") { heard.size == 2 }
        assertEquals(listOf(params, TextDocumentPushDiagnostics to DocumentUri.of(uri("a.ts"))), heard)
        heard.clear()
        client.run { listOf(refreshSemanticTokens(), refreshCodeLenses(), refreshInlayHints(), refreshInlineValues(), refreshDiagnostics()) }.forEach { it.get() }
        // Each refresh request gives one reason with no URI; they are compared as sets, so the
        // order of delivery is free.
        assertEquals(setOf(SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics).map { it to null }.toSet(), heard.toSet())
    }

    @Test
    fun `messages and dialogs show, documents open`() {
        client.showMessage(MessageParams(MessageType.Log, "quiet"))
        client.showMessage(MessageParams(MessageType.Info, "hi"))
        waitUntil("shown") { "[INFORMATION] Scripted: hi" in out.toString() }
        // Log messages are not shown, while Info ones are.
        assertFalse("quiet" in out.toString())

        val request = ShowMessageRequestParams(listOf(MessageActionItem("No"), MessageActionItem("Yes"))).apply { type = MessageType.Info; message = "?" }
        // In unit test mode the request yields null without asking.
        assertNull(client.showMessageRequest(request).get())
        Messages.input = "Yes".reader().buffered()
        // Outside unit test mode the dialog reads the typed "Yes" and the matching item comes
        // back; the mode is set back afterwards for the later tests.
        app.isUnitTestMode = false
        assertEquals("Yes", client.showMessageRequest(request).get().title)
        app.isUnitTestMode = true

        assertTrue(client.showDocument(ShowDocumentParams(uri("s.txt"))).get().isSuccess)
        assertEquals(listOf(project.file("s.txt")), FileEditorManager.getInstance(project).openFiles)
        // A file that is missing on disk gives isSuccess false.
        assertFalse(client.showDocument(ShowDocumentParams(uri("none.ts"))).get().isSuccess)
    }

    @Test
    fun `progress shows, ends and cancels`() {
        val token = Either.forLeft<String, Int>("t")
        val other = Either.forRight<String, Int>(2)
        client.createProgress(WorkDoneProgressCreateParams(token)).get()
        // Token t is created first; token 2 is never created, yet its begin still shows in the
        // output.
        progress(token, WorkDoneProgressBegin().apply { title = "Index" })
        progress(token, WorkDoneProgressReport().apply { message = "half"; percentage = 50 })
        progress(token, WorkDoneProgressEnd())
        progress(other, WorkDoneProgressBegin().apply { title = "Build"; cancellable = true })
        waitUntil("progress") { "Progress: Index - half 50%\nProgress ended: Index\nProgress started: Build" in out.toString() }
        // Cancelling through the project's client forwards the token to the server's
        // cancelProgress.
        project.servers().single().client.onWorkDoneCancel(other)
        waitUntil("cancelled") { cancelled == listOf(other) }
    }

    @Test
    fun `registrations, configuration and workspace folders`() {
        fun renames() = project.servers().single().isSupported(project.file("a.ts"), ServerFeatures.TextDocument.rename, null)
        // With empty capabilities, rename stays off until a registration under id r turns it on;
        // unregistering that same id turns it off again.
        assertFalse(renames())
        client.registerCapability(RegistrationParams(listOf(Registration("r", "textDocument/rename")))).get()
        assertTrue(renames())
        client.unregisterCapability(UnregistrationParams(listOf(Unregistration("r", "textDocument/rename")))).get()
        assertFalse(renames())

        val items = listOf(ConfigurationItem().apply { section = "ts" })
        assertEquals("[\"strict\"]", client.configuration(ConfigurationParams(items)).get().toString())
        // The single workspace folder is the project base directory itself.
        assertEquals(uri(""), client.workspaceFolders().get().single().uri)
    }
}
