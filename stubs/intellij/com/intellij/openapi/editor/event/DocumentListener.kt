// Stand-in for the IntelliJ Platform (the host): document change events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, val oldLength: Int, val newFragment: CharSequence)

interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}
