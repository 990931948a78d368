package dev.ide.lsp.impl

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/** A started server process, its lsp4j proxy and the scope its work runs in. */
class LanguageServerWrapper<T : LanguageServer>(val languageServer: T, val scope: CoroutineScope, private val process: Process) {
    /** The client's requests that receive partial results, by progress token. */
    val capabilitiesStore = ConcurrentHashMap<Either<String, Int>, Any>()

    /** Asks the server to shut down and exit, and ends its process. */
    suspend fun shutdown() {
        try {
            languageServer.shutdown().orTimeout(5, TimeUnit.SECONDS).await()
            languageServer.exit()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(LanguageServerWrapper::class.java).warn("Shutdown of the server failed", e)
        } finally {
            if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroy()
            scope.cancel()
        }
    }
}
