/*
 * Holds an intention with the project, file and editor it acts on, so the intention can be run
 * later from suspending code given a coroutine scope.
 */
package dev.welroro.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the placeholder intention for the given project, file and editor.
 */
internal class IntentionInvokeLambda(
    private val intention: LanguageServerPlaceholderIntention,
    private val project: Project,
    private val file: PsiFile,
    private val editor: Editor,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Each call hands the same captured values to the intention's own invokeIntention.
        intention.invokeIntention(project, file, editor)
    }
}
