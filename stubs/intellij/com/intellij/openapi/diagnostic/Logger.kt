// Stand-in for the IntelliJ Platform (the host): a logger that prints to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val name: String) {
    /**
     * Debug output depends on one system property for all loggers, not on each logger's own level.
     */
    val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") != null

    fun debug(message: String) { if (isDebugEnabled) log("DEBUG", message, null) }
    fun info(message: String) = log("INFO", message, null)
    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
    fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level [$name] $message" + (t?.let { ": $it" } ?: ""))
    }

    companion object {
        @JvmStatic fun getInstance(name: String) = Logger(name)
        @JvmStatic fun getInstance(type: Class<*>) = Logger(type.name)
    }
}
