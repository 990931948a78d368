package dev.j_a.ide.lsp4j

/** Names the logger of the failures that the client catches and logs. */
object RunSafely
