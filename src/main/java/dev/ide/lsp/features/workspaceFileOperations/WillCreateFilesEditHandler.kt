/*
 * Asks a language server for a workspace edit before files are created and, when the server
 * returns one, applies it using the configuration's position encoding.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.writeAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.ide.lsp.impl.EditApplier
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate
import org.eclipse.lsp4j.WorkspaceEdit

internal class WillCreateFilesEditHandler {
    internal suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileCreate>,
    ) {
        // A null response means the server has no edit, so the method returns without taking a
        // write action.
        val edit: WorkspaceEdit = server.workspaceService.willCreateFiles(CreateFilesParams(files)) ?: return
        // The server's edit is applied under a write action
        writeAction { EditApplier.applyEdit(configuration.positionEncoding, edit) }
    }
}
