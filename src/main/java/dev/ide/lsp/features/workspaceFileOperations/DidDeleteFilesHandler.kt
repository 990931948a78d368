/*
 * Wraps the deleted files in DeleteFilesParams and sends them as didDeleteFiles, suspending until
 * the call returns; the listener passes one file per call.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileDelete

internal class DidDeleteFilesHandler {
    internal suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileDelete>,
    ) {
        server.workspaceService.didDeleteFiles(DeleteFilesParams(files))
    }
}
