package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import kotlinx.coroutines.runBlocking

/** A node of a hierarchy tree: the item's name and where it is. */
class LanguageServerHierarchyNodeDescriptor(
    project: Project,
    parentDescriptor: HierarchyNodeDescriptor?,
    val item: LanguageServerHierarchyItem,
    isBase: Boolean,
) : HierarchyNodeDescriptor(project, parentDescriptor, item, isBase) {
    override fun toString() = "${item.name} (${item.uri.toPath().fileName}:${item.range.start.line + 1})"
}

/** A hierarchy whose children the language server gives, a level each time a node is expanded. */
abstract class AbstractLanguageServerTreeStructure<T>(
    project: Project,
    val configuration: LanguageServerConfiguration<*>,
    val adapter: T,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : HierarchyTreeStructure(project, baseNodeDescriptor) {

    abstract suspend fun getChildren(item: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem>

    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any> {
        val node = descriptor as LanguageServerHierarchyNodeDescriptor
        return runBlocking { getChildren(node.item) }
            .map { LanguageServerHierarchyNodeDescriptor(project, node, it, false) }
            .toTypedArray()
    }
}
