/*
 * Describes server features as an LSP method plus a predicate over ServerCapabilities. A feature
 * can then be checked against the static capabilities and matched by method against dynamic
 * registrations. ServerFeatures lists the text document features used here, and
 * ServerCapabilitiesStore holds the dynamic registrations.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A feature of a server: offered in its capabilities or registered dynamically under [method]. */
class ServerFeature(val method: String, internal val isProvided: (ServerCapabilities) -> Boolean) {
    /**
     * Null capabilities, for example before initialization has answered, mean the feature is not
     * provided.
     */
    fun isProvidedBy(capabilities: ServerCapabilities?) = capabilities != null && isProvided(capabilities)

    override fun toString() = method
}

/**
 * An options object (right) counts as enabled, a boolean (left) only when true, and null as
 * disabled. forLeft(false) gives false, and forRight(RenameOptions()) gives true.
 */
private fun Either<Boolean, *>?.isEnabled() = this != null && (isRight || left == true)

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.isEnabled() }
        /**
         * Needs rename options with prepareProvider set; the plain boolean form of renameProvider
         * never enables prepareRename.
         */
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.isEnabled() }
        val codeAction = ServerFeature("textDocument/codeAction") { it.codeActionProvider.isEnabled() }
        /**
         * Resolve needs code action options with resolveProvider true, just as prepareRename does.
         */
        val codeActionResolve = ServerFeature("codeAction/resolve") { it.codeActionProvider?.right?.resolveProvider == true }
        val callHierarchy = ServerFeature("textDocument/prepareCallHierarchy") { it.callHierarchyProvider.isEnabled() }
    }
}

/** The capabilities that a server registered dynamically. */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)
    fun unregister(unregistration: Unregistration)

    /** The registrations in force for [method]. */
    fun registrations(method: String): List<Registration>
}
