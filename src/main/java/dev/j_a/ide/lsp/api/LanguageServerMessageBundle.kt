/*
 * Looks up localized messages in a resource bundle and fills their placeholders with
 * MessageFormat.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.LanguageServerMessageBundle"

object LanguageServerMessageBundle {
    private val bundle = ResourceBundle.getBundle(BUNDLE)

    /**
     * With the key text "Hello {0}" and the param "A" this returns "Hello A"; a missing key throws
     * MissingResourceException.
     */
    @JvmStatic
    @Nls
    fun i18n(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
        MessageFormat.format(bundle.getString(key), *params)
}
