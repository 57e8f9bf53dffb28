/*
 * Wraps a Spring Data page of recycle bin lines as views, keeping its zero-based page number and
 * counts.
 */
package io.telrarel.orknux.server.recyclebin

import org.springframework.data.domain.Page

data class RecycleBinPage(
    val content: List<RecycleBinEntryView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
) {
    /**
     * Each line becomes a view, which formats its deletion time.
     */
    constructor(page: Page<RecycleBinLine>) : this(
        content = page.content.map { RecycleBinEntryView(it) },
        page = page.number,
        size = page.size,
        totalElements = page.totalElements.toInt(),
        totalPages = page.totalPages,
    )
}
