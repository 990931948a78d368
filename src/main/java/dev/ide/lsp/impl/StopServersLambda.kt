/*
 * Suspending callable that passes the list of server holders it was built with to the service to
 * stop.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

internal class StopServersLambda(
    private val service: LanguageServerService,
    private val servers: List<ServerHolder<LanguageServer>>
) {

    suspend operator fun invoke() {
        service.stopServers(servers)
    }
}
