/*
 * Connects language server call hierarchies to the IDE hierarchy view. The provider asks the
 * servers that support call hierarchy for the file to prepare items at the caret. It wraps the
 * first item it gets, together with that server's configuration, as the target. The browser then
 * builds a caller or callee tree for the target, and that tree asks the same configuration for
 * each level.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CalleeTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CallerTreeStructure
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CallHierarchyPrepareParams

/** The item at the caret that a call hierarchy starts from, with the server that gave it. */
class LanguageServerCallHierarchyTarget(
    val configuration: LanguageServerConfiguration<*>,
    val item: LanguageServerHierarchyItem,
) : PsiElement

/** Call hierarchies from the first running server that offers them for the file. */
class LanguageServerCallHierarchyProvider : HierarchyProvider {
    override fun getTarget(dataContext: DataContext): PsiElement? {
        // Without a project, an editor or a file in the context, no hierarchy is offered.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return null
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return null
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return null
        // Both the server and the client capabilities must support call hierarchy.
        // firstNotNullOfOrNull tries the servers in order until one prepares an item.
        return LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.callHierarchy, ClientFeatures.TextDocument.callHierarchy)
        }.firstNotNullOfOrNull { configuration ->
            val position = configuration.positionEncoding.toPosition(editor.document, editor.caretModel.offset)
            // The caret offset is converted to a position with the server's own position encoding,
            // so the same offset can give different positions for different servers.
            val params = CallHierarchyPrepareParams(DocumentUri.of(file).asIdentifier(), position)
            // runBlocking holds the calling thread until the server answers. Only the first
            // prepared item is used, and an empty answer moves on to the next server.
            runBlocking { configuration.descriptor.clientCustomization.callHierarchySupport.prepare(configuration, params) }
                .firstOrNull()?.let { LanguageServerCallHierarchyTarget(configuration, it) }
        }
    }

    /**
     * The cast expects the target that getTarget made; any other PsiElement throws
     * ClassCastException.
     */
    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser =
        LanguageServerCallHierarchyBrowser(target as LanguageServerCallHierarchyTarget)
}

class LanguageServerCallHierarchyBrowser(target: LanguageServerCallHierarchyTarget) :
    CallHierarchyBrowserBase(target.configuration.project, target) {

    override fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure? {
        val target = psiElement as LanguageServerCallHierarchyTarget
        val support = target.configuration.descriptor.clientCustomization.callHierarchySupport
        // The prepared item becomes the root node, with no parent and marked as the base.
        val base = LanguageServerHierarchyNodeDescriptor(project, null, target.item, true)
        // A type other than caller or callee gets no tree.
        return when (type) {
            CALLER_TYPE -> CallerTreeStructure(project, target.configuration, support, base)
            CALLEE_TYPE -> CalleeTreeStructure(project, target.configuration, support, base)
            else -> null
        }
    }
}
