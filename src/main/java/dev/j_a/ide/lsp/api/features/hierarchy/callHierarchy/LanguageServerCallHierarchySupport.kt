package dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CallHierarchyItemAdapter
import org.eclipse.lsp4j.CallHierarchyPrepareParams

/** How the call hierarchy of a server is entered. */
open class LanguageServerCallHierarchySupport {
    /** The items that the hierarchy starts from at the position: the server's answer to `prepareCallHierarchy`. */
    open suspend fun prepare(
        configuration: LanguageServerConfiguration<*>,
        params: CallHierarchyPrepareParams,
    ): List<LanguageServerHierarchyItem> =
        configuration.sendRequestAsync { it.textDocumentService.prepareCallHierarchy(params) }.orEmpty()
            .map { CallHierarchyItemAdapter(it) }
}
