/*
 * A scripted server asks for willCreate and didCreate on .ts files in its initialize reply, and
 * for didDelete and didRename through dynamic registration. The test then creates, renames, moves
 * and deletes files through the VFS. It checks what the server logged, and that the edit returned
 * from willCreateFiles reached b.ts.
 */
package dev.ide.lsp

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Path
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.WorkspaceService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FileOperationsTest {
    private val log = CopyOnWriteArrayList<String>()
    /**
     * The filter every request uses: any .ts file at any depth.
     */
    private val ts = FileOperationOptions(listOf(FileOperationFilter(FileOperationPattern("**/*.ts"))))
    /**
     * Set before any file is created, because willCreateFiles reads it to build its edit.
     */
    private lateinit var b: String

    private inner class Server : LanguageServer, WorkspaceService {
        override fun initialize(params: InitializeParams) = completedFuture(InitializeResult(ServerCapabilities().apply {
            workspace = WorkspaceServerCapabilities().apply { fileOperations = FileOperationsServerCapabilities().apply { willCreate = ts; didCreate = ts } }
        }))
        override fun shutdown() = completedFuture<Any>(null)
        override fun exit() {}
        override fun getTextDocumentService() = null
        override fun getWorkspaceService() = this
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
        /**
         * Answers with an insertion at the start of b.ts and logs the created URIs.
         */
        override fun willCreateFiles(params: CreateFilesParams) = completedFuture(
            WorkspaceEdit(mapOf(b to listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), "// new\n"))))
        ).also { log += "willCreate " + params.files.map { it.uri } }
        override fun didCreateFiles(params: CreateFilesParams) { log += "didCreate " + params.files.map { it.uri } }
        override fun didDeleteFiles(params: DeleteFilesParams) { log += "didDelete " + params.files.map { it.uri } }
        override fun didRenameFiles(params: RenameFilesParams) { log += "didRename " + params.files.map { it.oldUri + ">" + it.newUri } }
    }

    @Test
    fun `servers that asked are told of created, renamed, moved and deleted files their filters match`() {
        val descriptor = ScriptedServerDescriptor(Server())
        val project = openProject(mapOf("b.ts" to "export const b = 1;\n"))
        b = Path.of(project.basePath, "b.ts").toUri().toString()
        // Registers ids Delete and Rename for workspace/didDeleteFiles and
        // workspace/didRenameFiles, both with the ts filter.
        val registrations = listOf("Delete", "Rename").map { Registration(it, "workspace/did${it}Files", ts) }
        descriptor.client.registerCapability(RegistrationParams(registrations)).get()
        // Each operation runs in a write action on the EDT and blocks until it is done.
        fun op(block: () -> Unit) = onEdt { runBlocking { writeAction(block) } }
        val root = project.file("")
        // notes.txt fails the filter, so no entry for it appears in the log.
        op { root.createChildData(this, "notes.txt") }
        op { root.createChildData(this, "c.ts") }
        // c.ts gives two entries, willCreate and didCreate; the rename, move and delete add three
        // more, for five in all.
        waitUntil("created") { log.size >= 2 }
        op { project.file("c.ts").rename(this, "d.ts") }
        op { project.file("d.ts").move(this, root.createChildDirectory(this, "sub")) }
        op { project.file("sub/d.ts").delete(this) }
        waitUntil("deleted") { log.size >= 5 }
        // URIs are cut down to paths relative to the project base before comparing, and a move
        // shows up as a rename from the old path to the new one.
        val base = Path.of(project.basePath).toUri().toString()
        // Each handler runs on its own in the server's scope: the order of arrival is not fixed
        assertEquals(
            listOf("didCreate [c.ts]", "didDelete [sub/d.ts]", "didRename [c.ts>d.ts]", "didRename [d.ts>sub/d.ts]", "willCreate [c.ts]"),
            log.map { it.replace(base, "") }.sorted(),
        )
        val document = FileDocumentManager.getInstance().getDocument(project.file("b.ts"))!!
        // The willCreateFiles reply is applied as an edit, which puts the comment line before
        // b.ts's text.
        waitUntil("willCreateFiles edit applied") { document.text == "// new\nexport const b = 1;\n" }
        // typescript-language-server, running beside it, asks for none of the four (only willRename)
        val typescript = project.servers().single { it.id == "typescript" }.serverCapabilities.workspace.fileOperations
        assertEquals(listOf(null, null, null, null), with(typescript) { listOf(willCreate, didCreate, didDelete, didRename) })
        project.close()
    }
}
