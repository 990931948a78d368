// Stand-in for the IntelliJ Platform (the host): extension points, filled by the plug-in loader.
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = extensions(name) as List<T>

    fun registerExtension(extension: T) {
        extensions(name).add(extension)
    }

    companion object {
        private val registry = ConcurrentHashMap<String, MutableList<Any>>()
        internal fun extensions(name: String) = registry.computeIfAbsent(name) { CopyOnWriteArrayList() }
    }
}
