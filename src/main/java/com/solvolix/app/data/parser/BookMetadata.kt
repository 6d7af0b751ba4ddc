/*
 * Holds metadata read from a book file. The generated equals and hashCode would compare the cover
 * ByteArray by reference, so both are overridden to use its content.
 */
package com.solvolix.app.data.parser

data class BookMetadata(
    val title: String,
    val author: String?,
    val publisher: String?,
    val isbn: String?,
    val coverImageBytes: ByteArray?
) {
    // Cover bytes are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BookMetadata

        if (title != other.title) return false
        if (author != other.author) return false
        if (publisher != other.publisher) return false
        if (isbn != other.isbn) return false
        // Two null covers count as equal. A null cover and a non-null cover do not.
        if (coverImageBytes != null) {
            if (other.coverImageBytes == null) return false
            if (!coverImageBytes.contentEquals(other.coverImageBytes)) return false
        } else if (other.coverImageBytes != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + (author?.hashCode() ?: 0)
        result = 31 * result + (publisher?.hashCode() ?: 0)
        result = 31 * result + (isbn?.hashCode() ?: 0)
        // contentHashCode agrees with contentEquals, so equal objects give equal hashes. Each null
        // field contributes 0.
        result = 31 * result + (coverImageBytes?.contentHashCode() ?: 0)
        return result
    }
}
