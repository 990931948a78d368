/*
 * Runs a project from commands typed one per line, acting as the IDE would for each user action.
 * main takes the single folder argument and loads the two plugin descriptors before it opens that
 * folder as a project. It then reads commands until "quit" or the end of input. Each command is
 * passed to a fresh HostDriver inside invokeAndWait, and all documents are saved after it.
 * HostDriver resolves relative paths against the project base path. Caret, rename, callers,
 * callees and actions all act on the selected text editor, so "open" must come first.
 */
package example

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.RenamerFactory
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * The host's part of the example, and no more: opens the folder given as the project, loads the plug-ins' plugin.xml
 * as the IDE does, and for each command on standard input does what the IDE does for that user action.
 */
fun main(args: Array<String>) {
    // singleOrNull yields null for zero or for two or more arguments, so any count but one prints
    // the usage and exits with status 2.
    val folder = Path.of(args.singleOrNull() ?: run { System.err.println("usage: HostDriver FOLDER"); exitProcess(2) })
    PluginManager.loadPlugins("META-INF/plugin.xml", "META-INF/example-plugin.xml")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toAbsolutePath().normalize().toString())
    println("Opened project ${project.basePath}. Commands: open PATH, caret LINE COLUMN, rename, callers, callees, actions, " +
        "create PATH, move FROM TO, delete PATH, show PATH, quit")
    while (true) {
        // A null line (end of input) ends the loop like "quit". Runs of whitespace count as one
        // separator, so "caret 3   5" gives three tokens. An empty line gives [""], which reaches
        // the "Unknown command" branch.
        val command = Messages.input.readLine()?.trim()?.split(Regex("\\s+")) ?: break
        if (command.first() == "quit") break
        try {
            // An exception that reaches this catch is printed, and the loop goes on with the next
            // command.
            ApplicationManager.getApplication().invokeAndWait { HostDriver(project).run(command) }
        } catch (e: Exception) {
            println("Error: $e")
        }
        // Runs after every command, even a failed one, so edits from rename or intentions are
        // written to disk before the next command.
        FileDocumentManager.getInstance().saveAllDocuments()
    }
    // Reached only after "quit" or the end of input.
    project.close()
    println("Closed project")
    exitProcess(0)
}

private class HostDriver(private val project: Project) {
    /**
     * Looked up again on every access. With no open file it throws, and main prints that message.
     */
    private val editor get() = FileEditorManager.getInstance(project).selectedTextEditor ?: throw IllegalStateException("no file is open")

    /**
     * Rebuilt on each access from the current editor; its lookup answers only the three key names
     * in the map and returns null for any other key.
     */
    private val dataContext
        get() = editor.let { editor ->
            val data = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to editor.virtualFile)
            DataContext { data[it] }
        }

    /**
     * Path.resolve returns an absolute argument unchanged, so both relative and absolute paths are
     * accepted; a path the file system cannot find throws.
     */
    private fun file(path: String) = LocalFileSystem.getInstance().findFileByPath(Path.of(project.basePath).resolve(path).toString())
        ?: throw IllegalArgumentException("no file $path")

    /**
     * The name is prefixed with "com.intellij.", so "renamerFactory" reads the extension point
     * com.intellij.renamerFactory.
     */
    private fun <T : Any> extensions(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList

    /**
     * Line and column are 1-based. For example, "caret 3 5" moves to the start offset of the line
     * at index 2 plus 4. A command with too few tokens throws, and main prints the error.
     */
    fun run(command: List<String>) {
        when (command.first()) {
            "open" -> OpenFileDescriptor(project, file(command[1])).navigate(true)
            "caret" -> editor.caretModel.moveToOffset(editor.document.getLineStartOffset(command[1].toInt() - 1) + command[2].toInt() - 1)
            "rename" -> extensions<RenamerFactory>("renamerFactory").flatMap { it.createRenamers(dataContext) }.firstOrNull()
                ?.performRename() ?: println("Nothing to rename here")
            "callers" -> hierarchy(CallHierarchyBrowserBase.CALLER_TYPE)
            "callees" -> hierarchy(CallHierarchyBrowserBase.CALLEE_TYPE)
            "actions" -> {
                // Only the first intention whose isAvailable is true is invoked; later available
                // ones are not.
                val file = PsiFile(project, editor.virtualFile)
                extensions<IntentionAction>("intentionAction").firstOrNull { it.isAvailable(project, editor, file) }
                    ?.invoke(project, editor, file) ?: println("No intentions here")
            }
            "create" -> Path.of(project.basePath).resolve(command[1]).let { path ->
                runBlocking { writeAction { file(path.parent.toString()).createChildData(this, path.fileName.toString()) } }
            }
            "move" -> {
                // "move FROM TO" can both move and rename. "move a/x.ts b/y.ts" first moves x.ts
                // into b, then renames it to y.ts. Each step is skipped when that part already
                // matches.
                val file = file(command[1])
                val target = Path.of(project.basePath).resolve(command[2])
                runBlocking {
                    writeAction {
                        if (file.parent!!.toNioPath() != target.parent) file.move(this, file(target.parent.toString()))
                        if (file.name != target.fileName.toString()) file.rename(this, target.fileName.toString())
                    }
                }
            }
            "delete" -> file(command[1]).let { runBlocking { writeAction { it.delete(this) } } }
            "show" -> println(FileDocumentManager.getInstance().getDocument(file(command[1]))!!.text)
            else -> println("Unknown command ${command.first()}")
        }
    }

    /**
     * Only the first registered call hierarchy provider is used. With no target at the caret, it
     * prints a message and returns.
     */
    private fun hierarchy(type: String) {
        val provider = extensions<HierarchyProvider>("callHierarchyProvider").first()
        val target = provider.getTarget(dataContext) ?: return println("No call hierarchy here")
        val browser = provider.createHierarchyBrowser(target) as CallHierarchyBrowserBase
        val structure = browser.createHierarchyTreeStructure(type, target)!!
        printTree(structure, structure.rootElement, 0)
    }

    /**
     * Prints the root, its children and their grandchildren, each level indented two more spaces;
     * depth 2 is the last level expanded.
     */
    private fun printTree(structure: HierarchyTreeStructure, element: Any, depth: Int) {
        println("  ".repeat(depth) + element)
        if (depth < 2) structure.getChildElements(element).forEach { printTree(structure, it, depth + 1) }
    }
}
