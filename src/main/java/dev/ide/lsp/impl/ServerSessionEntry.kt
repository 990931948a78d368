package dev.ide.lsp.impl

import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

/** A request of the client that receives partial results under its progress token. */
internal class ServerSessionEntry(val scope: CoroutineScope, private val results: SendChannel<JsonArray?>) {
    suspend fun dispatchResult(result: JsonArray?) = results.send(result)
}
