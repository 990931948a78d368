/*
 * Bridges a language server's client-side requests and notifications into the IDE: capability
 * registration, workspace edits, diagnostics, messages and dialogs, document navigation,
 * configuration lookups and work-done progress. Requests arrive on the LspClientImpl instance,
 * which forwards them to a ServerCapabilitiesStore, a ProgressTracker, the project message bus, or
 * UI calls run on the EDT. The server and configuration properties are lateinit and must be
 * assigned after construction; several handlers check them first and log an error instead of
 * failing. Log texts and bundle keys come from a packed string table, filled once in the companion
 * initializer and decoded lazily by index.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.ProgressTracker
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Holds per-server client state: the set of documents it manages, the dynamically registered
 * capabilities, and the progress tracker whose cancel callback talks back to the server.
 */
internal open class LspClientImpl(
  private val project: Project,
  val descriptor: LanguageServerDescriptor<*>,
  override val workDoneSequence: IntWorkDoneSequence,
  private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, LanguageClientAdapter {

  /**
   * Receives the server's dynamic client/registerCapability and client/unregisterCapability calls;
   * it is a separate store from the one on server, which dispatchResult consults.
   */
  val capabilitiesStore: ServerCapabilitiesStore = ServerCapabilitiesStoreImpl()

  /**
   * A copy-on-write set, so isManaged can read it from any thread while manage and unmanage
   * replace it.
   */
  private val managedUris = CopyOnWriteArraySet<DocumentUri>()

  /**
   * Assigned after construction; the progress tracker callback and dispatchResult read server, and
   * only the callback checks that it has been set first.
   */
  lateinit var server: LanguageServerWrapper<out LanguageServer>
  lateinit var configuration: LanguageServerConfiguration<*>

  /**
   * Runs when the user cancels a tracked progress; if the server has not been attached yet it only
   * logs a warning, otherwise it sends the cancel notification on the server's own coroutine scope
   * so the tracker is not blocked.
   */
  private val progressTracker: ProgressTracker = ProgressTracker(project) { token ->
    if (!::server.isInitialized) {
      LOG.warn(decode(384, -3863) + token)
      return@ProgressTracker
    }
    server.scope.launch {
      server.languageServer.cancelProgress(WorkDoneProgressCancelParams(token))
    }
  }

  /**
   * Only logs an error when the capability was not advertised to the server; the caller carries on
   * and handles the request anyway.
   */
  private fun requireFeature(feature: ClientFeature) {
    if (!clientCapabilities.contains(feature)) {
      LOG.error(decode(389, -5286) + feature)
    }
  }

  /**
   * CancellationException is rethrown so coroutine cancellation still propagates, while any other
   * failure from disposing the tracker is logged and swallowed.
   */
  fun dispose() {
    try {
      progressTracker.dispose()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.getInstance(RunSafely.javaClass).warn(decode(387, 29466), e)
    }
  }

  override fun isManaged(uri: DocumentUri): Boolean = managedUris.contains(uri)

  /**
   * Returns false when the file's URI is already in the set, so callers can tell a first
   * registration from a duplicate.
   */
  override fun manage(file: VirtualFile): Boolean {
    val uri = DocumentUri.of(file)
    return managedUris.add(uri)
  }

  /**
   * Removing a URI that was never managed logs an error and returns false; the set is left as it
   * was.
   */
  override fun unmanage(uri: DocumentUri): Boolean {
    val removed = managedUris.remove(uri)
    if (!removed) {
      LOG.error(decode(392, -26741) + uri)
    }
    return removed
  }

  /**
   * Forwards a cancel for the given token to the tracker, so the tracked progress is ended the
   * same way as a user cancel.
   */
  override fun onWorkDoneCancel(token: Either<String, Int>) {
    LOG.debug(decode(397, 17388) + token)
    progressTracker.cancel(token)
  }

  override suspend fun registerCapabilities(params: RegistrationParams) {
    params.registrations.forEach { r -> capabilitiesStore.register(r) }
  }

  override suspend fun unregisterCapabilities(params: UnregistrationParams) {
    params.unregisterations.forEach { r -> capabilitiesStore.unregister(r) }
  }

  /**
   * Needs configuration for its position encoding; without it the edit is rejected with
   * applied=false and nothing is touched.
   */
  override suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
    if (!::configuration.isInitialized) {
      LOG.error(decode(395, -16978))
      return ApplyWorkspaceEditResponse(false)
    }

    // Uses the server-supplied label as the undo title, falling back to a bundle message when the
    // label is null.
    val title = params.label ?: LanguageServerMessageBundle.i18n(decode(385, -12949))
    writeCommandAction(project, title) {
      EditApplier.applyEdit(configuration.positionEncoding, params.edit)
    }

    // Commits all documents on the EDT after the write command, so PSI matches the edited text
    // before success is reported to the server.
    withContext(Dispatchers.EDT) {
      PsiDocumentManager.getInstance(this@LspClientImpl.project).commitAllDocuments()
    }

    return ApplyWorkspaceEditResponse(true)
  }

  override fun onRawMessage(message: Any?) {
  }

  /**
   * Publishes on the message bus first to the receive handler and then to the after-receive
   * handler, then asks editors showing that one URI to refresh.
   */
  override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
    if (!::configuration.isInitialized) {
      LOG.error(decode(409, -12873))
      return
    }

    val listener = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
    listener.receivedPushDiagnostics(configuration, params)
    listener.afterReceivedPushDiagnostics(configuration, params)

    requestRefresh(
      LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
      DocumentUri.of(params.uri))
  }

  /**
   * Lets the descriptor's UI support choose how the message is shown; the Suppressed type returns
   * before the server name is even resolved.
   */
  override suspend fun showMessage(params: MessageParams) {
    descriptor.serverSupport.logger.debug(decode(396, 6994) + params.type + decode(399, -2269) + params.message)

    val ui = descriptor.clientCustomization.windowUserInterfaceSupport
    val messageType = ui.getMessageType(params)
    if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return

    // Prefers the name the server reported at initialization; if configuration is unset or has no
    // server name, a bundle message is used instead.
    val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
      ?: LanguageServerMessageBundle.i18n(decode(410, 23972))

    withContext(Dispatchers.EDT) {
      ui.showMessage(this@LspClientImpl.project, serverName, params, messageType)
    }
  }

  /**
   * Returns null at once in unit-test mode so tests never block on a modal dialog.
   */
  override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return null
    }

    val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
      ?: LanguageServerMessageBundle.i18n(decode(390, 7051))

    return withContext(Dispatchers.EDT) {
      // A null action list becomes empty, giving a dialog with no buttons whose result maps back
      // to null.
      val actions = params.actions.orEmpty()
      val selected = Messages.showDialog(
        this@LspClientImpl.project,
        params.message,
        serverName,
        actions.map { it.title }.toTypedArray(),
        0,
        messageIcon(params.type)
      )
      // The dialog returns the index of the chosen button, which maps back into the actions list;
      // an index outside it, such as a negative one, yields null, which tells the server nothing
      // was chosen.
      actions.getOrNull(selected)
    }
  }

  /**
   * Resolves the URI through the virtual file system on the EDT; an unknown file returns
   * success=false, otherwise the editor opens and takes focus only when takeFocus is exactly true.
   */
  override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
    return withContext(Dispatchers.EDT) {
      val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
      if (file == null) {
        return@withContext ShowDocumentResult(false)
      }
      OpenFileDescriptor(this@LspClientImpl.project, file).navigate(params.takeFocus == true)
      return@withContext ShowDocumentResult(true)
    }
  }

  override suspend fun logMessage(params: MessageParams) {
  }

  /**
   * Asks the descriptor for the project's workspace folders and converts each into the LSP type,
   * keeping their order.
   */
  override suspend fun getWorkspaceFolders(): List<WorkspaceFolder> =
    descriptor.workspaceFolders.findWorkspaceFolders(project).map { UriConverter.convert(it) }

  /**
   * Returns one value per requested item, in the same order, as the protocol pairs answers with
   * items by position.
   */
  override suspend fun getConfigurationValues(params: ConfigurationParams): List<Any?> {
    val clientConfiguration = descriptor.clientConfiguration
    return params.items.map { item -> clientConfiguration.getConfigurationValue(item) }
  }

  override suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams) {
    requireFeature(ClientFeatures.Window.workDoneProgressCreate)
    progressTracker.create(params.token)
  }

  /**
   * A Left value is work-done progress (begin, report or end) for the tracker; a Right value is a
   * partial result that dispatchResult routes to the session that registered the token.
   */
  override fun notifyProgress(params: ProgressParams) {
    if (params.value.isLeft()) {
      requireFeature(ClientFeatures.Window.workDoneProgressCreate)
      // A missing token throws IllegalArgumentException, so a progress notification without a
      // token fails instead of being dropped silently.
      val workToken = requireNotNull(params.token) { decode(398, 9962) }

      when (val value = params.value.getLeft()) {
        is WorkDoneProgressBegin -> progressTracker.begin(
          workToken, value.title, value.message,
          value.cancellable == true,
          value.percentage
        )
        is WorkDoneProgressReport -> progressTracker.report(
          workToken, value.message,
          value.cancellable == true,
          value.percentage
        )
        is WorkDoneProgressEnd -> progressTracker.end(workToken, value.message)
      }
    } else if (params.value.isRight()) {
      val workToken = requireNotNull(params.token) { decode(391, -25168) }
      dispatchResult(workToken, params.value.getRight())
    }
  }

  override fun logTrace(params: LogTraceParams) {
  }

  override suspend fun refreshSemanticTokens() {
    requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens)
  }

  override suspend fun refreshCodeLenses() {
    requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses)
  }

  override suspend fun refreshInlayHints() {
    requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.InlayHints)
  }

  override suspend fun refreshInlayValues() {
    requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.InlayValues)
  }

  override suspend fun refreshWorkspaceDiagnostics() {
    requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics)
  }

  /**
   * The assert only runs with assertions enabled; without them an unset configuration still fails,
   * as reading a lateinit property throws UninitializedPropertyAccessException.
   */
  private fun requestRefresh(reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri? = null) {
    assert(::configuration.isInitialized) { decode(414, 30618) }
    // Calls refreshRequested and then afterRefreshRequested on the same publisher; a null uri
    // means the refresh is not limited to one document.
    val listener = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
    listener.refreshRequested(configuration, reason, uri)
    listener.afterRefreshRequested(configuration, reason, uri)
  }

  /**
   * Looks the token up in the server's capabilities store; the nullable cast accepts a missing
   * entry but throws ClassCastException for an entry of another type.
   */
  private fun dispatchResult(token: Either<String, Int>, result: Any?) {
    val entry = server.capabilitiesStore[token] as ServerSessionEntry?
    if (entry == null) {
      if (LOG.isDebugEnabled) {
        LOG.debug(decode(393, -28778) + token)
      }
      return
    }

    // A null result and an empty JSON array are treated alike, so the session gets null as its "no
    // items" signal.
    if (result == null || (result is JsonArray && result.isEmpty)) {
      LOG.debug(decode(408, -9425) + token)
      entry.scope.launch { entry.dispatchResult(null) }
      return
    }

    // With assertions off, a non-array result reaches the cast below and throws
    // ClassCastException.
    assert(result is JsonArray) { decode(386, 18328) }
    val array = result as JsonArray
    // Dispatch is launched on the entry's own scope, so the notification thread returns without
    // waiting for the session to handle the data.
    entry.scope.launch { entry.dispatchResult(array) }
  }

  companion object {
    /**
     * encodedStrings holds the unmasked table entries; decodedStrings caches each entry after its
     * first decode, at the same slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>
    private val LOG: Logger

    /**
     * The order matters: both arrays must be assigned before decode is called to create LOG,
     * because decode reads them.
     */
    init {
      // Sized for 21 entries, which the two unpack calls fill between them.
      val strings = arrayOfNulls<String>(21)
      // The first call fills slots from 0 and returns the next free slot; the second call starts
      // there, so together they fill the table without overlap.
      val count = unpackStrings("f\u00db\u00a9tr\u00c3sIW\u00cb\u00e3H\u00d3\u00a6\u00edM~\u0012\u00d2@o e|Ce\u00a6\u00a1\u0003\\]k\u0097C\u0086\u001f\u00d6-\u00d6_\u00d7\u00da\u00d9\u00f5 _\u00d0\u00ff\u00d2\u00e7\u0001\u00d0\u00cc\u0019n\u0099y\u0015Z\u00c8\u001a\u009a\u00aa\u0016Zw~X\u00df\u00cfAT\u00d4^LTNX\u0015\u00b2&QWk)R\u000b\u00a2\u0007\u0096\u00c2\u00ce\u00f5\u00a5t`\u00c4\u00fdY\u00e4\u0003yf\u00ca\u00fe\u00c7\u000b/\u00c9\u009d\u0013r\u00de|h[\u008a\u00af\u00b3\u000f\u0000\u009am\u007f\u0094\u00a9+/l\u00ac\u00f8\u00e4h|>\u00f3{\u00aa\u00c3\u00f0\u009f\u0095\$\u0098\u0086\u00f2\u0003P\u0001Z\u00a6F?\u008c\u00f7\u00c8K\u00ee5\u0014\u00ee\u00dct\u00b3\u0082v\u0017:\u00a3\u00d4-\u00a3\u00b9\u00fcO#\u0017\u009dt\u00abJ]\u00bf&\u001e\$\u00d2\u008cq\u000c\u00c1x\u00ff\u001b\$\u00df\u00edBt|\u00e4\u00e2\u00af(\$Z\u00b8!@CSz\u0093\u00cej\u00f6\u0003S\u00f2\u0001\u001a\\K[B\u00b7\u00aeln\u00dd\u00dc\u00efj\u00c3L)\u0019\u00dd\u00eb\u00d1\u0008\u009cA8\u00e5\u00a5B\u001f\$\u00cf\u0086F\u00b67\u00c1~H\u00ab\u001b)\u00b4|ol\u00c8W?\u0091\u00d6\u009bs%\u00a4\u00f4\u00e6cv\u00b4\u00b4*\u00e7\u00ed&>y\u00e6\u00f7R\u00e8\u0095\u00c9\u001e\u009c\$\u0018S)h\u00c4\u00de\u0096\u00ba\u0082\u00d1O\u00d1\u00afh\u00a4\u00fc{\n\u00c8\u00aa\u00e72\u0085\u00e7wc/\u009b*\u0005;x\u00a5\u00e1\u008a\u00c5\r\u00b7\u00efF\u009c\u00f9l\u00b4F\u00a3T?ev?\u00ce\u00ec\u00d7x\u00df\u00eb\u00fa\u00d9\u00e8D\u00f2\u00ae\u00d1\u00ac\u0093I\u00bc\u00afa3", '\u0013'.code, 87, strings, 0)
      unpackStrings("F\u00fbKL\u0084C\u0001`\u001b\u00ab]\u0092\u00d5\u0088\u00ba9\u0080l\u00c1~D\u00e4\u00c7g5\u0081\$F\u00b0\u00f3_D\u001c\u007f\u000cVT\u00b6\u00db\u0098\u00d9y`\u00b8\u009fP\u00b6d\u00ae\u00ca\t\u000c{\u008d\u00a5\u00af\u00be\u00a35\u00ff\u00a6\u00b3\u000ev\u00fe*<\u00be\u0016\u00c8C\u00b9\u00fc<?9\u00ed\u00c2FZ\u00ee\u00f2\u00dcKy\u00c5\u00b1\u001b\u00a5x\u00ba\u0019\u001e\u00e7chg\u00adR\u00ab\u00b1\u0003\u00eb(\u00b4\u00da\u00cd\u00e34\u00d3\u00fe\u00ad\u000bv\u0095\u00c6\u008a)H*\u00e7l\u0088\u000b\n\u009d\u00ac4\u00ca\u001b5\u00ff\u00f6\u0015Se\u00a0-\n\u00fd\u001a\u0002w\u00f4\u00d9\u000f~\u00d2\u00e4f(\u00c1\u00c0R\u00e8\u00c7\u009c>\u00e6\u0001\u0006E\u00f9\u0018\u00b2\u00ac.B\u001f\u0090\u00caj0\u0085\u0092\u0087\u00ed\u00c6\u001dL\u00a8)\u00a5(\u008b\u0008\u00dc\u0018\u000e\u008eL\u0012\u0003\u00c9PI\u00aa\u00efOK\u00b4\u00fb\u00bc8uZ\u00eb\u00b9\u0016N1\u0010>@\u00fd\u0094!8\u00f0\u0006\u00f4\u00cc\u009b\u00c6m\u00dc\u00fe\u00c2\u00f8\u008a?\u00198\u00aa\u00a7\u00c1\u00ff\u0098A\r\u00d3\u00d7\u00a7\u00b2=\u0089\u00fc\u0089\u0012\u009e:\u0004\u0093C\u0086`\u00e8\u0001\u0006 G]\u00b3\u000fP&\u001f\u0010\u0091\u00fdw\u0005\u00db\u00fey\u00e0\u00a6\u00b0\u0084\u00a4b\u0099y-\u009d\u00cc\u00e5;\u00caql\u00bdB\u001d\$L'\u0095\u00f8\u00cc\u0007\u00c4\u0005lQfm\u00c4\u00e4q\u00e3N>V0\u000b\u00e1\u00ad\u00f4\"\u00ec\u009dE\u00ad_\u0088Kng\u00f6\u0080\u0085PI\u00f3u1\u0091\u008c[\u00a8\u00cd\u00aee\u00c7\u00f93O!2wW\u00d3PO\u001d\u00e3\u00fc\u00eb?\u00b4\u0011\u0015\u00d6I\n+)\u00a1\u00ab\u0000\u00c17\u00a9\u00b9\u001aB\u00fcT\u001a\u00f8\u00dc\u00c1\u0017\u0005\u0014\u0090*\u00ab\u001f(\u00d2u\u00ae\u0017\u0005\u00d4\u00c0R\u00deK@\u00fcI\u0018c\u0099\u00beO\u00e7\u00aa6\u0012\u00830\u0002\u00da\u0082\u00a7\u00e8hx\u00a0", 'D'.code, 114, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(21)
      LOG = Logger.getInstance(decode(394, 19688))
    }

    // Splits a packed table into length-prefixed chunks and unmasks each chunk.
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // Each chunk's length comes from the char just before it; only the first length is passed
      // in, as firstLength (19 for the first call, the code of 'D' for the second).
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // The per-char salt repeats every seven positions; it is combined with the caller's
          // mask, so position 7 reuses position 0's salt.
          val salt = when (index % 7) {
            0 -> 12
            1 -> 106
            2 -> 123
            3 -> 97
            4 -> 114
            5 -> 13
            else -> 65
          }
          chars[index] = (chars[index].code xor (mask xor salt)).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        // Ends when the offset reaches the end of the packed text and returns the next free slot
        // index for the next call.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Lazily decodes and caches an entry of the packed string table.
    private fun decode(index: Int, seed: Int): String {
      // Maps the caller's index to a table slot with an XOR, e.g. 384 xor 0x18a is 10 and 394 xor
      // 0x18a is 0; indices that map past 20 would fall outside the 21-entry table.
      val slot = (index xor 0x18a) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The starting base is looked up from the low byte of the entry's first char through a
        // fixed 256-way table; values 255 and above fall to the else branch.
        val base = when (chars[0].code and 0xff) {
          0 -> 157; 1 -> 47; 2 -> 96; 3 -> 52; 4 -> 200; 5 -> 100; 6 -> 161; 7 -> 8; 8 -> 2; 9 -> 62
          10 -> 168; 11 -> 224; 12 -> 192; 13 -> 95; 14 -> 107; 15 -> 216; 16 -> 78; 17 -> 51; 18 -> 94; 19 -> 244
          20 -> 50; 21 -> 205; 22 -> 164; 23 -> 11; 24 -> 121; 25 -> 194; 26 -> 191; 27 -> 185; 28 -> 212; 29 -> 65
          30 -> 86; 31 -> 237; 32 -> 197; 33 -> 64; 34 -> 170; 35 -> 54; 36 -> 18; 37 -> 9; 38 -> 152; 39 -> 44
          40 -> 45; 41 -> 180; 42 -> 177; 43 -> 234; 44 -> 30; 45 -> 171; 46 -> 80; 47 -> 38; 48 -> 13; 49 -> 148
          50 -> 104; 51 -> 36; 52 -> 75; 53 -> 147; 54 -> 74; 55 -> 173; 56 -> 110; 57 -> 179; 58 -> 19; 59 -> 77
          60 -> 106; 61 -> 202; 62 -> 183; 63 -> 223; 64 -> 162; 65 -> 60; 66 -> 219; 67 -> 233; 68 -> 108; 69 -> 163
          70 -> 127; 71 -> 32; 72 -> 48; 73 -> 210; 74 -> 226; 75 -> 25; 76 -> 242; 77 -> 113; 78 -> 39; 79 -> 90
          80 -> 220; 81 -> 225; 82 -> 81; 83 -> 7; 84 -> 206; 85 -> 49; 86 -> 178; 87 -> 245; 88 -> 211; 89 -> 193
          90 -> 174; 91 -> 209; 92 -> 125; 93 -> 123; 94 -> 255; 95 -> 221; 96 -> 136; 97 -> 6; 98 -> 186; 99 -> 132
          100 -> 46; 101 -> 109; 102 -> 142; 103 -> 41; 104 -> 61; 105 -> 251; 106 -> 227; 107 -> 16; 108 -> 119; 109 -> 35
          110 -> 42; 111 -> 14; 112 -> 133; 113 -> 53; 114 -> 72; 115 -> 130; 116 -> 89; 117 -> 97; 118 -> 137; 119 -> 23
          120 -> 229; 121 -> 240; 122 -> 131; 123 -> 231; 124 -> 112; 125 -> 31; 126 -> 169; 127 -> 176; 128 -> 218; 129 -> 116
          130 -> 43; 131 -> 124; 132 -> 250; 133 -> 34; 134 -> 145; 135 -> 134; 136 -> 129; 137 -> 146; 138 -> 40; 139 -> 188
          140 -> 190; 141 -> 160; 142 -> 55; 143 -> 0; 144 -> 27; 145 -> 207; 146 -> 87; 147 -> 26; 148 -> 85; 149 -> 143
          150 -> 184; 151 -> 114; 152 -> 151; 153 -> 10; 154 -> 99; 155 -> 252; 156 -> 156; 157 -> 29; 158 -> 182; 159 -> 69
          160 -> 239; 161 -> 230; 162 -> 199; 163 -> 149; 164 -> 158; 165 -> 135; 166 -> 241; 167 -> 139; 168 -> 117; 169 -> 4
          170 -> 70; 171 -> 208; 172 -> 71; 173 -> 105; 174 -> 144; 175 -> 187; 176 -> 153; 177 -> 15; 178 -> 28; 179 -> 103
          180 -> 253; 181 -> 3; 182 -> 150; 183 -> 254; 184 -> 33; 185 -> 214; 186 -> 198; 187 -> 232; 188 -> 159; 189 -> 58
          190 -> 76; 191 -> 217; 192 -> 63; 193 -> 37; 194 -> 111; 195 -> 101; 196 -> 79; 197 -> 228; 198 -> 167; 199 -> 166
          200 -> 172; 201 -> 82; 202 -> 17; 203 -> 203; 204 -> 73; 205 -> 93; 206 -> 155; 207 -> 118; 208 -> 243; 209 -> 140
          210 -> 122; 211 -> 196; 212 -> 247; 213 -> 175; 214 -> 24; 215 -> 249; 216 -> 57; 217 -> 66; 218 -> 20; 219 -> 88
          220 -> 236; 221 -> 102; 222 -> 68; 223 -> 181; 224 -> 195; 225 -> 141; 226 -> 189; 227 -> 126; 228 -> 165; 229 -> 5
          230 -> 1; 231 -> 128; 232 -> 246; 233 -> 201; 234 -> 83; 235 -> 120; 236 -> 222; 237 -> 215; 238 -> 84; 239 -> 235
          240 -> 213; 241 -> 204; 242 -> 91; 243 -> 115; 244 -> 98; 245 -> 22; 246 -> 92; 247 -> 56; 248 -> 59; 249 -> 21
          250 -> 12; 251 -> 67; 252 -> 238; 253 -> 138; 254 -> 154
          else -> 248
        }
        // Each key is one byte of the seed minus the base, wrapped into 0..255; e.g. seed 19688 is
        // 0x4CE8, so the even key starts from 232 and the odd key from 76, each minus the base.
        var evenKey = (seed and 0xff) - base
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - base
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate key streams; after each char is unmasked its key is
        // rotated right by 3 bits within a byte and mixed with the new char, so every char depends
        // on the ones before it at the same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same index skip the decode and return the
        // same instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Only the Error and Warning types get their own dialog icons; every other message type shows
     * the information icon.
     */
    private fun messageIcon(messageType: MessageType): Icon = when (messageType) {
      MessageType.Error -> Messages.getErrorIcon()
      MessageType.Warning -> Messages.getWarningIcon()
      else -> Messages.getInformationIcon()
    }
  }
}
