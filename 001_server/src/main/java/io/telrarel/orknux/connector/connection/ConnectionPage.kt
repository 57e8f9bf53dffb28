package io.telrarel.orknux.connector.connection

import org.springframework.data.domain.Page

/** One page of default connections, page numbers starting at zero. */
data class ConnectionPage(
    val content: List<ConnectionView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
) {
    /**
     * Spring's page number is already zero-based; totalElements is narrowed with toInt, so a count
     * over Int.MAX_VALUE would wrap.
     */
    constructor(page: Page<Connection>) : this(
        content = page.content.map(::ConnectionView),
        page = page.number,
        size = page.size,
        totalElements = page.totalElements.toInt(),
        totalPages = page.totalPages,
    )
}
