// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.user

/** A person who signs in, by the name shown for them. */
class AppUser(val displayName: String?)
