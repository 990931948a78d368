// Stand-in for the IntelliJ Platform (the host): PSI elements and files. The stand-in has no PSI trees,
// so there is nothing for commitAllDocuments to commit.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement

class PsiFile(val project: Project, val virtualFile: VirtualFile) : PsiElement

class PsiDocumentManager private constructor() {
    fun commitAllDocuments() {}

    companion object {
        private val instance = PsiDocumentManager()
        @JvmStatic fun getInstance(project: Project) = instance
    }
}
