// Stand-in for the IntelliJ Platform (the host): documents, editors and the listeners of document changes.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Document(text: String, internal val file: VirtualFile? = null) {
    @Volatile var text: String = text
        private set
    val charsSequence: CharSequence get() = text
    val textLength: Int get() = text.length
    @Volatile var modificationStamp = 0L
        private set
    val isWritable: Boolean get() = file?.isWritable ?: true

    @Volatile private var lineStarts = lineStarts(text)
    val lineCount: Int get() = lineStarts.size
    fun getLineNumber(offset: Int) = lineStarts.indexOfLast { it <= offset }
    fun getLineStartOffset(line: Int) = lineStarts[line]
    fun getLineEndOffset(line: Int) = if (line + 1 < lineCount) lineStarts[line + 1] - 1 else text.length

    fun setText(newText: String) = replaceString(0, text.length, newText)

    /**
     * This stub needs no write action and sends only documentChanged, after the change, while
     * IntelliJ requires a write action and sends beforeDocumentChange first.
     */
    @Synchronized
    fun replaceString(start: Int, end: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this)
        text = text.substring(0, start) + s + text.substring(end)
        lineStarts = lineStarts(text)
        modificationStamp++
        val event = DocumentEvent(this, start, end - start, s)
        LISTENERS.extensionList.forEach { it.documentChanged(event) }
    }

    companion object {
        private fun lineStarts(text: String) = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
        private val LISTENERS = ExtensionPointName<DocumentListener>("com.intellij.editorFactoryDocumentListener")
    }
}

class ReadOnlyModificationException(val document: Document) : RuntimeException("Cannot modify a read-only file")

class CaretModel {
    @Volatile var offset = 0
    fun moveToOffset(offset: Int) { this.offset = offset }
}

class SelectionModel(private val caretModel: CaretModel) {
    @Volatile private var range: IntRange? = null
    val selectionStart: Int get() = range?.first ?: caretModel.offset
    val selectionEnd: Int get() = range?.let { it.last + 1 } ?: caretModel.offset
    fun setSelection(start: Int, end: Int) { range = start until end }
}

class Editor(val project: Project, val virtualFile: VirtualFile, val document: Document) {
    val caretModel = CaretModel()
    val selectionModel = SelectionModel(caretModel)
}
