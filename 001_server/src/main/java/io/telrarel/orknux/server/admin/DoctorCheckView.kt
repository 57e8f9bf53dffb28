/*
 * Carries one doctor check's result: its name, a DoctorVerdict and a free-text detail.
 */
package io.telrarel.orknux.server.admin

data class DoctorCheckView(
	val name: String,
	val verdict: DoctorVerdict,
	val detail: String,
)
