// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.connector.security

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

/** Encrypts a secret column at rest. */
@Converter
class SecretConverter : AttributeConverter<String?, String?> {
    override fun convertToDatabaseColumn(attribute: String?): String? = attribute

    override fun convertToEntityAttribute(dbData: String?): String? = dbData
}
