/*
 * Carries out a server's WorkspaceEdit on the IDE's documents and files. When documentChanges is
 * present, its entries are applied in order, each either a text edit of one document or a create,
 * rename or delete of a file. Otherwise the older changes map is used. Text edits resolve their
 * LSP ranges through the given position encoding. File operations go through the local file system
 * and are requested with this object.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.nio.file.Files
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit

/** Applies the workspace edits of servers to the documents and files of the IDE; callers hold the write lock. */
object EditApplier {
    fun applyEdit(positionEncoding: PositionEncoding, edit: WorkspaceEdit) {
        val documentChanges = edit.documentChanges
        // documentChanges takes precedence: when it is present, any changes map in the same edit
        // is not applied.
        if (documentChanges == null) {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(positionEncoding, uri, edits) }
            return
        }
        // Order matters here, because a CreateFile must come before the text edits of the file it
        // creates.
        for (change in documentChanges) {
            if (change.isLeft) {
                applyTextEdits(positionEncoding, change.left.textDocument.uri, change.left.edits)
            } else when (val operation = change.right) {
                is CreateFile -> createFile(operation)
                is RenameFile -> renameFile(operation)
                is DeleteFile -> DocumentUri.of(operation.uri).findFile()?.delete(this)
            }
        }
    }

    /**
     * Throws when the URI has no file or no document, which leaves any earlier changes of the same
     * edit in place.
     */
    private fun applyTextEdits(positionEncoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        val file = DocumentUri.of(uri).findFile() ?: throw IllegalArgumentException("No file for $uri")
        val document = FileDocumentManager.getInstance().getDocument(file) ?: throw IllegalArgumentException("No document for $uri")
        // All ranges refer to the document before the edit: apply from the end, inserts at one offset in their order
        edits.map { rangeToTextRange(positionEncoding, document, it.range) to it.newText }
            .withIndex()
            .sortedWith(compareBy({ -it.value.first.startOffset }, { -it.index }))
            .forEach { (_, edit) -> document.replaceString(edit.first.startOffset, edit.first.endOffset, edit.second) }
    }

    /**
     * An existing file is left as it is, or emptied when overwrite is set. No new file is created
     * over it.
     */
    private fun createFile(operation: CreateFile) {
        val path = DocumentUri.of(operation.uri).toPath()
        val existing = LocalFileSystem.getInstance().findFileByPath(path.toString())
        if (existing != null) {
            if (operation.options?.overwrite == true) FileDocumentManager.getInstance().getDocument(existing)?.setText("")
            return
        }
        // Missing parent directories are created on disk first, so the parent can be found for
        // createChildData.
        Files.createDirectories(path.parent)
        LocalFileSystem.getInstance().findFileByPath(path.parent.toString())!!.createChildData(this, path.fileName.toString())
    }

    /**
     * A missing source is skipped. An existing target is deleted only with overwrite; without it,
     * the whole rename is skipped.
     */
    private fun renameFile(operation: RenameFile) {
        val file = DocumentUri.of(operation.oldUri).findFile() ?: return
        val target = DocumentUri.of(operation.newUri).toPath()
        LocalFileSystem.getInstance().findFileByPath(target.toString())?.let {
            if (operation.options?.overwrite != true) return
            it.delete(this)
        }
        // A move is done first only when the parent differs, then a rename only when the name
        // differs.
        if (file.parent?.toNioPath() != target.parent) {
            Files.createDirectories(target.parent)
            file.move(this, LocalFileSystem.getInstance().findFileByPath(target.parent.toString())!!)
        }
        if (file.name != target.fileName.toString()) file.rename(this, target.fileName.toString())
    }
}
