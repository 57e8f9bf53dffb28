package io.telrarel.orknux.server.user

/** The roles are handed on in the order they read. */
class RoleNameOrder<T : RoleRef> : Comparator<T> {
  /**
   * Lowercasing first makes "admin" and "Admin" compare equal, so their order among themselves is
   * left to the sort.
   */
  override fun compare(a: T, b: T) = a.name.lowercase().compareTo(b.name.lowercase())
}
