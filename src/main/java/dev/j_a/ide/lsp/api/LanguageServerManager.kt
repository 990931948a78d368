/*
 * Declares the per-project service that lists the running server configurations accepted by a
 * predicate. It also declares a message bus topic on which listeners hear that a server of a
 * descriptor has terminated.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.service
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * The language servers running for a project.
 */
interface LanguageServerManager {
    fun findServerConfigurations(
        shouldUseConfiguration: (LanguageServerConfiguration<*>) -> Boolean,
    ): List<LanguageServerConfiguration<*>>

    companion object {
        // Resolved as a project service, so each project has its own manager.
        @JvmStatic fun getInstance(project: Project): LanguageServerManager = project.service()
    }
}

interface LanguageServerManagerListener {
    /**
     * The empty default lets a listener implement only what it needs.
     */
    fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {}

    companion object {
        @JvmField val TOPIC = Topic(LanguageServerManagerListener::class.java)
    }
}
