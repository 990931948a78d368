/*
 * Presents an lsp4j CallHierarchyItem as a hierarchy item that the tree nodes can display.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.CallHierarchyItem

class CallHierarchyItemAdapter(val item: CallHierarchyItem) : LanguageServerHierarchyItem {
    override val name: String get() = item.name
    /**
     * The URI is normalized again on each access rather than stored.
     */
    override val uri: DocumentUri get() = DocumentUri.of(item.uri)
    /**
     * Prefers the narrower selectionRange and falls back to the full range when it is null.
     */
    override val range get() = item.selectionRange ?: item.range
}
