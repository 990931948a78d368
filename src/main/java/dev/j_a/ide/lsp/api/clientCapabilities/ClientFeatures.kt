/*
 * Describes client features as named predicates over ClientCapabilities and groups the ones used
 * here under window and text document. contains is the call-site form of the predicate check.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature of the client, enabled when the client capabilities announce it. */
class ClientFeature(private val name: String, internal val isEnabled: (ClientCapabilities) -> Boolean) {
    override fun toString() = name
}

fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isEnabled(this)

object ClientFeatures {
    object Window {
        /**
         * Enabled only when workDoneProgress is true; both null and false disable it.
         */
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }

    object TextDocument {
        /**
         * These text document features count as enabled whenever their capability object is
         * present, whatever it contains.
         */
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
        val codeAction = ClientFeature("textDocument.codeAction") { it.textDocument?.codeAction != null }
        val callHierarchy = ClientFeature("textDocument.callHierarchy") { it.textDocument?.callHierarchy != null }
    }
}
