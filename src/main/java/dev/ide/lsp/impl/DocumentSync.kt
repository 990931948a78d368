package dev.ide.lsp.impl

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** Opens a file on the server when the server serves it and it is not open there yet. */
internal fun openDocument(holder: ServerHolder<*>, file: VirtualFile) {
    if (!holder.descriptor.isSupported(file)) return
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    if (!holder.client.manage(file)) return
    val item = TextDocumentItem(DocumentUri.of(file).uri, holder.descriptor.getLanguageId(file), document.modificationStamp.toInt(), document.text)
    holder.server.languageServer.textDocumentService.didOpen(DidOpenTextDocumentParams(item))
}

/** Files opened in an editor are opened on the servers that serve them, and closed with the editor. */
internal class EditorDocumentSyncListener(private val project: Project) : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        LanguageServerService.getInstance(project).runningServers.forEach { openDocument(it, file) }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        val uri = DocumentUri.of(file)
        for (holder in LanguageServerService.getInstance(project).runningServers) {
            if (!holder.client.isManaged(uri)) continue
            holder.server.languageServer.textDocumentService.didClose(DidCloseTextDocumentParams(uri.asIdentifier()))
            holder.client.unmanage(uri)
        }
    }
}

/** Each change of a document that a server has open is sent to it, as the full text with the next version. */
internal class DocumentChangeSyncListener : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        val uri = DocumentUri.of(file)
        for (project in ProjectManager.getInstance().openProjects) {
            for (holder in LanguageServerService.getInstance(project).runningServers) {
                if (!holder.client.isManaged(uri)) continue
                holder.server.languageServer.textDocumentService.didChange(DidChangeTextDocumentParams(
                    VersionedTextDocumentIdentifier(uri.uri, event.document.modificationStamp.toInt()),
                    listOf(TextDocumentContentChangeEvent(event.document.text)),
                ))
            }
        }
    }
}
