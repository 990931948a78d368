// Stand-in for the IntelliJ Platform (the host): a background progress that prints its state.
package com.intellij.openapi.progress

class ProgressIndicator(private val title: String) {
    var text: String? = null
    var fraction: Double? = null

    fun start() = println("Progress started: $title")
    fun update() = println("Progress: $title" + (text?.let { " - $it" } ?: "") + (fraction?.let { " ${(it * 100).toInt()}%" } ?: ""))
    fun stop() = println("Progress ended: $title")
}
