/*
 * Plugs DoctorAPI.EncryptedValue items into Kotlin's Grouping, so calls like eachCount or fold
 * bucket them by their where string.
 */
package io.telrarel.orknux.server.admin

import kotlin.collections.Grouping

// Groups encrypted values by where they are stored.
class DoctorAPIStoredSecretsGrouping(
	private val source: Iterable<DoctorAPI.EncryptedValue>,
) : Grouping<DoctorAPI.EncryptedValue, String> {
	/**
	 * Each call returns a new iterator, so every grouping operation reads source again from the
	 * start.
	 */
	override fun sourceIterator(): Iterator<DoctorAPI.EncryptedValue> {
		return source.iterator()
	}

	override fun keyOf(element: DoctorAPI.EncryptedValue): String {
		return element.where
	}
}
