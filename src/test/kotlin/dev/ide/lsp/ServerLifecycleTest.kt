/*
 * Takes a language-server plug-in through a whole project lifetime on the stubbed host. A
 * descriptor registered before the project opens starts a shell that exits after reading one line.
 * The test checks that this shell was started three times and then dropped, leaving one
 * configuration, the typescript one. With that server it opens a.ts, edits it, asks for a rename
 * range and closes the file. It then stops every running server and checks the termination event,
 * the child processes and the list of running servers.
 */
package dev.ide.lsp

import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LanguageServerService
import dev.ide.lsp.impl.StopServersLambda
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerLifecycleTest {
    @Test
    fun `servers start with the project, serve opened files and stop, a server that cannot start is given up`() {
        // Each call to createCommandLine appends its own count, so three launches give [1, 2, 3].
        val attempts = mutableListOf<Int>()
        LanguageServerDescriptor.EP_NAME.registerExtension(object : LanguageServerDescriptor<LanguageServer>("exiting", "Exiting") {
            override fun createCommandLine(project: Project): List<String> {
                attempts += attempts.size + 1
                // Exits once the request has reached it, before it answers
                return listOf("sh", "-c", "read header")
            }

            override fun isSupported(file: VirtualFile) = true
        })
        val project = openProject(mapOf("a.ts" to "export const a = 1;\n"))
        // The failing server was started exactly three times by the time openProject returned, and
        // the next line finds only the typescript configuration left.
        assertEquals(listOf(1, 2, 3), attempts)
        val configuration = LanguageServerManager.getInstance(project).findServerConfigurations { true }.single()
        assertEquals("typescript", configuration.id)
        assertEquals(PositionEncoding.UTF16, configuration.positionEncoding)

        val document = project.openEditor("a.ts").document
        val uri = DocumentUri.of(project.file("a.ts"))
        // Opening the editor makes the running server manage the file's URI, and closing the file
        // below ends that.
        assertTrue(project.servers().single().client.isManaged(uri))
        // The server renames what it only knows from the change that was sent to it
        runBlocking { writeCommandAction(project, "edit") { document.replaceString(0, 0, "let zed = 2;\n") } }
        val prepared = runBlocking {
            configuration.sendRequestAsync { it.textDocumentService.prepareRename(PrepareRenameParams(uri.asIdentifier(), Position(0, 5))) }
        }
        assertEquals(Range(Position(0, 4), Position(0, 7)), prepared!!.first)
        onEdt { FileEditorManager.getInstance(project).closeFile(project.file("a.ts")) }
        assertFalse(project.servers().single().client.isManaged(uri))

        val terminated = mutableListOf<LanguageServerDescriptor<*>>()
        // The listener is subscribed before the stop so that the terminated event cannot be
        // missed.
        project.messageBus.subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
            override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {
                terminated += descriptor
            }
        })
        // The child processes are captured while the servers still run, so the check after
        // stopping can see that each one has exited.
        val processes = ProcessHandle.current().children().toList()
        val service = LanguageServerService.getInstance(project)
        // Stopping shuts each server down and does not start it again
        runBlocking { StopServersLambda(service, service.runningServers)() }
        // waitUntil polls every 20 ms for up to 20 s, because the termination may be reported
        // after the stop call returns.
        waitUntil("serverTerminated") { terminated == listOf(configuration.descriptor) }
        assertFalse(processes.any { it.isAlive })
        assertTrue(project.servers().isEmpty())
        project.close()
    }
}
