// Stand-in for the IntelliJ Platform (the host): hints print a line.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

class HintManager private constructor() {
    fun showErrorHint(editor: Editor, text: String) = println("Error hint: $text")
    fun showInformationHint(editor: Editor, text: String) = println("Hint: $text")

    companion object {
        private val instance = HintManager()
        @JvmStatic fun getInstance() = instance
    }
}
