// Stand-in for the IntelliJ Platform (the host): open projects, their services and their message buses.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class Project internal constructor(val basePath: String) {
    @Volatile var isDisposed = false
        private set
    val messageBus = MessageBus(ApplicationManager.getApplication().messageBus)
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
        PluginManager.instantiate(PluginManager.projectServices[serviceClass.name] ?: serviceClass.name, this)
    })

    /** Closes the project: its services are disposed, its coroutines cancelled. */
    fun close() {
        ProjectManager.getInstance().openProjects.remove(this)
        services.values.filterIsInstance<Disposable>().forEach { it.dispose() }
        isDisposed = true
        coroutineScope.cancel()
    }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

interface DumbAware

class ProjectManager private constructor() {
    val openProjects = CopyOnWriteArrayList<Project>()

    /** Opens the folder as a project: subscribes the plug-ins' project listeners and runs their startup activities. */
    fun loadAndOpenProject(basePath: String): Project {
        PluginManager.loadPlugins()
        val project = Project(basePath)
        for ((topic, listener) in PluginManager.projectListeners) {
            @Suppress("UNCHECKED_CAST")
            project.messageBus.subscribe(Topic(Class.forName(topic) as Class<Any>), PluginManager.instantiate(listener, project))
        }
        openProjects += project
        // As in the IDE's test mode, the startup activities have run when the project is returned
        runBlocking {
            for (activity in ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList) {
                try {
                    activity.execute(project)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return project
    }

    companion object {
        private val instance = ProjectManager()
        @JvmStatic fun getInstance() = instance
    }
}
