/*
 * Holds a hierarchy item so that a single suspending call can ask a language server for that
 * item's outgoing calls.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CallHierarchyOutgoingCall
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.services.LanguageServer

internal class OutgoingCallsLambda(private val item: LanguageServerHierarchyItem) {

    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<CallHierarchyOutgoingCall> {
        // The item must be a CallHierarchyItemAdapter, because the cast throws ClassCastException
        // for any other type.
        return server.textDocumentService.outgoingCalls(CallHierarchyOutgoingCallsParams((item as CallHierarchyItemAdapter).item))
    }
}
