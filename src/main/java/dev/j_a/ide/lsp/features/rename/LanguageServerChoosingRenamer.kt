/*
 * Runs an IDE rename at the caret by asking language servers for the edits, then applies what they
 * return. Interactive `performRename` reads the project, editor and file from the `DataContext`
 * and keeps the IDE blocked behind modal progress. It first tries each server that supports linked
 * editing ranges and starts an in-place rename on the first non-empty answer. Otherwise it asks
 * each rename-capable server in turn to prepare the rename, shows an input dialog with the current
 * name, and applies the returned `WorkspaceEdit` inside a write command. The overload that takes a
 * new name skips the dialog and goes straight to the rename request. User-visible strings come
 * from `decodeString`, which fills a per-slot cache on first use.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.EditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.jetbrains.annotations.Nls
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds only the `DataContext` given at construction; each rename call reads project, editor and
 * file from it again, so one instance reflects whatever that context returns at call time.
 * `DumbAware` lets the platform offer it while indexes are being built.
 */
public class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {
    @Nls
    override fun getPresentableText(): String {
        // The message key for the title is produced by `decodeString` and then localized through
        // `i18n`.
        return i18n(decodeString(30273, 29969))
    }

    /**
     * Must run on the EDT. If the context lacks a project, editor or file, the call silently does
     * nothing.
     */
    override fun performRename() {
        ThreadingAssertions.assertEventDispatchThread()

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return

        val document = editor.document
        // The caret offset is read once here and reused for every server tried below, so all
        // servers see the same caret position even while the blocking coroutine runs.
        val fileOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(virtualFile)

        // Linked editing ranges are preferred, the interactive rename is the fallback
        @Suppress("UnstableApiUsage")
        runWithModalProgressBlocking(project, i18n(decodeString(30275, 9983))) {
            // Interactive rename is attempted only when no server produced a non-empty linked
            // editing result; both run inside the same modal progress, which blocks the EDT until
            // they finish.
            if (!renameWithLinkedEditingRanges(project, fileUri, virtualFile, editor, document, fileOffset)) {
                performInteractiveLanguageServerRename(project, virtualFile, editor, fileOffset, fileUri)
            }
        }
    }

    /**
     * Variant without a dialog: the new name is supplied by the caller, and the assertion requires
     * unit-test mode.
     */
    override fun performRename(newName: String) {
        assert(ApplicationManager.getApplication().isUnitTestMode) { decodeString(30285, 10065) }
        ThreadingAssertions.assertEventDispatchThread()

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return

        val document = editor.document
        val fileOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(virtualFile)

        // Only servers that report rename on both sides, server capability and client feature, are
        // considered; with none, the call returns before any progress is shown.
        val languageServers = LanguageServerManager.getInstance(project).findServerConfigurations(
            shouldUseConfiguration = { isRenameSupported(virtualFile, it) }
        )
        if (languageServers.isEmpty()) {
            return
        }

        @Suppress("UnstableApiUsage")
        runWithModalProgressBlocking(project, i18n(decodeString(30287, 27999))) {
            val identifier = fileUri.asIdentifier()
            // Servers are tried in the order returned. The loop stops at the first `true`;
            // `sendRenameRequest` returns `false` only after a read-only failure or an error
            // response, so those cases fall through to the next server.
            for (languageServer in languageServers) {
                // The position is computed per server inside a read action because each
                // configuration converts offsets with its own position encoding.
                val position = readAction {
                    languageServer.toPosition(document, fileOffset)
                }
                if (sendRenameRequest(languageServer, identifier, position, newName)) {
                    break
                }
            }
        }
    }

    /**
     * Drives the dialog-based rename across servers and reports failure with an editor hint when
     * no server handles it.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        editorOffset: Int,
        fileUri: DocumentUri
    ) {
        // Server selection uses the same server and client rename checks as the test path.
        val languageServers = LanguageServerManager.getInstance(project).findServerConfigurations(
            shouldUseConfiguration = { isRenameSupportedForCollection(virtualFile, it) }
        )

        // Keeps the error response, if any, so its message can be shown in the hint; it stays null
        // when every server simply declined.
        var error: ResponseErrorException? = null

        try {
            val identifier = fileUri.asIdentifier()
            // The first server for which the per-server overload returns `true` ends the whole
            // operation without any hint.
            for (languageServer in languageServers) {
                if (
                    performInteractiveLanguageServerRename(
                        project,
                        languageServer,
                        editor,
                        editorOffset,
                        virtualFile,
                        identifier
                    )
                ) {
                    return
                }
            }
        } catch (ex: ResponseErrorException) {
            error = ex
        }

        // Reached when every server declined or one failed. The hint is shown on the EDT, with the
        // server's message when there was one and null otherwise.
        withContext(Dispatchers.EDT) {
            HintManager.getInstance().showErrorHint(editor, RefactoringBundle.getCannotRefactorMessage(error?.message))
        }
    }

    /**
     * Returns `false` when this server cannot rename at the caret, letting the caller try the next
     * one. Returns `true` once the dialog has been shown, whether or not the user confirmed.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        languageServer: LanguageServerConfiguration<*>,
        editor: Editor,
        editorOffset: Int,
        virtualFile: VirtualFile,
        identifier: TextDocumentIdentifier
    ): Boolean {
        val position = readAction {
            languageServer.toPosition(editor, editorOffset)
        }

        // With `enabledByClient` null only the server's capability is checked, so prepare is sent
        // whenever the server advertises it.
        val prepareRenameCheck = languageServer.isSupported(
            focusedFile = virtualFile,
            forServer = ServerFeatures.TextDocument.prepareRename,
            enabledByClient = null
        )

        val prepared = if (prepareRenameCheck) {
            languageServer.sendRequestAsync { server ->
                server.textDocumentService.prepareRename(PrepareRenameParams(identifier, position))
            }
        } else {
            null
        }
        // The server rejected the rename at this position
        if (prepareRenameCheck && prepared == null) {
            return false
        }

        // Turns the prepare answer, or its absence, into the text pre-filled in the dialog; a null
        // result means no name could be found and this server is skipped.
        val identifierText = readAction {
            editor.extractIdentifierText(prepared, languageServer, editorOffset)
        } ?: return false

        withContext(Dispatchers.EDT) {
            // The dialog runs on the EDT, and the rename request is sent from that same EDT
            // context.
            val newName = Messages.showInputDialog(
                project,
                RefactoringBundle.message("rename.title"),
                RefactoringBundle.message("rename.title"),
                null,
                identifierText,
                null
            )
            // A null name means the user cancelled; nothing is sent, yet `true` is still returned,
            // so no other server is asked and no error hint appears.
            if (newName != null) {
                sendRenameRequest(languageServer, identifier, position, newName)
            }
        }
        return true
    }

    /**
     * Returns `true` once the request completes, including when the server answers with no edit,
     * in which case nothing is applied. Returns `false` after posting a notification for a
     * read-only document or an error response.
     */
    internal suspend fun sendRenameRequest(
        languageServer: LanguageServerConfiguration<*>,
        identifier: TextDocumentIdentifier,
        position: Position,
        newName: String
    ): Boolean {
        return try {
            languageServer.sendRequestAsync { server ->
                server.textDocumentService.rename(RenameParams(identifier, position, newName))
            }?.let { result ->
                writeCommandAction(
                    languageServer.project,
                    RefactoringBundle.message(decodeString(30283, -23976))
                ) {
                    // The edit is applied inside a write command named by the refactoring bundle,
                    // so all document changes happen under a write action as one command.
                    languageServer.applyWorkspaceEdit(result)
                }
            }
            true
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: ReadOnlyModificationException) {
            languageServer.descriptor.clientCustomization.windowUserInterfaceSupport.getMessageGroup(
                messageGroupType = ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError
            ).createNotification(
                title = i18n(decodeString(30286, 11281)),
                content = i18n(decodeString(30272, 9043)),
                type = NotificationType.ERROR
            ).notify(
                languageServer.project
            )

            false
        } catch (ex: ResponseErrorException) {
            languageServer.descriptor.clientCustomization.windowUserInterfaceSupport.getMessageGroup(
                messageGroupType = ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError
            ).createNotification(
                title = i18n(decodeString(30274, 31619)),
                content = ex.responseError?.message?.let {
                    i18n(
                        decodeString(30284, -1234),
                        ex.responseError.code,
                        MarkupEscaping.escapeForHtml(ex.responseError.message)
                    )
                } ?: i18n(decodeString(30280, -8011)),
                type = NotificationType.ERROR
            ).notify(
                languageServer.project
            )

            false
        }
    }

    /**
     * Returns `true` as soon as one server yields linked ranges and the in-place rename has
     * started; `false` means the caller should fall back to the dialog.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        fileUri: DocumentUri,
        virtualFile: VirtualFile,
        editor: Editor,
        document: Document,
        fileOffset: Int
    ): Boolean {
        // Selects servers for which both the server capability and the client feature for linked
        // editing are enabled.
        val languageServers = LanguageServerManager.getInstance(project).findServerConfigurations(
            shouldUseConfiguration = { isLinkedEditingSupported(virtualFile, it) }
        )
        for (languageServer in languageServers) {
            val position = readAction {
                languageServer.toPosition(document, fileOffset)
            }

            // The request is rebuilt per server because the position depends on that server's
            // encoding.
            val request = LinkedEditingRangeParams()
            request.textDocument = fileUri.asIdentifier()
            request.position = position

            val result = languageServer.sendRequestAsync { server ->
                server.textDocumentService.linkedEditingRange(request)
            }
            // A null result or an empty range list means this server has nothing linked at the
            // caret, so the next server is asked.
            if (result != null && result.ranges.isNotEmpty()) {
                val textRange = readAction {
                    languageServer.toTextRange(document, result)
                }

                // The current name is taken from the first linked range only, after it has been
                // converted to document offsets under a read action.
                val identifierText = textRange.subSequence(document.charsSequence).toString()
                // The target receives the full ranges result, the file URI, the caret offset and
                // the server id, not just the first range.
                val target = LinkedEditingRangeTarget(identifierText, DocumentUri.of(virtualFile), fileOffset, languageServer.id, result)
                withContext(Dispatchers.EDT) {
                    target.startInplaceRename(editor)
                }
                return true
            }
        }
        return false
    }

    /**
     * Used by the test-only path; requires rename on both the server and client side.
     */
    private fun isRenameSupported(
        focusedFile: VirtualFile,
        languageServer: LanguageServerConfiguration<*>
    ): Boolean {
        return languageServer.isSupported(
            focusedFile = focusedFile,
            forServer = ServerFeatures.TextDocument.rename,
            enabledByClient = ClientFeatures.TextDocument.rename
        )
    }

    /**
     * Performs the same server and client rename check, and serves the interactive path.
     */
    private fun isRenameSupportedForCollection(
        focusedFile: VirtualFile,
        languageServer: LanguageServerConfiguration<*>
    ): Boolean {
        return languageServer.isSupported(
            focusedFile = focusedFile,
            forServer = ServerFeatures.TextDocument.rename,
            enabledByClient = ClientFeatures.TextDocument.rename
        )
    }

    /**
     * Offset-to-position conversion for an editor; it converts against the editor's document using
     * this server's encoding.
     */
    private fun LanguageServerConfiguration<*>.toPosition(editor: Editor, editorOffset: Int): Position {
        return positionEncoding.toPosition(
            editor.document,
            editorOffset
        )
    }

    /**
     * Chooses how to find the current name. With no prepare result, and with the default-behavior
     * variant, it asks the client's language syntax support for the identifier range around the
     * caret. A plain range and a `PrepareRenameResult` are converted with the server's encoding.
     * Anything else, such as default behavior being false, yields null.
     */
    private fun Editor.extractIdentifierText(
        either: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
        languageServer: LanguageServerConfiguration<*>,
        editorOffset: Int
    ): String? {
        val documentChars = document.charsSequence

        return when {
            either == null -> {
                languageServer.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
                    document,
                    editorOffset,
                    null
                )?.subSequence(documentChars)?.toString()
            }
            either.isFirst -> {
                rangeToTextRange(
                    positionEncoding = languageServer.positionEncoding,
                    document = document,
                    apiRange = either.first
                ).subSequence(documentChars).toString()
            }
            // Only the range of a `PrepareRenameResult` is used; the text is re-read from the
            // document rather than taken from the result's placeholder.
            either.isSecond -> {
                rangeToTextRange(
                    positionEncoding = languageServer.positionEncoding,
                    document = document,
                    apiRange = either.second.range
                ).subSequence(documentChars).toString()
            }
            // A default-behavior answer that is not flagged as default falls to the `else` branch
            // and gives null.
            either.isThird && either.third.isDefaultBehavior -> {
                languageServer.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
                    document,
                    editorOffset,
                    null
                )?.subSequence(documentChars)?.toString()
            }
            else -> null
        }
    }

    /**
     * Edits are interpreted with this server's position encoding so their ranges map onto the
     * right document offsets.
     */
    private fun LanguageServerConfiguration<*>.applyWorkspaceEdit(edit: WorkspaceEdit) {
        EditApplier.applyEdit(
            positionEncoding,
            edit
        )
    }

    /**
     * Linked editing needs the server's `linkedEditingRange` capability and the client's
     * `linkedEditingRanges` feature.
     */
    private fun isLinkedEditingSupported(
        focusedFile: VirtualFile,
        languageServer: LanguageServerConfiguration<*>
    ): Boolean {
        return languageServer.isSupported(
            focusedFile = focusedFile,
            forServer = ServerFeatures.TextDocument.linkedEditingRange,
            enabledByClient = ClientFeatures.TextDocument.linkedEditingRanges
        )
    }

    /**
     * Same conversion as the editor overload, but takes the document directly for callers that
     * already hold it.
     */
    private fun LanguageServerConfiguration<*>.toPosition(document: Document, fileOffset: Int): Position {
        return positionEncoding.toPosition(
            document,
            fileOffset
        )
    }

    /**
     * Uses only the first range; `first()` would throw on an empty list, but the only caller
     * checks `isNotEmpty` beforehand.
     */
    private fun LanguageServerConfiguration<*>.toTextRange(document: Document, linkedRanges: LinkedEditingRanges): TextRange {
        val linkedRange = linkedRanges.ranges.first()
        return rangeToTextRange(positionEncoding, document, linkedRange)
    }

    private companion object {
        /**
         * Twelve encoded entries, addressed by slot number; the slot is derived from the first
         * argument of `decodeString`.
         */
        private val encodedStrings = arrayOf("x", "\u007f<a\u00af\u00b3:\u00cd\u00c9\u00eb\u0091\u00b3\u001a", "\u00ce\u0082\u008b\u00f8\u00bf7\u0019J\u00ba\u00f2\u0004\u0010,K\u0000\u00d9\u00cdRm\u00a6", "x", "\u0005\u00f7\u00f2V\u0090\u00e2\u00fc\u00e7\u0011\u00a1\u008f6w\u000c4N\u00a4K\u001aA\u00dc", "9<u/`\u00cd\u00e2\u0000\u00c5\u0011\u00e3\u00d2\u0092\u0015\u00e8\u0091t\u00b0\u0000>\u009f", "s\u00ab<\u00ddI\u0093\u00c7\u00dea`\u007fBC\u0017\u00ec\u0083k\u00b6\u00f9k", "\u00f8;\u0013\u00c81\u00c1\u00c9V\u009c\u00bc;YO\u00c3N0\u001d\u0081[\u00daC\u00b2\u00813g\u0002\u009e\n=\u009bfV\u009d\u00a7\u0018\u00e5\u000fJ\u00b8\u00d7\u00fe{\u0095\u000bd+>\u00b2\u00a3\u00d85\u0092\u001bo\u00f4\u00a6:3", "\u0006\t\u0092\u0089\u009c\u0019}\u008f6J\u0095\u0007\u001e\u00a8A\u009b\u0000\u00ec", "Y7yN\u00e1\u00e1\u00d2\u0085\u00c3\u00a1#\u00c4\u008a\u00d7\u00eb\u00c9\u0014\u00bb\u000c_\u001e", "\u00f8?MOg\u00c1\u0002\u0083\u00ce-t\u00a7\u0008>\u00db\u0008N\u0085\u00a8F\u00d3\\\u00c7", "\u0005\u00be\u00f2\u007f\u0090\u00c7\u00fcA\u00063\u008f\u00ca\u0082\u00e4\u0092\u0004s\u00cb\u00a1\u00c4\u00ba\u001a\u00ea")
        /**
         * Cache with one entry per encoded string; a slot stays null until that string is first
         * requested.
         */
        private val decodedStrings = Array<String?>(12) { null }
        /**
         * Returns the cached string for a slot, decoding it on first request. The first argument
         * selects the slot; the second supplies two starting byte values for the decoding.
         */
        private fun decodeString(encodedStringIndex: Int, keyOrdinal: Int): String {
            // Kotlin evaluates `xor` before `and` here since both are infix and read left to
            // right. For example, an argument equal to `0x764a` maps to slot 0, and `0x764a xor 5`
            // maps to slot 5.
            val index = encodedStringIndex xor 0x764a and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index].toCharArray()
                // The key is looked up from the low byte of the entry's first character through a
                // fixed table covering every byte value; 255 falls to `else`.
                val key = when (chars[0].code and 0xff) {
                    0 -> 0xb3
                    1 -> 0x6f
                    2 -> 0x5d
                    3 -> 0x84
                    4 -> 0x91
                    5 -> 0x9a
                    6 -> 0x0f
                    7 -> 0x1e
                    8 -> 0x39
                    9 -> 0x00
                    10 -> 0xe2
                    11 -> 0x29
                    12 -> 0xec
                    13 -> 0xc2
                    14 -> 0x95
                    15 -> 0x85
                    16 -> 0xac
                    17 -> 0x20
                    18 -> 0x9e
                    19 -> 0x2a
                    20 -> 0x4c
                    21 -> 0x82
                    22 -> 0x57
                    23 -> 0x8a
                    24 -> 0x54
                    25 -> 0xde
                    26 -> 0xc3
                    27 -> 0x92
                    28 -> 0x3b
                    29 -> 0x37
                    30 -> 0x0c
                    31 -> 0x66
                    32 -> 0xd0
                    33 -> 0xdc
                    34 -> 0x62
                    35 -> 0xb2
                    36 -> 0x6e
                    37 -> 0x63
                    38 -> 0x30
                    39 -> 0x70
                    40 -> 0x56
                    41 -> 0xd5
                    42 -> 0xb1
                    43 -> 0x61
                    44 -> 0x7c
                    45 -> 0x53
                    46 -> 0x2f
                    47 -> 0x24
                    48 -> 0x69
                    49 -> 0xf4
                    50 -> 0xbe
                    51 -> 0xeb
                    52 -> 0xf5
                    53 -> 0x8f
                    54 -> 0x3d
                    55 -> 0x97
                    56 -> 0xd1
                    57 -> 0x14
                    58 -> 0x89
                    59 -> 0x71
                    60 -> 0x6a
                    61 -> 0x4f
                    62 -> 0x1f
                    63 -> 0x16
                    64 -> 0x76
                    65 -> 0x60
                    66 -> 0x01
                    67 -> 0x5c
                    68 -> 0x3f
                    69 -> 0x35
                    70 -> 0xe4
                    71 -> 0x3a
                    72 -> 0x8e
                    73 -> 0xd6
                    74 -> 0x51
                    75 -> 0xd8
                    76 -> 0xb6
                    77 -> 0x21
                    78 -> 0x38
                    79 -> 0xfc
                    80 -> 0x13
                    81 -> 0x68
                    82 -> 0xbc
                    83 -> 0x50
                    84 -> 0x48
                    85 -> 0xa4
                    86 -> 0x1d
                    87 -> 0xa7
                    88 -> 0xc1
                    89 -> 0xd4
                    90 -> 0xfa
                    91 -> 0x52
                    92 -> 0x2b
                    93 -> 0xcf
                    94 -> 0xdf
                    95 -> 0x7b
                    96 -> 0x6d
                    97 -> 0x08
                    98 -> 0x8d
                    99 -> 0x12
                    100 -> 0x96
                    101 -> 0x79
                    102 -> 0x36
                    103 -> 0x27
                    104 -> 0x9c
                    105 -> 0x28
                    106 -> 0xb0
                    107 -> 0x26
                    108 -> 0x78
                    109 -> 0xf8
                    110 -> 0xfe
                    111 -> 0x22
                    112 -> 0x17
                    113 -> 0x75
                    114 -> 0x18
                    115 -> 0x2d
                    116 -> 0xd7
                    117 -> 0xca
                    118 -> 0x4a
                    119 -> 0xea
                    120 -> 0xae
                    121 -> 0x32
                    122 -> 0xe6
                    123 -> 0x42
                    124 -> 0xf1
                    125 -> 0x5a
                    126 -> 0xdb
                    127 -> 0x4d
                    128 -> 0xce
                    129 -> 0x04
                    130 -> 0xe1
                    131 -> 0xbd
                    132 -> 0x2c
                    133 -> 0x5e
                    134 -> 0xb5
                    135 -> 0xbb
                    136 -> 0x90
                    137 -> 0xbf
                    138 -> 0x64
                    139 -> 0xc8
                    140 -> 0xc6
                    141 -> 0x7d
                    142 -> 0x4b
                    143 -> 0x47
                    144 -> 0xa9
                    145 -> 0x0b
                    146 -> 0x87
                    147 -> 0x9d
                    148 -> 0x05
                    149 -> 0x3c
                    150 -> 0x1c
                    151 -> 0xe7
                    152 -> 0xe9
                    153 -> 0x93
                    154 -> 0xa8
                    155 -> 0x09
                    156 -> 0x94
                    157 -> 0x1a
                    158 -> 0x25
                    159 -> 0x88
                    160 -> 0xa0
                    161 -> 0x03
                    162 -> 0x73
                    163 -> 0xaf
                    164 -> 0x49
                    165 -> 0xa1
                    166 -> 0xd9
                    167 -> 0x23
                    168 -> 0xff
                    169 -> 0xe5
                    170 -> 0x07
                    171 -> 0x98
                    172 -> 0x0e
                    173 -> 0x34
                    174 -> 0x58
                    175 -> 0x55
                    176 -> 0x5f
                    177 -> 0x40
                    178 -> 0x59
                    179 -> 0xa3
                    180 -> 0x81
                    181 -> 0xf0
                    182 -> 0xed
                    183 -> 0x65
                    184 -> 0xd3
                    185 -> 0xa6
                    186 -> 0xfb
                    187 -> 0x67
                    188 -> 0xc7
                    189 -> 0x8b
                    190 -> 0xb4
                    191 -> 0x06
                    192 -> 0x44
                    193 -> 0x6b
                    194 -> 0x6c
                    195 -> 0x1b
                    196 -> 0xba
                    197 -> 0x80
                    198 -> 0x7a
                    199 -> 0xf2
                    200 -> 0x4e
                    201 -> 0xa2
                    202 -> 0xb9
                    203 -> 0x83
                    204 -> 0xf3
                    205 -> 0xc5
                    206 -> 0xf9
                    207 -> 0xc4
                    208 -> 0xdd
                    209 -> 0x31
                    210 -> 0xab
                    211 -> 0xe0
                    212 -> 0xe3
                    213 -> 0x19
                    214 -> 0x2e
                    215 -> 0x9f
                    216 -> 0xda
                    217 -> 0xf6
                    218 -> 0x45
                    219 -> 0x7f
                    220 -> 0xb7
                    221 -> 0xaa
                    222 -> 0x15
                    223 -> 0xe8
                    224 -> 0x0a
                    225 -> 0xa5
                    226 -> 0xfd
                    227 -> 0x02
                    228 -> 0xf7
                    229 -> 0x3e
                    230 -> 0xee
                    231 -> 0x74
                    232 -> 0xef
                    233 -> 0x72
                    234 -> 0x43
                    235 -> 0x33
                    236 -> 0x8c
                    237 -> 0xcb
                    238 -> 0xcd
                    239 -> 0x0d
                    240 -> 0x10
                    241 -> 0x86
                    242 -> 0x7e
                    243 -> 0xcc
                    244 -> 0x5b
                    245 -> 0x99
                    246 -> 0xb8
                    247 -> 0x11
                    248 -> 0xc9
                    249 -> 0x77
                    250 -> 0x46
                    251 -> 0x9b
                    252 -> 0x41
                    253 -> 0xc0
                    254 -> 0xd2
                    else -> 0xad
                }
                // The starting value for even positions is the low byte of the second argument
                // minus the key, wrapped into 0..255; for example, 0x10 minus 0x20 gives 0x10 -
                // 0x20 + 0x100 = 0xF0.
                var xorA = keyOrdinal and 0xff
                xorA = when {
                    ((xorA - key) < 0) -> {
                        xorA - key + 0x100
                    }
                    else -> {
                        xorA - key
                    }
                }
                // The starting value for odd positions comes from bits 8 to 15 of the second
                // argument, wrapped the same way; a negative argument contributes its
                // two's-complement bits.
                var xorB = keyOrdinal and 0xffff ushr 8
                xorB = when {
                    ((xorB - key) < 0) -> {
                        xorB - key + 0x100
                    }
                    else -> {
                        xorB - key
                    }
                }
                // Characters at even and odd indices are decoded with two independent rolling
                // values, and the first character is decoded too.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor xorA).toChar()
                        // Each rolling value is rotated right by three bits within a byte and
                        // mixed with the just-decoded character; for example, 0x01 rotates to 0x20
                        // before the xor.
                        xorA = ((xorA ushr 3 or (xorA shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor xorB).toChar()
                        xorB = ((xorB ushr 3 or (xorB shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded text is interned and stored, so later calls for the same slot skip
                // the decoding loop.
                decodedStrings[index] = String(chars).intern()
            }
            // The slot is non-null here because the branch above fills it whenever it was empty.
            return decodedStrings[index]!!
        }
    }

}
