/*
 * Orders users by display name ignoring case, so "anna" precedes "Bob".
 */
package io.telrarel.orknux.server.user

class AppUserNameOrder : Comparator<AppUser> {
  override fun compare(a: AppUser, b: AppUser): Int {
    return a.displayName.lowercase().compareTo(b.displayName.lowercase())
  }
}
