/*
 * Renames through the IDE's renamer factories, typing the new name through Messages.input and
 * capturing the output, then checks the files. The project is a field, so under JUnit's default of
 * one instance per test, each test opens and closes its own. a.ts exports greet, b.ts imports and
 * calls it, and c.tsx holds a tag pair.
 */
package dev.ide.lsp

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.rename.RenamerFactory
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RenameTest {
    private val a = "export function greet() { return 1; }\n"
    private val b = "import { greet } from \"./a\";\ngreet();\n"
    private val project = openProject(mapOf("tsconfig.json" to "{}", "a.ts" to a, "b.ts" to b, "c.tsx" to "export const v = <div></div>;\n"))

    private fun text(name: String) = FileDocumentManager.getInstance().getDocument(project.file(name))!!.text

    /** Renames as the IDE does: the renamer of the factories in plugin.xml, with [answer] typed in its dialog; returns what it printed. */
    private fun Project.rename(name: String, caretBefore: String, answer: String): String {
        val editor = openEditor(name, caretBefore)
        val data = mapOf(CommonDataKeys.PROJECT.name to this, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to editor.virtualFile)
        // Exactly one renamer must come from all the factories together, or single throws.
        val renamer = ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory").extensionList.flatMap { it.createRenamers { data[it] } }.single()
        Messages.input = "$answer\n".reader().buffered()
        val console = System.out
        // Output goes to a buffer so hints and notifications can be checked; finally restores the
        // console even if the rename throws.
        val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
        try {
            onEdt { renamer.performRename() }
        } finally {
            System.setOut(console)
        }
        // The buffer's text is returned and also echoed to the console.
        return printed.toString().also(::print)
    }

    @Test
    fun `rename changes every file that uses the name, a tag pair is renamed through its linked ranges`() {
        assertTrue(project.rename("a.ts", "greet", "salute").contains("(greet)"))
        assertEquals(a.replace("greet", "salute"), text("a.ts"))
        assertEquals(b.replace("greet", "salute"), text("b.ts"))

        // The caret sits before the div of the opening tag; the closing tag follows through its
        // linked ranges.
        assertTrue(project.rename("c.tsx", "div>", "section").contains("(div)"))
        assertEquals("export const v = <section></section>;\n", text("c.tsx"))
        project.close()
    }

    @Test
    fun `a keyword is refused, a read-only file is reported`() {
        assertTrue(project.rename("a.ts", "return", "salute").contains("Error hint: Cannot perform refactoring."))
        // b.ts is made read-only on disk, and renaming greet would touch it, so the rename is
        // reported and b.ts keeps its text.
        project.file("b.ts").toNioPath().toFile().setWritable(false)
        assertTrue(project.rename("a.ts", "greet", "salute").contains("Notification [ERROR] Cannot Rename: The rename would modify read-only files."))
        assertEquals(b, text("b.ts"))
        project.close()
    }
}
