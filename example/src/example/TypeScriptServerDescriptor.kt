package example

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import java.nio.file.Path
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The plug-in author's part: typescript-language-server (installed by npm in example/node_modules, or in the folder
 * named by the system property example.nodeModules) serves TypeScript and JavaScript files.
 */
class TypeScriptServerDescriptor : LanguageServerDescriptor<LanguageServer>("typescript", "TypeScript Language Server") {
    private val languageIds = mapOf("ts" to "typescript", "tsx" to "typescriptreact", "js" to "javascript", "jsx" to "javascriptreact")

    override fun createCommandLine(project: Project): List<String> {
        val nodeModules = Path.of(System.getProperty("example.nodeModules", "example/node_modules")).toAbsolutePath()
        return listOf("node", nodeModules.resolve("typescript-language-server/lib/cli.mjs").toString(), "--stdio")
    }

    override fun isSupported(file: VirtualFile) = file.extension in languageIds

    override fun getLanguageId(file: VirtualFile) = languageIds.getValue(file.extension!!)
}
