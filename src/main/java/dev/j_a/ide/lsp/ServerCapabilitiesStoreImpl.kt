/*
 * Keeps a server's dynamic capability registrations, so features can check them by LSP method.
 */
package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration

class ServerCapabilitiesStoreImpl : ServerCapabilitiesStore {
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        // Keyed by registration id, so a repeated id replaces the earlier registration.
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    /**
     * Several ids can register the same method, and all of them are returned.
     */
    override fun registrations(method: String) = registrations.values.filter { it.method == method }
}
