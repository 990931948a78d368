package dev.j_a.ide.lsp.api.features.hierarchy

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Range

/** An item of a hierarchy that a language server gives. */
interface LanguageServerHierarchyItem {
    val name: String
    val uri: DocumentUri
    val range: Range
}
