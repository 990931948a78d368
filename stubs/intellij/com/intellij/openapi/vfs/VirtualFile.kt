// Stand-in for the IntelliJ Platform (the host): the virtual file system over the real one.
// Create, rename, move and delete tell the VFS_CHANGES listeners before and after.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.*
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(path: String) {
    @Volatile var path: String = path
        private set
    val name: String get() = path.substringAfterLast('/')
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val isDirectory: Boolean get() = Files.isDirectory(toNioPath())
    /**
     * Validity, kind and writability are read from disk on every call, while IntelliJ answers from
     * its cached file system state, which only a refresh updates.
     */
    val isValid: Boolean get() = Files.exists(toNioPath())
    // A file without write permission is read-only to root as well
    val isWritable: Boolean get() = Files.isWritable(toNioPath()) &&
        Files.getFileAttributeView(toNioPath(), PosixFileAttributeView::class.java)?.readAttributes()?.permissions()?.contains(OWNER_WRITE) != false
    val parent: VirtualFile? get() = LocalFileSystem.getInstance().findFileByPath(path.substringBeforeLast('/').ifEmpty { "/" })

    fun toNioPath(): Path = Path.of(path)
    fun findChild(name: String) = LocalFileSystem.getInstance().findFileByPath("$path/$name")
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(toNioPath())
    fun setBinaryContent(content: ByteArray) { Files.write(toNioPath(), content) }

    /**
     * Create, rename, move and delete need no write action in this stub, while IntelliJ requires
     * one for each.
     */
    fun createChildData(requestor: Any?, name: String) = create(name, false)
    fun createChildDirectory(requestor: Any?, name: String) = create(name, true)

    private fun create(name: String, directory: Boolean): VirtualFile {
        val event = VFileCreateEvent("$path/$name", directory)
        fire(event) { if (directory) Files.createDirectory(Path.of(event.path)) else Files.createFile(Path.of(event.path)) }
        return findChild(name)!!
    }

    fun rename(requestor: Any?, newName: String) =
        fire(VFilePropertyChangeEvent(this, PROP_NAME, path, "${parent!!.path}/$newName")) { relocate("${parent!!.path}/$newName") }

    fun move(requestor: Any?, newParent: VirtualFile) =
        fire(VFileMoveEvent(this, path, "${newParent.path}/$name")) { relocate("${newParent.path}/$name") }

    fun delete(requestor: Any?) = fire(VFileDeleteEvent(this)) {
        toNioPath().toFile().deleteRecursively()
        LocalFileSystem.getInstance().files.keys.removeIf { it == path || it.startsWith("$path/") }
    }

    private fun relocate(newPath: String) {
        Files.move(toNioPath(), Path.of(newPath))
        val files = LocalFileSystem.getInstance().files
        for ((oldPath, file) in files.entries.filter { it.key == path || it.key.startsWith("$path/") }) {
            files.remove(oldPath)
            file.path = newPath + oldPath.substring(path.length)
            files[file.path] = file
        }
    }

    private fun fire(event: VFileEvent, operation: () -> Unit) {
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
        publisher.before(listOf(event))
        operation()
        publisher.after(listOf(event))
    }

    override fun toString() = path

    companion object {
        const val PROP_NAME = "name"
    }
}

class LocalFileSystem private constructor() {
    internal val files = ConcurrentHashMap<String, VirtualFile>()

    /** The one VirtualFile of an existing path, or null. */
    fun findFileByPath(path: String): VirtualFile? {
        val normalized = Path.of(path).toAbsolutePath().normalize().toString()
        if (!Files.exists(Path.of(normalized))) return null
        return files.computeIfAbsent(normalized) { VirtualFile(it) }
    }

    companion object {
        private val instance = LocalFileSystem()
        @JvmStatic fun getInstance() = instance
    }
}

class VirtualFileManager private constructor() {
    fun findFileByUrl(url: String): VirtualFile? =
        if (url.startsWith("file://")) LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://")) else null

    companion object {
        @JvmField val VFS_CHANGES = Topic(BulkFileListener::class.java)
        private val instance = VirtualFileManager()
        @JvmStatic fun getInstance() = instance
    }
}
