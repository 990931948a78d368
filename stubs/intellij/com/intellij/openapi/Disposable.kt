// Stand-in for the IntelliJ Platform (the host): what is disposed with its parent (a project's services with the project).
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
