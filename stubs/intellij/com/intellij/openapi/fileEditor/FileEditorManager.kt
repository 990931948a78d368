// Stand-in for the IntelliJ Platform (the host): documents of files, editors of a project and navigation.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    /**
     * Any existing non-directory file gets a text document decoded in the platform charset, while
     * IntelliJ gives null for binary file types and decodes with the file's own charset.
     */
    fun getDocument(file: VirtualFile): Document? = if (file.isDirectory || !file.isValid) null else
        documents.computeIfAbsent(file) { Document(String(it.contentsToByteArray()), it) }

    fun getFile(document: Document): VirtualFile? = document.file

    fun saveAllDocuments() = documents.values.forEach(::saveDocument)

    fun saveDocument(document: Document) {
        val file = document.file ?: return
        if (file.isValid && file.isWritable && String(file.contentsToByteArray()) != document.text) {
            file.setBinaryContent(document.text.toByteArray())
        }
    }

    companion object {
        private val instance = FileDocumentManager()
        @JvmStatic fun getInstance() = instance
    }
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField val FILE_EDITOR_MANAGER = Topic(FileEditorManagerListener::class.java)
    }
}

class FileEditorManager(private val project: Project) {
    private val editors = LinkedHashMap<VirtualFile, Editor>()
    @Volatile var selectedTextEditor: Editor? = null
        private set
    val openFiles: List<VirtualFile> get() = synchronized(editors) { editors.keys.toList() }

    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val document = FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null
        var opened = false
        val editor = synchronized(editors) {
            editors.getOrPut(descriptor.file) { opened = true; Editor(project, descriptor.file, document) }
        }
        if (descriptor.offset >= 0) editor.caretModel.moveToOffset(descriptor.offset)
        if (focusEditor || selectedTextEditor == null) selectedTextEditor = editor
        if (opened) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, descriptor.file)
        return editor
    }

    fun closeFile(file: VirtualFile) {
        val editor = synchronized(editors) { editors.remove(file) } ?: return
        if (selectedTextEditor === editor) selectedTextEditor = null
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
    }
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int = -1) {
    fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
        println("Opened ${file.path} in an editor")
    }
}
