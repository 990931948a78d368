/*
 * Suspending callable that starts one server for the holder, passing the holder's own descriptor
 * and the attempt count to the service.
 */
package dev.ide.lsp.impl

internal class StartDescriptorServerLambda(
    private val service: LanguageServerService,
    private val descriptorHolder: ServerDescriptorHolder,
    private val attempt: Int
) {

    suspend operator fun invoke() {
        service.startServer(
            descriptorHolder,
            descriptorHolder.descriptor,
            attempt
        )
    }
}
