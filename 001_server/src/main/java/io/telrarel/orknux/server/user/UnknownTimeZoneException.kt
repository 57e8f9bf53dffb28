/*
 * Refusal for a time zone name that is not recognised; the rejected name is passed on under
 * "timeZone".
 */
package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.graphql.Refusal

class UnknownTimeZoneException(val timeZone: String) :
  RuntimeException("There is no time zone named \"$timeZone\"; give an IANA name like \"Europe/Warsaw\""),
  Refusal {
  override val arguments: Map<String, String>
    get() = mapOf("timeZone" to timeZone)
}
