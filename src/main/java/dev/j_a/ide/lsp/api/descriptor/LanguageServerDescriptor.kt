package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer

/**
 * What a plug-in author registers on the extension point: the files a language server serves and how to start it.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(val id: String, val name: String) {

    /** The command line that starts the server, which talks LSP on its standard input and output. */
    abstract fun createCommandLine(project: Project): List<String>

    abstract fun isSupported(file: VirtualFile): Boolean

    /** The LSP language id of a served file. */
    open fun getLanguageId(file: VirtualFile): String = file.extension.orEmpty()

    open val serverSupport = ServerSupport(Logger.getInstance("#lsp.$id"))
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFoldersSupport()
    open val clientConfiguration = ClientConfigurationSupport()

    override fun toString() = name

    companion object {
        @JvmField val EP_NAME = ExtensionPointName<LanguageServerDescriptor<*>>("dev.j_a.ide.lsp.serverDescriptor")
    }
}

open class ServerSupport(val logger: Logger)

/** The workspace folders a server is started with: the project's folder. */
open class WorkspaceFoldersSupport {
    open fun findWorkspaceFolders(project: Project): List<VirtualFile> =
        listOfNotNull(LocalFileSystem.getInstance().findFileByPath(project.basePath))
}

/** The answers to `workspace/configuration`: a value per section, none by default. */
open class ClientConfigurationSupport(private val values: Map<String, Any?> = emptyMap()) {
    open fun getConfigurationValue(item: ConfigurationItem): Any? = values[item.section]
}
