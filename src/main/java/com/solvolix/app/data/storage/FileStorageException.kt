/*
 * Sealed hierarchy of storage failures that the save and validate functions return inside
 * Result.failure. Each subclass either builds a Chinese message from the operation, path or URI it
 * receives or, for FileNotFoundException and GeneralException, takes a complete message as given.
 * Any cause is chained through Exception. Being sealed, callers can match every subclass
 * exhaustively in a when. InsufficientSpaceException renders its byte counts through the companion
 * formatter.
 */
package com.solvolix.app.data.storage

/**
 * 文件存储相关异常
 */
sealed class FileStorageException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause) {

    /**
     * 存储权限被拒绝
     */
    class PermissionDeniedException(
        operation: String,
        cause: Throwable? = null
    ) : FileStorageException("权限被拒绝：$operation", cause)

    /**
     * 存储空间不足
     */
    class InsufficientSpaceException(
        required: Long,
        available: Long
    ) : FileStorageException("存储空间不足：需要 ${formatBytes(required)}，可用 ${formatBytes(available)}")

    /**
     * 文件已损坏或无法读取
     */
    class FileCorruptedException(
        filePath: String,
        cause: Throwable? = null
    ) : FileStorageException("文件已损坏或无法读取：$filePath", cause)

    /**
     * 目录创建失败
     */
    class DirectoryCreationException(
        dirPath: String,
        cause: Throwable? = null
    ) : FileStorageException("无法创建目录：$dirPath", cause)

    /**
     * 文件无法访问
     */
    class FileNotAccessibleException(
        uri: String,
        cause: Throwable? = null
    ) : FileStorageException("无法访问文件：$uri", cause)

    /**
     * 文件不存在（message 为完整说明）
     */
    class FileNotFoundException(
        message: String,
        cause: Throwable? = null
    ) : FileStorageException(message, cause)

    /**
     * 其他文件操作失败（message 为完整说明）
     */
    class GeneralException(
        message: String,
        cause: Throwable? = null
    ) : FileStorageException(message, cause)

    companion object {
        /**
         * Picks the first unit whose upper bound the value is below and truncates by integer
         * division. For example, 1536 gives "1 KB" and 5,000,000 gives "4 MB", not 4.77. Negative
         * values fall into the bytes branch.
         */
        private fun formatBytes(bytes: Long): String {
            return when {
                bytes < 1024 -> "$bytes B"
                bytes < 1024 * 1024 -> "${bytes / 1024} KB"
                // The largest product, 1024 * 1024 * 1024, is 1,073,741,824, which still fits in
                // Int.
                bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
                else -> "${bytes / (1024 * 1024 * 1024)} GB"
            }
        }
    }
}
