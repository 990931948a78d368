package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import dev.ide.lsp.impl.EditApplier
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit

/** The linked ranges of a document (such as a tag pair), renamed together in place. */
class LinkedEditingRangeTarget(
    val text: String,
    val uri: DocumentUri,
    val offset: Int,
    val serverId: String,
    val ranges: LinkedEditingRanges,
) {
    /** Asks for the new name, starting from the current text, and changes every linked range to it in one command. */
    suspend fun startInplaceRename(editor: Editor) {
        val title = RefactoringBundle.message("rename.title")
        val newName = Messages.showInputDialog(editor.project, title, title, null, text, null) ?: return
        val configuration = LanguageServerManager.getInstance(editor.project)
            .findServerConfigurations { it.id == serverId }.firstOrNull() ?: return
        writeCommandAction(editor.project, title) {
            EditApplier.applyEdit(configuration.positionEncoding, WorkspaceEdit(mapOf(uri.uri to ranges.ranges.map { TextEdit(it, newName) })))
        }
    }
}
