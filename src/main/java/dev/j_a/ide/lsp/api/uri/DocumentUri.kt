package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.nio.file.Path
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * The URI of a document as the language servers name it; file URIs are normalized so that equal files have equal URIs.
 */
data class DocumentUri private constructor(val uri: String) {

    fun asIdentifier() = TextDocumentIdentifier(uri)

    /** The local path of a file URI. */
    fun toPath(): Path = Path.of(URI(uri))

    fun findFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(toPath().toString())

    override fun toString() = uri

    companion object {
        @JvmStatic fun of(file: VirtualFile) = DocumentUri(file.toNioPath().toUri().toString())

        @JvmStatic fun of(uri: String) =
            DocumentUri(if (uri.startsWith("file:")) Path.of(URI(uri)).toUri().toString() else uri)
    }
}
