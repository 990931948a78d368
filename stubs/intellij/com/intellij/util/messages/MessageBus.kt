// Stand-in for the IntelliJ Platform (the host): message buses and their topics.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

/** A bus delivers to its own subscribers and to those of its children (the projects' buses under the application's). */
class MessageBus(parent: MessageBus?) {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
    private val children = CopyOnWriteArrayList<MessageBus>()

    init {
        parent?.children?.add(this)
    }

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        subscribers.add(topic to handler)
    }

    private fun handlers(topic: Topic<*>): List<Any> =
        subscribers.filter { it.first.listenerClass == topic.listenerClass }.map { it.second } + children.flatMap { it.handlers(topic) }

    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: arrayOf()))
            for (handler in handlers(topic)) {
                try {
                    method.invoke(handler, *(args ?: arrayOf()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        })
}
