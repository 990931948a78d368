package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can run with a given new name instead of asking the user. */
interface TestableRenamer {
    fun performRename(newName: String)
}
