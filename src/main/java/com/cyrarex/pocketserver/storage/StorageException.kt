/*
 * A sealed set of storage failures. Each subclass fixes its own message, so callers can branch
 * exhaustively with `when` on the type and read the message without constructing one.
 */
package com.cyrarex.pocketserver.storage

sealed class StorageException(message: String) : Exception(message) {
    class Unavailable : StorageException("共享目录不可用，请重新选择目录")
    class InvalidPath : StorageException("无效的文件路径")
    class NotFound : StorageException("文件或目录不存在")
    class ReadOnly : StorageException("共享目录不可写入")
    class FileAlreadyExists : StorageException("文件已存在")
    class NotDirectory : StorageException("目标不是目录")
    class NotFile : StorageException("目标不是文件")
    class TextFileTooLarge : StorageException("文本文件不能超过 4 MB")
    class FileTooLarge : StorageException("文件过大")
    class UnsupportedTextFile : StorageException("仅支持编辑常见的纯文本文件")
    class InvalidTextEncoding : StorageException("文件不是有效的 UTF-8 文本")
}
