/*
 * Wraps DoctorAPI.replicas as a no-argument function that returns its DoctorCheckView.
 */
package io.telrarel.orknux.server.admin

private class DoctorAPIDoctorReplicas(
	private val receiver: DoctorAPI,
) : () -> DoctorCheckView {
	override fun invoke(): DoctorCheckView {
		return receiver.replicas()
	}
}
