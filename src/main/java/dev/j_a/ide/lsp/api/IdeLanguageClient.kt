package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The client side of one language server: the documents it has opened on the server and its work done progress.
 */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    fun isManaged(uri: DocumentUri): Boolean

    /** Marks the file as opened on the server; false when it already was. */
    fun manage(file: VirtualFile): Boolean

    /** Marks the document as closed on the server; false when it was not opened. */
    fun unmanage(uri: DocumentUri): Boolean

    /** The user cancelled the work done progress of [token]. */
    fun onWorkDoneCancel(token: Either<String, Int>)
}
