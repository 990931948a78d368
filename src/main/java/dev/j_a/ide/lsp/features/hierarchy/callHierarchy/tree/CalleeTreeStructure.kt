/*
 * Builds the callee side of a language server call hierarchy. When a node is expanded, the base
 * structure calls getChildren with the node's item. getChildren sends an outgoing calls request
 * through OutgoingCallsLambda and wraps the target of each call with CallHierarchyItemAdapter. A
 * server that no longer runs yields null, which becomes an empty list, so the node shows no
 * children.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor

internal class CalleeTreeStructure(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    adapter: LanguageServerCallHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : AbstractLanguageServerTreeStructure<LanguageServerCallHierarchySupport>(project, configuration, adapter, baseNodeDescriptor) {

    // Callees of the item are the targets of its outgoing calls
    override suspend fun getChildren(item: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem> =
        configuration.sendRequestAsync { OutgoingCallsLambda(item).invoke(it) }
            ?.map { CallHierarchyItemAdapter(it.to) }
            ?: emptyList()
}
