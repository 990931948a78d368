// Stand-in for the IntelliJ Platform (the host): a modal progress that blocks the calling thread.
// On the EDT, the work sent to the EDT meanwhile still runs.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    val application = ApplicationManager.getApplication()
    val job = project.coroutineScope.async(Dispatchers.Default) { action() }
    while (application.isDispatchThread && !job.isCompleted) application.runNext(10)
    return runBlocking { job.await() }
}
