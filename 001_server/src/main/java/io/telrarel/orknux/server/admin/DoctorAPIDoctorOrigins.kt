/*
 * Wraps DoctorAPI.origins as a no-argument function that returns its DoctorCheckView.
 */
package io.telrarel.orknux.server.admin

private class DoctorAPIDoctorOrigins(
	private val receiver: DoctorAPI,
) : () -> DoctorCheckView {
	override fun invoke(): DoctorCheckView {
		return receiver.origins()
	}
}
