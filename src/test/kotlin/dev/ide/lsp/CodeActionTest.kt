/*
 * Runs the one intention registered by the plugin on main.ts, picking actions by typing their
 * titles through Messages.input. It then checks the server's edits against the editor text.
 */
package dev.ide.lsp

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CodeActionTest {
    @Test
    fun `the chosen code action of the server is carried out`() {
        val files = mapOf(
            "a.ts" to "export const a = 1;\n",
            "b.ts" to "export const b = 2;\n",
            "main.ts" to "import { b } from \"./b\";\nimport { a } from \"./a\";\nconsole.log(a);\nconsole.log(1 + 2);\n",
        )
        val project = openProject(files)
        val editor = project.openEditor("main.ts", caretBefore = "import")
        val file = PsiFile(project, editor.virtualFile)
        val intention = ExtensionPointName<IntentionAction>("com.intellij.intentionAction").extensionList.single()
        assertTrue(onEdt { intention.isAvailable(project, editor, file) })

        // Organize Imports sorts the two imports so that a comes before b.
        Messages.input = "Organize Imports\n".reader().buffered()
        onEdt { intention.invoke(project, editor, file) }
        assertEquals("import { a } from \"./a\";\nimport { b } from \"./b\";\nconsole.log(a);\nconsole.log(1 + 2);\n", editor.document.text)

        // A refactoring comes as a command: the server answers it with a workspace edit
        val start = editor.document.text.indexOf("1 + 2")
        // Selects the five characters of "1 + 2".
        editor.selectionModel.setSelection(start, start + 5)
        Messages.input = "Extract to constant in enclosing scope\n".reader().buffered()
        onEdt { intention.invoke(project, editor, file) }
        // Waited for rather than asserted at once, because the edit may land after invoke returns.
        waitUntil("extracted") { editor.document.text.contains("const newLocal = 1 + 2;") }
        project.close()
    }
}
