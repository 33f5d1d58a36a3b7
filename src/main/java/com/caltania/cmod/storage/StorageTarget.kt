/*
 * Path, category and title; value equality lets the scanner's totals use it as a key.
 */
package com.caltania.cmod.storage

import java.io.File

data class StorageTarget(
    val file: File,
    val category: StorageCategory,
    val title: String,
    val source: String = "",
    val id: String = "",
    val removable: Boolean = false,
    val artwork: String = "",
)
