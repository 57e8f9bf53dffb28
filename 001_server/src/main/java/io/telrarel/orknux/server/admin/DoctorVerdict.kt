/*
 * Lists the verdicts a DoctorCheckView may carry, declared in the order OK, WARN, FAIL.
 */
package io.telrarel.orknux.server.admin

enum class DoctorVerdict { OK, WARN, FAIL }
