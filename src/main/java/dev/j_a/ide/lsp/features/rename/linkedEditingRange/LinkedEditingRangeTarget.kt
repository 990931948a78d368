package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.LinkedEditingRanges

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
        val document = editor.document
        writeCommandAction(editor.project, title) {
            ranges.ranges.map { rangeToTextRange(configuration.positionEncoding, document, it) }
                .sortedByDescending { it.startOffset }
                .forEach { document.replaceString(it.startOffset, it.endOffset, newName) }
        }
    }
}
