package io.telrarel.orknux.server.workspace

import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import java.util.Locale

/** Paging and sorting for the workspace's own lists. */
private const val DEFAULT_PAGE_SIZE = 20

private const val MAX_PAGE_SIZE = 100

/** Cuts a list to the page the caller asked for, keeping the order it is already in. */
fun <T> List<out T>.page(pageable: Pageable): List<T> {
  // Example: page 2 of size 20 gives offset 40; a list of 45 yields items 40 to 44.
  val from = pageable.offset.toInt()
  // An offset past the end gives an empty page instead of a subList error.
  if (from >= size) return emptyList()
  return subList(from, minOf(from + pageable.pageSize, size))
}

/**
 * How a page is ordered. An `order` that names none of `columns` falls back to `fallback`.
 *
 * A chosen column other than the fallback sorts ascending; the fallback sorts by
 * `fallbackAscending`. `ascending`, when given, overrides either direction.
 */
fun sortBy(
  order: String?,
  ascending: Boolean?,
  columns: Map<String, List<String>>,
  fallback: String,
  fallbackAscending: Boolean = true,
): Sort {
  // Matched case-insensitively, so the keys of `columns` must be upper case to ever match.
  val asked = order?.trim()?.uppercase(Locale.ROOT)?.takeIf { it in columns }
  val fields = columns[asked] ?: columns.getValue(fallback)
  // Example: no `order` and no `ascending` uses `fallbackAscending`; `order` naming another column
  // sorts ascending.
  val up = ascending ?: if (asked != null && asked != fallback) true else fallbackAscending
  val direction = if (up) Sort.Direction.ASC else Sort.Direction.DESC
  return Sort.by(direction, *fields.toTypedArray())
}

/** A page request, clamped to what a page can offer. */
fun pageRequest(page: Int?, size: Int?, sort: Sort): PageRequest =
  PageRequest.of((page ?: 0).coerceAtLeast(0), (size ?: DEFAULT_PAGE_SIZE).coerceIn(1, MAX_PAGE_SIZE), sort)
