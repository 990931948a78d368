package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** How the characters of an LSP position are counted: in UTF-8 bytes, UTF-16 code units or code points. */
enum class PositionEncoding(val kind: String) {
    UTF8("utf-8"), UTF16("utf-16"), UTF32("utf-32");

    private fun units(codePoint: Int): Int = when (this) {
        UTF8 -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    fun toPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val text = document.charsSequence
        var index = document.getLineStartOffset(line)
        var character = 0
        while (index < offset) {
            val codePoint = Character.codePointAt(text, index)
            character += units(codePoint)
            index += Character.charCount(codePoint)
        }
        return Position(line, character)
    }

    /** The document offset of [position]; past the end of its line it is the line's end. */
    fun toOffset(document: Document, position: Position): Int {
        if (position.line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val end = document.getLineEndOffset(position.line)
        var offset = document.getLineStartOffset(position.line)
        var character = 0
        while (offset < end && character < position.character) {
            val codePoint = Character.codePointAt(text, offset)
            character += units(codePoint)
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    companion object {
        /** The encoding a server chose; UTF-16 where it names none. */
        @JvmStatic fun of(kind: String?) = entries.firstOrNull { it.kind == kind } ?: UTF16
    }
}

fun rangeToTextRange(positionEncoding: PositionEncoding, document: Document, apiRange: Range) =
    TextRange(positionEncoding.toOffset(document, apiRange.start), positionEncoding.toOffset(document, apiRange.end))
