package dev.j_a.ide.lsp.api.semanticTokens

/** The semantic token types of the LSP specification that the client knows. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenTypes::class.java.fields.map { it.get(null) as String }
}

/** The semantic token modifiers of the LSP specification that the client knows. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenModifiers::class.java.fields.map { it.get(null) as String }
}
