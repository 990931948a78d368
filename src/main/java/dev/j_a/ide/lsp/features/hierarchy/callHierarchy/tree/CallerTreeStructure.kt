/*
 * Builds the caller side of a call hierarchy tree. When the shared tree-structure base asks for an
 * item's children, this class sends an incoming-calls request through the configuration and wraps
 * each caller in a new CallHierarchyItemAdapter so that it can be expanded in turn.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams

internal class CallerTreeStructure(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    adapter: LanguageServerCallHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : AbstractLanguageServerTreeStructure<LanguageServerCallHierarchySupport>(project, configuration, adapter, baseNodeDescriptor) {

    override suspend fun getChildren(item: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem> {

        // Smart cast gives access to the wrapped LSP item the request needs; any other item type
        // throws ClassCastException here.
        item as CallHierarchyItemAdapter

        // Callers of the item are the sources of its incoming calls
        val calls = configuration.sendRequestAsync {

            it.textDocumentService.incomingCalls(CallHierarchyIncomingCallsParams(item.item))
        }

        // A null response becomes an empty list, so the node is shown without children.
        return calls
            ?.map { CallHierarchyItemAdapter(it.from) }
            ?: emptyList()

    }
}
