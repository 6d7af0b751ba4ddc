/*
 * Orders files newest first by comparing lastModified with the operands swapped.
 */
package com.solvolix.app.data.storage

import java.io.File

/** 按最后修改时间从新到旧排序文件。 */
class LastModifiedDescendingComparator : Comparator<File> {
    override fun compare(o1: File, o2: File) = compareValues(o2.lastModified(), o1.lastModified())
}
