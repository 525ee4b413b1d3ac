/*
 * Orders files by bare name using case-sensitive String comparison, ignoring parent directories.
 */
package com.zenrorio.updater

import java.io.File

/**
 * Compares files by file name (not the absolute path).
 */
class FileNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = o1.name.compareTo(o2.name)
}
