/*
 * Offers the code actions of every language server that supports them for the file as one
 * intention. On invoke it asks each server for actions over the caret or selection, shows their
 * titles in one dialog and carries out the chosen one. The work runs in a coroutine under a modal
 * progress: reads happen in readAction, UI on the EDT and edits in a write command. A chosen
 * Command goes straight to workspace/executeCommand, while a chosen CodeAction has its edit
 * applied and then its command sent.
 */
package dev.welroro.ide.lsp.features.codeAction

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.EditApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * The Alt+Enter entry of the code actions of the running servers: lists them at the caret or selection and
 * carries out the one the user chooses.
 */
class LanguageServerPlaceholderIntention : IntentionAction {
    override fun getText() = i18n("codeAction.intention.text")

    override fun getFamilyName() = getText()

    /**
     * False because invoke waits on server replies and shows a dialog; only the edit in perform is
     * wrapped in a write command.
     */
    override fun startInWriteAction() = false

    /**
     * Offered only when both an editor and a file exist and at least one server passes both the
     * server and the client code action checks for that file.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) =
        editor != null && file != null && findServers(project, file.virtualFile).isNotEmpty()

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (editor == null || file == null) return
        // Blocks the caller under a modal progress, titled like the intention, while the
        // suspending work runs.
        runWithModalProgressBlocking(project, getText()) { IntentionInvokeLambda(this@LanguageServerPlaceholderIntention, project, file, editor)(this) }
    }

    suspend fun invokeIntention(project: Project, file: PsiFile, editor: Editor) {
        val actions = findServers(project, file.virtualFile).flatMap { configuration ->
            val range = readAction {
                // With no selection, start and end are both the caret offset, so the range sent is
                // empty at the caret.
                val selection = editor.selectionModel
                Range(
                    configuration.positionEncoding.toPosition(editor.document, selection.selectionStart),
                    configuration.positionEncoding.toPosition(editor.document, selection.selectionEnd),
                )
            }
            // All the kinds the client knows, so that servers offer their source actions too
            val context = CodeActionContext(emptyList(), listOf(CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.Source))
            val params = CodeActionParams(DocumentUri.of(file.virtualFile).asIdentifier(), range, context)
            // A null reply counts as no actions. Code actions the server marks disabled are
            // dropped, bare commands are kept, and each action that remains stays paired with its
            // server.
            configuration.sendRequestAsync { CodeActionRequestLambda(params)(it) }.orEmpty()
                .filter { it.isLeft || it.right.disabled == null }
                .map { configuration to it }
        }
        if (actions.isEmpty()) {
            withContext(Dispatchers.EDT) { HintManager.getInstance().showInformationHint(editor, i18n("codeAction.none")) }
            return
        }
        // The titles keep the order of actions, so the index the dialog returns picks the matching
        // server and action pair.
        val titles = actions.map { (_, action) -> if (action.isLeft) action.left.title else action.right.title }
        val chosen = withContext(Dispatchers.EDT) {
            Messages.showDialog(project, i18n("codeAction.choose"), getText(), titles.toTypedArray(), 0, null)
        }
        // An index outside the list, such as a negative one, makes getOrNull give null, and the
        // method ends without acting.
        val (configuration, action) = actions.getOrNull(chosen) ?: return
        try {
            if (action.isLeft) execute(configuration, action.left) else perform(configuration, file.virtualFile, action.right)
        } catch (e: ResponseErrorException) {
            withContext(Dispatchers.EDT) { HintManager.getInstance().showErrorHint(editor, e.message.orEmpty()) }
        }
    }

    /** Applies the action's edit, then runs its command; an action with neither is resolved first where the server can. */
    private suspend fun perform(configuration: LanguageServerConfiguration<*>, file: VirtualFile, codeAction: CodeAction) {
        var action = codeAction
        // Resolve is asked for only when the action carries neither an edit nor a command and the
        // server supports codeAction/resolve; a null reply to resolve ends the method.
        if (action.edit == null && action.command == null && configuration.isSupported(file, ServerFeatures.TextDocument.codeActionResolve, null)) {
            action = configuration.sendRequestAsync { it.textDocumentService.resolveCodeAction(action) } ?: return
        }
        // The edit is applied first, as one undoable command named after the action's title, and
        // only then is the command sent.
        action.edit?.let { edit -> writeCommandAction(configuration.project, action.title) { EditApplier.applyEdit(configuration.positionEncoding, edit) } }
        action.command?.let { execute(configuration, it) }
    }

    private suspend fun execute(configuration: LanguageServerConfiguration<*>, command: Command) {
        // The reply to executeCommand is discarded.
        configuration.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
    }

    private fun findServers(project: Project, file: VirtualFile) = LanguageServerManager.getInstance(project).findServerConfigurations {
        it.isSupported(file, ServerFeatures.TextDocument.codeAction, ClientFeatures.TextDocument.codeAction)
    }
}
