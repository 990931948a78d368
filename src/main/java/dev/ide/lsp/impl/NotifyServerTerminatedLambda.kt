/*
 * Calling this object announces on the project's message bus that the held server's descriptor has
 * terminated.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

internal class NotifyServerTerminatedLambda(
    private val service: LanguageServerService,
    private val holder: ServerHolder<*>
) {

    operator fun invoke() {
        // Returns without publishing once the project is disposed.
        if (service.project.isDisposed) return
        service.project.messageBus
            .syncPublisher(LanguageServerManagerListener.TOPIC)
            .serverTerminated(holder.descriptor)
    }
}
