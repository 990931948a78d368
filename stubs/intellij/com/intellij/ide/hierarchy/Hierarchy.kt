// Stand-in for the IntelliJ Platform (the host): hierarchy providers, browsers, tree structures and nodes.
package com.intellij.ide.hierarchy

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

interface HierarchyBrowser

interface HierarchyProvider {
    fun getTarget(dataContext: DataContext): PsiElement?
    fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser
}

abstract class CallHierarchyBrowserBase(val project: Project, val element: PsiElement) : HierarchyBrowser {
    abstract fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure?

    companion object {
        const val CALLER_TYPE = "Callers of {0}"
        const val CALLEE_TYPE = "Callees of {0}"
    }
}

abstract class HierarchyNodeDescriptor(
    val project: Project,
    val parentDescriptor: HierarchyNodeDescriptor?,
    val element: Any?,
    val isBase: Boolean,
) {
    /** The node's text, as the tree shows it. */
    abstract override fun toString(): String
}

abstract class HierarchyTreeStructure(val project: Project, val baseDescriptor: HierarchyNodeDescriptor) {
    val rootElement: Any get() = baseDescriptor

    protected abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any>

    /**
     * This stub builds the children again on each call and fails on a non-descriptor element,
     * while IntelliJ caches them per descriptor and returns none for other elements.
     */
    fun getChildElements(element: Any): Array<Any> = buildChildren(element as HierarchyNodeDescriptor)
}
