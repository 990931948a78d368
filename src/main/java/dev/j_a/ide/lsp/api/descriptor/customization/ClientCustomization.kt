/*
 * Holds the default presentation hooks that a descriptor can override. They cover how server
 * messages become IDE notifications, how an identifier range is found around an offset, and how a
 * call hierarchy is entered. ClientCustomization only bundles one instance of each support class.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** How the client presents a server's features; a descriptor may override each part. */
open class ClientCustomization {
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport = LanguageSyntaxSupport()
    open val callHierarchySupport = LanguageServerCallHierarchySupport()
}

/** How the messages of a server are shown to the user. */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification }

    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    /** Log messages are suppressed, the others notified. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Notification

    open fun showMessage(project: Project, serverName: String, params: MessageParams, type: MessageDisplayType) {
        // Error maps to ERROR and Warning to WARNING; Info, Log and any other type map to
        // INFORMATION.
        val notificationType = when (params.type) {
            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
        // Every server message goes to the ServerMessage group, titled with the server's name.
        getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
            .createNotification(serverName, params.message, notificationType).notify(project)
    }

    /**
     * The group is named after the enum constant, so RenameError gives "Language Server
     * RenameError", and each call creates a new group object.
     */
    open fun getMessageGroup(messageGroupType: LanguageServerMessageGroupType) =
        NotificationGroup("Language Server ${messageGroupType.name}")
}

/** Where identifiers stand in a document when the server does not say. */
open class LanguageSyntaxSupport {
    open fun findIdentifierRange(document: Document, offset: Int, file: PsiFile?): TextRange? {
        val text = document.charsSequence
        var start = offset
        // Walks left while the previous character can be part of a Java identifier. In "foo bar",
        // offset 5 moves start back to 4.
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        var end = offset
        // Walks right the same way, so offset 5 moves end to 7 and the range is 4..7, "bar". At
        // offset 3, start goes back to 0 and end stays at 3, giving "foo". Between two spaces
        // start equals end, so the result is null.
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}
