// Stand-in for the IntelliJ Platform (the host): renamers, offered by the renamer factories of plugin.xml.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext

interface Renamer {
    fun getPresentableText(): String
    fun performRename()
}

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>
}
