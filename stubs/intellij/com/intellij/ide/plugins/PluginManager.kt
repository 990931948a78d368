// Stand-in for the IntelliJ Platform (the host): loads the plugin.xml registrations of the class path.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginManager {
    internal val projectServices = HashMap<String, String>()
    internal val projectListeners = ArrayList<Pair<String, String>>()
    private val loaded = HashSet<String>()

    /** Reads each plugin.xml of the class path once: project services, project listeners and extensions. */
    @Synchronized
    fun loadPlugins(vararg resources: String = arrayOf("META-INF/plugin.xml")) {
        for (resource in resources) {
            for (url in javaClass.classLoader.getResources(resource)) {
                if (!loaded.add(url.toString())) continue
                val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
                for (section in root.children()) when (section.tagName) {
                    "projectListeners" -> section.children().forEach { projectListeners += it.getAttribute("topic") to it.getAttribute("class") }
                    "extensions" -> for (extension in section.children()) {
                        if (extension.tagName == "projectService") {
                            projectServices[extension.getAttribute("serviceInterface")] = extension.getAttribute("serviceImplementation")
                            continue
                        }
                        val className = listOf("implementation", "implementationClass").map { extension.getAttribute(it) }.firstOrNull { it.isNotEmpty() }
                            ?: extension.children().first { it.tagName == "className" }.textContent.trim()
                        // Each extension is created here at load time and appended in file order,
                        // with attributes such as order ignored, while IntelliJ creates extensions
                        // lazily and sorts them by order.
                        ExtensionPointName<Any>(section.getAttribute("defaultExtensionNs") + "." + extension.tagName)
                            .registerExtension(instantiate(className, null))
                    }
                }
            }
        }
    }

    /** Creates a registered class with the constructor the host offers: (Project, CoroutineScope), (Project) or (). */
    fun instantiate(className: String, project: Project?): Any {
        val type = Class.forName(className)
        type.declaredFields.firstOrNull { it.name == "INSTANCE" }?.let { return it.get(null) }
        val constructor = type.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val arguments = constructor.parameterTypes.map { if (it == Project::class.java) project else project?.coroutineScope }
        return constructor.newInstance(*arguments.toTypedArray())
    }

    private fun Element.children(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}
