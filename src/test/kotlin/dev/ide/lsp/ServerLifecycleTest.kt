package dev.ide.lsp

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
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerLifecycleTest {
    @Test
    fun `servers start with the project, serve opened files and stop, a server that cannot start is given up`() {
        val attempts = mutableListOf<Int>()
        LanguageServerDescriptor.EP_NAME.registerExtension(object : LanguageServerDescriptor<LanguageServer>("missing", "Missing") {
            override fun createCommandLine(project: Project): List<String> {
                attempts += attempts.size + 1
                return listOf("/nonexistent/language-server")
            }

            override fun isSupported(file: VirtualFile) = true
        })
        val project = openProject(mapOf("a.ts" to "export const a = 1;\n"))
        assertEquals(listOf(1, 2, 3), attempts)
        val configuration = LanguageServerManager.getInstance(project).findServerConfigurations { true }.single()
        assertEquals("typescript", configuration.id)
        assertEquals(PositionEncoding.UTF16, configuration.positionEncoding)

        project.openEditor("a.ts")
        assertTrue(project.servers().single().client.isManaged(DocumentUri.of(project.file("a.ts"))))

        val terminated = mutableListOf<LanguageServerDescriptor<*>>()
        project.messageBus.subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
            override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {
                terminated += descriptor
            }
        })
        val processes = ProcessHandle.current().children().toList()
        val service = LanguageServerService.getInstance(project)
        runBlocking { StopServersLambda(service, service.runningServers)() }
        waitUntil("serverTerminated") { terminated == listOf(configuration.descriptor) }
        assertFalse(processes.any { it.isAlive })
        assertTrue(project.servers().isEmpty())
        project.close()
    }
}
