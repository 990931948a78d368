// Stand-in for the IntelliJ Platform (the host): a command runs its block under the write lock.
package com.intellij.openapi.command

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import kotlin.concurrent.withLock

suspend fun <T> writeCommandAction(project: Project, commandName: String, block: () -> T): T =
    Application.lock.withLock(block)
