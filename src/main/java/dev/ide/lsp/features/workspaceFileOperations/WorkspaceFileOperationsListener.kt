/*
 * Turns the IDE's file-system events for this project into LSP file-operation messages for the
 * running servers. before handles only creations, sending willCreateFiles. after sends
 * didCreateFiles and didDeleteFiles for creations and deletions, and didRenameFiles for moves and
 * name changes. Every message goes through dispatch. dispatch picks the servers whose static
 * capability or dynamic registration for that method has a filter matching the path. It then
 * launches the handler in each such server's scope, so the listener returns without waiting for
 * any server.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import dev.ide.lsp.impl.LanguageServerService
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import java.nio.file.FileSystems
import java.nio.file.Path
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.FileCreate
import org.eclipse.lsp4j.FileDelete
import org.eclipse.lsp4j.FileOperationFilter
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationPatternKind
import org.eclipse.lsp4j.FileOperationsServerCapabilities
import org.eclipse.lsp4j.FileRename

/** Tells the running servers of the files created, deleted, renamed and moved, where they asked for it. */
internal class WorkspaceFileOperationsListener(private val project: Project) : BulkFileListener {

    /**
     * Runs before the change, so the path of a create event does not exist on disk yet; deletions,
     * moves and renames get no "will" message here.
     */
    override fun before(events: List<VFileEvent>) {
        for (event in events.filterIsInstance<VFileCreateEvent>()) {
            dispatch(event.path, event.isDirectory, "workspace/willCreateFiles", { it.willCreate }) { server, configuration ->
                WillCreateFilesEditHandler()(server, configuration, listOf(FileCreate(uri(event.path))))
            }
        }
    }

    /**
     * Events are handled in list order, each one separately, so a batch of three creations yields
     * three didCreateFiles messages per matching server.
     */
    override fun after(events: List<VFileEvent>) {
        for (event in events) when (event) {
            is VFileCreateEvent -> dispatch(event.path, event.isDirectory, "workspace/didCreateFiles", { it.didCreate }) { server, configuration ->
                DidCreateFilesHandler()(server, configuration, listOf(FileCreate(uri(event.path))))
            }
            is VFileDeleteEvent -> dispatch(event.path, event.isDirectory, "workspace/didDeleteFiles", { it.didDelete }) { server, configuration ->
                DidDeleteFilesHandler()(server, configuration, listOf(FileDelete(uri(event.path))))
            }
            is VFileMoveEvent -> renamed(event.file, event.oldPath, event.newPath)
            is VFilePropertyChangeEvent -> if (event.propertyName == VirtualFile.PROP_NAME) renamed(event.file, event.oldPath, event.newPath)
        }
    }

    /**
     * Filters are matched against the old path, and the directory flag is taken from the file.
     * Both moves and name changes end up here.
     */
    private fun renamed(file: VirtualFile, oldPath: String, newPath: String) =
        dispatch(oldPath, file.isDirectory, "workspace/didRenameFiles", { it.didRename }) { server, configuration ->
            DidRenameFilesHandler()(server, configuration, listOf(FileRename(uri(oldPath), uri(newPath))))
        }

    /** Runs [handler] in the scope of each server whose static or registered [method] options have a filter matching the file. */
    private fun dispatch(
        path: String,
        isDirectory: Boolean,
        method: String,
        options: (FileOperationsServerCapabilities) -> FileOperationOptions?,
        handler: suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>) -> Unit,
    ) {
        // The file system's events are the whole IDE's: only this project's files concern its servers
        if (!path.startsWith(project.basePath + "/")) return
        // runningServers is a copy, so servers that exit during the loop do not disturb it.
        for (holder in LanguageServerService.getInstance(project).runningServers) {
            // Dynamic registration options arrive untyped. A round trip through Gson turns each
            // one into FileOperationOptions so its filters can be read.
            val registered = holder.client.capabilitiesStore.registrations(method)
                .map { gson.fromJson(gson.toJsonTree(it.registerOptions), FileOperationOptions::class.java) }
            // Static options come from the selector for this method and may be null at any level.
            // They are merged with every registration for the same method.
            val filters = (listOfNotNull(holder.serverCapabilities.workspace?.fileOperations?.let(options)) + registered).flatMap { it.filters }
            if (filters.none { matches(it, path, isDirectory) }) continue
            // Launched, not awaited. If the server's scope is no longer active, sendRequestAsync
            // returns null and the handler does not run.
            holder.server.scope.launch { holder.sendRequestAsync { handler(it, holder) } }
        }
    }

    /**
     * A filter with no scheme matches any scheme. When the pattern has no kind, both files and
     * folders match.
     */
    private fun matches(filter: FileOperationFilter, path: String, isDirectory: Boolean): Boolean {
        val pattern = filter.pattern
        if (filter.scheme != null && filter.scheme != "file") return false
        // A Folder pattern rejects files, and a File pattern rejects folders.
        if (pattern.matches != null && (pattern.matches == FileOperationPatternKind.Folder) != isDirectory) return false
        val ignoreCase = pattern.options?.ignoreCase == true
        val glob = if (ignoreCase) pattern.glob.lowercase() else pattern.glob
        return FileSystems.getDefault().getPathMatcher("glob:$glob").matches(Path.of(if (ignoreCase) path.lowercase() else path))
    }

    /**
     * Builds a file URI from the absolute path, as sent in every file-operation message.
     */
    private fun uri(path: String) = Path.of(path).toUri().toString()

    companion object {
        // One Gson instance, shared by all listeners, for converting registration options.
        private val gson = Gson()
    }
}
