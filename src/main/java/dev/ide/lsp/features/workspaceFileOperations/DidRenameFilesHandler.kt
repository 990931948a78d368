/*
 * Wraps the old and new URIs in RenameFilesParams and sends them as didRenameFiles, suspending
 * until the call returns; the listener passes one rename per call.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams

internal class DidRenameFilesHandler {
    internal suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileRename>,
    ) {
        server.workspaceService.didRenameFiles(RenameFilesParams(files))
    }
}
