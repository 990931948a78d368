/*
 * Drives the single call hierarchy provider as the IDE would, with a data context of project,
 * editor and file. It then reads the caller and callee trees for the function at the caret.
 */
package dev.ide.lsp

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CallHierarchyTest {
    private val source = """
        function format(s: string) { return s; }

        function greet(name: string) { return format(name); }

        function main() { greet("a"); greet("b"); }
    """.trimIndent()

    @Test
    fun `callers and callees of the function at the caret, and no hierarchy off a function`() {
        val project = openProject(mapOf("a.ts" to source))
        val editor = project.openEditor("a.ts", caretBefore = "greet(name")
        val provider = ExtensionPointName<HierarchyProvider>("com.intellij.callHierarchyProvider").extensionList.single()
        val data = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to editor.virtualFile)
        // The lambda answers each data key by looking up its name in the map.
        val target = onEdt { provider.getTarget { data[it] } }!!
        val browser = provider.createHierarchyBrowser(target) as CallHierarchyBrowserBase

        fun children(type: String) = onEdt {
            val structure = browser.createHierarchyTreeStructure(type, target)!!
            structure.getChildElements(structure.rootElement).map { it.toString() }
        }
        assertEquals(listOf("main (a.ts:5)"), children(CallHierarchyBrowserBase.CALLER_TYPE))
        assertEquals(listOf("format (a.ts:1)"), children(CallHierarchyBrowserBase.CALLEE_TYPE))

        // The caret moves to the first blank line, between format and greet; no function is there,
        // so no target is found.
        onEdt { editor.caretModel.moveToOffset(source.indexOf("\n\n") + 1) }
        assertNull(onEdt { provider.getTarget(DataContext { data[it] }) })
        project.close()
    }
}
