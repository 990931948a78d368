// Stand-in for the IntelliJ Platform (the host): events of the virtual file system.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val path: String) {
    open val file: VirtualFile? get() = null
}

/**
 * Its file is always null here, whereas IntelliJ returns the created file once it exists.
 */
class VFileCreateEvent(path: String, val isDirectory: Boolean) : VFileEvent(path)

class VFileDeleteEvent(override val file: VirtualFile) : VFileEvent(file.path) {
    val isDirectory = file.isDirectory
}

class VFileMoveEvent(override val file: VirtualFile, val oldPath: String, val newPath: String) : VFileEvent(oldPath)

class VFilePropertyChangeEvent(
    override val file: VirtualFile, val propertyName: String, val oldPath: String, val newPath: String,
) : VFileEvent(oldPath)
