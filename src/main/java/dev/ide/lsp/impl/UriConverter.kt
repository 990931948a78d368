/*
 * Builds an LSP workspace folder from a virtual folder, using its document URI and its name.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.WorkspaceFolder

internal object UriConverter {
    fun convert(folder: VirtualFile) = WorkspaceFolder(DocumentUri.of(folder).uri, folder.name)
}
