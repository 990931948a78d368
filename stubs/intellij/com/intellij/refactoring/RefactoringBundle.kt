// Stand-in for the IntelliJ Platform (the host): the texts of its refactoring bundle that this plug-in uses.
package com.intellij.refactoring

object RefactoringBundle {
    private val messages = mapOf("rename.title" to "Rename", "title.rename" to "Rename")

    @JvmStatic fun message(key: String): String = messages[key] ?: key

    @JvmStatic fun getCannotRefactorMessage(message: String?) = "Cannot perform refactoring." + (message?.let { "\n$it" } ?: "")
}
