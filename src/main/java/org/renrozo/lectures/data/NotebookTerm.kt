package org.renrozo.lectures.data

/**
 * A single notebook row.
 */
data class NotebookTerm(
    val id: String,
    val term: String,
    val definitionText: String,
    val sourceUrl: String,
    val language: String,
    val dictionary: String,
    val lectureName: String,
    val timecodeSec: Double,
    val createdAtMs: Long,
    val synced: Boolean = false,
)
