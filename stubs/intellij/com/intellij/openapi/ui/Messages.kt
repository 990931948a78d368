// Stand-in for the IntelliJ Platform (the host): dialogs print their question and read the answer
// from one line of input (none at its end).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object Messages {
    @JvmStatic var input = System.`in`.bufferedReader()

    private class MessageIcon : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }

    private val errorIcon: Icon = MessageIcon()
    private val warningIcon: Icon = MessageIcon()
    private val informationIcon: Icon = MessageIcon()
    @JvmStatic fun getErrorIcon() = errorIcon
    @JvmStatic fun getWarningIcon() = warningIcon
    @JvmStatic fun getInformationIcon() = informationIcon

    /** Returns the index of the chosen option (typed as its text or its number), or -1. */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        println("[$title] $message")
        options.forEachIndexed { index, option -> println("  $index: $option") }
        val answer = input.readLine()?.trim() ?: return -1
        return options.indexOf(answer).takeIf { it >= 0 } ?: answer.toIntOrNull()?.takeIf { it in options.indices } ?: -1
    }

    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: Any?): String? {
        println("[$title] $message ($initialValue)")
        return input.readLine()?.trim()
    }
}
