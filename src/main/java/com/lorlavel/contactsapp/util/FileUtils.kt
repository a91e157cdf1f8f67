package com.lorlavel.contactsapp.util

import android.content.ContentResolver
import android.content.res.AssetFileDescriptor
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.LinkedList

object FileUtils {

    fun writeToFile(path: String, fileName: String, body: String): Boolean {
        try {
            val root = File(path)
            if (!root.exists()) {
                if (!root.mkdirs()) {
                    LogUtils.e("ALERT", "could not create the directories")
                }
            }
            val file = File(root, fileName)
            // An existing file is overwritten from the start, not appended to.
            if (!file.exists()) {
                file.createNewFile()
            }
            FileOutputStream(file).use { fOut ->
                fOut.write(body.toByteArray())
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Appends to the file at path. A null descriptor throws inside the try, so the method returns
     * false.
     */
    fun writeToFile(contentResolver: ContentResolver, uri: Uri, path: String): Boolean {
        return try {
            val fd: AssetFileDescriptor? =
                contentResolver.openAssetFileDescriptor(uri, "r")
            // The bytes are copied unchanged; the descriptor and both streams are closed either way.
            fd!!.use {
                val data = it.createInputStream().use { fis -> readBytes(fis) }
                FileOutputStream(path, true).use { fOut -> fOut.write(data) }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    }

    @Throws(IOException::class)
    fun readBytes(inputStream: InputStream): ByteArray {
        // this dynamically extends to take the bytes you read
        val byteBuffer = ByteArrayOutputStream()

        // this is storage overwritten on each iteration with bytes
        val buffer = ByteArray(1024)

        // we need to know how many bytes were read to write them to the byteBuffer
        var len = inputStream.read(buffer)
        // read returns -1 only at end of stream; a 0 or short read just writes fewer bytes.
        while (len != -1) {
            byteBuffer.write(buffer, 0, len)
            len = inputStream.read(buffer)
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray()
    }

    /**
     * Walks the tree breadth-first with a queue, so no recursion depth limit applies. Matching is
     * a plain suffix test on the name, e.g. "txt" also matches "a.ctxt".
     */
    fun getListFiles(dir: File, format: String): List<File> {
        val files = ArrayList<File>()
        val queue = LinkedList<File>()
        if (dir.listFiles() != null && dir.listFiles().isNotEmpty())
            queue.addAll(dir.listFiles().toMutableList())
        while (!queue.isEmpty()) {
            val file = queue.remove()
            // A directory that cannot be listed or is empty falls to the name test, like a file.
            if (file.isDirectory && file.listFiles() != null && file.listFiles().isNotEmpty())
                queue.addAll(file.listFiles().toMutableList())
            else if (file.name.endsWith(format))
                files.add(file)
        }
        return files
    }
}
