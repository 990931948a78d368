/*
 * Checks three pieces without a running server: the JSON of the client capabilities, how each
 * position encoding counts a character outside the basic plane, and how EditApplier applies
 * workspace edits. The edits come both as a per-file changes map and as an ordered list of
 * document and resource changes.
 */
package dev.ide.lsp

import com.google.gson.JsonParser
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.ide.lsp.impl.EditApplier
import dev.ide.lsp.impl.LspClientCapabilities
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BuildTest {
    @Test
    fun `client capabilities serialise with encodings, resource operations and code action kinds`() {
        // Wrapping the capabilities in a response and serialising it with lsp4j's message handler
        // gives the JSON a server would receive; the result field is then read back as a tree.
        val message = ResponseMessage().apply { id = "1"; result = LspClientCapabilities.createClientCapabilities() }
        val json = JsonParser.parseString(MessageJsonHandler(emptyMap()).serialize(message)).asJsonObject["result"].asJsonObject
        // The order is checked too, with UTF-16 listed first.
        assertEquals("""["utf-16","utf-8","utf-32"]""", json["general"].asJsonObject["positionEncodings"].toString())
        val workspaceEdit = json["workspace"].asJsonObject["workspaceEdit"].asJsonObject
        assertEquals("""["create","delete","rename"]""", workspaceEdit["resourceOperations"].toString())
        val kinds = json["textDocument"].asJsonObject["codeAction"].asJsonObject["codeActionLiteralSupport"]
            .asJsonObject["codeActionKind"].asJsonObject["valueSet"].asJsonArray.map { it.asString }
        // Only the first three kinds and the eighth one are checked, each by its position.
        assertEquals(listOf("", "quickfix", "refactor"), kinds.take(3))
        assertEquals("source.organizeImports", kinds[7])
    }

    @Test
    fun `positions count characters outside the basic plane in each encoding`() {
        val document = Document("a\n\uD83D\uDE00b")
        val offsetOfB = 4
        // From offset 2 to 4, toPosition meets one code point. That is 4 bytes in UTF-8, since it
        // is at least 0x10000, 2 code units in UTF-16 and 1 in UTF-32.
        for ((encoding, character) in mapOf(PositionEncoding.UTF8 to 4, PositionEncoding.UTF16 to 2, PositionEncoding.UTF32 to 1)) {
            val position = encoding.toPosition(document, offsetOfB)
            assertEquals(Position(1, character), position, encoding.kind)
            // toOffset walks the same units back from the line start and must land on offset 4
            // again.
            assertEquals(offsetOfB, encoding.toOffset(document, position), encoding.kind)
        }
    }

    @Test
    fun `edits change two documents, and create and rename a file`() {
        val project = openProject(mapOf("a.ts" to "let a = 1;\n", "b.ts" to "let b = 2;\n"), typescript = false)
        fun range(line: Int, start: Int, end: Int) = Range(Position(line, start), Position(line, end))
        fun uri(name: String) = project.file(name).toNioPath().toUri().toString()
        // Both ranges in a.ts refer to the text before any edit. Character 4 is the a of "let a"
        // and becomes x, and the insertion at the start is listed after it yet still lands first.
        // In b.ts, characters 8 to 9 are the 2.
        EditApplier.applyEdit(PositionEncoding.UTF16, WorkspaceEdit(mapOf(
            uri("a.ts") to listOf(TextEdit(range(0, 4, 5), "x"), TextEdit(range(0, 0, 0), "// a\n")),
            uri("b.ts") to listOf(TextEdit(range(0, 8, 9), "3")),
        )))
        val documents = FileDocumentManager.getInstance()
        assertEquals("// a\nlet x = 1;\n", documents.getDocument(project.file("a.ts"))!!.text)
        assertEquals("let b = 3;\n", documents.getDocument(project.file("b.ts"))!!.text)

        val created = "${project.basePath}/dir/c.ts"
        val renamed = "${project.basePath}/d.ts"
        val createdUri = Path.of(created).toUri().toString()
        // The list runs in order: the file is created under a directory that does not exist yet,
        // then edited, then renamed. So d.ts must hold the edited text and the first path must be
        // gone.
        EditApplier.applyEdit(PositionEncoding.UTF16, WorkspaceEdit(listOf(
            Either.forRight(CreateFile(createdUri)),
            Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(createdUri, null), listOf(TextEdit(range(0, 0, 0), "c")))),
            Either.forRight(RenameFile(createdUri, Path.of(renamed).toUri().toString())),
        )))
        assertEquals("c", documents.getDocument(project.file("d.ts"))!!.text)
        assertEquals(false, Files.exists(Path.of(created)))
        project.close()
    }
}
