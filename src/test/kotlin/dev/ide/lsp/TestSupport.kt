package dev.ide.lsp

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LanguageServerService
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/** Opens a project on a new folder holding [files], with the servers of the registered descriptors started. */
fun openProject(files: Map<String, String>, typescript: Boolean = true): Project {
    ApplicationManager.getApplication().isUnitTestMode = true
    if (typescript) PluginManager.loadPlugins("META-INF/plugin.xml", "META-INF/example-plugin.xml")
    val folder = Files.createTempDirectory("lsp-test").toRealPath()
    files.forEach { (name, text) -> Files.createDirectories(folder.resolve(name).parent); Files.writeString(folder.resolve(name), text) }
    return ProjectManager.getInstance().loadAndOpenProject(folder.toString())
}

fun Project.file(name: String): VirtualFile = LocalFileSystem.getInstance().findFileByPath("$basePath/$name")!!

internal fun Project.servers() = LanguageServerService.getInstance(this).runningServers

fun <T> onEdt(block: () -> T): T = ApplicationManager.getApplication().invokeAndWait(block)

/** Opens the file in an editor with the caret before the first [caretBefore] text. */
fun Project.openEditor(name: String, caretBefore: String? = null): Editor = onEdt {
    OpenFileDescriptor(this, file(name)).navigate(true)
    FileEditorManager.getInstance(this).selectedTextEditor!!.also { editor ->
        caretBefore?.let { editor.caretModel.moveToOffset(editor.document.text.indexOf(it)) }
    }
}

fun waitUntil(message: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: $message" }
        Thread.sleep(20)
    }
}

/**
 * A language server written in the test: its descriptor starts a relay process whose standard input and output are
 * joined to the test's [server] over a socket on this machine's loopback.
 */
open class ScriptedServerDescriptor(private val server: LanguageServer) : LanguageServerDescriptor<LanguageServer>("scripted", "Scripted Server") {
    private val socket = ServerSocket(0)
    lateinit var client: LanguageClient

    init {
        thread(isDaemon = true) {
            while (true) {
                val connection = socket.accept()
                val launcher = LSPLauncher.createServerLauncher(server, connection.getInputStream(), connection.getOutputStream())
                client = launcher.remoteProxy
                thread(isDaemon = true) { launcher.startListening().get(); connection.close() }
            }
        }
        LanguageServerDescriptor.EP_NAME.registerExtension(this)
    }

    override fun createCommandLine(project: Project) = listOf(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "dev.ide.lsp.TestSupportKt", socket.localPort.toString(),
    )

    override fun isSupported(file: VirtualFile) = file.extension == "ts"
}

/** The relay process of [ScriptedServerDescriptor]: standard input and output to and from the test's socket. */
fun main(args: Array<String>) {
    val socket = Socket("127.0.0.1", args[0].toInt())
    thread { System.`in`.transferTo(socket.getOutputStream()) }
    socket.getInputStream().transferTo(FileOutputStream(FileDescriptor.out))
    exitProcess(0)
}
