/*
 * Wraps the created files in CreateFilesParams and sends them as didCreateFiles, suspending until
 * the call returns; the listener passes one file per call.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate

internal class DidCreateFilesHandler {
    internal suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileCreate>,
    ) {
        server.workspaceService.didCreateFiles(CreateFilesParams(files))
    }
}
