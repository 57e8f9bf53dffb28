package io.telrarel.orknux.connector.security

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

/**
 * Keeps a secret column encrypted at rest: what an entity holds in clear goes to the database
 * through [SecretCipher] and comes back decrypted. A null stays null. The columns it is put on are
 * listed in [SecretColumns].
 */
@Converter
class SecretConverter(private val cipher: SecretCipher) : AttributeConverter<String?, String?> {
    /**
     * A fresh nonce on every save, so equal values are stored differently.
     */
    override fun convertToDatabaseColumn(attribute: String?): String? = attribute?.let(cipher::encrypt)

    /**
     * Throws when the row was stored under another key.
     */
    override fun convertToEntityAttribute(dbData: String?): String? = dbData?.let(cipher::decrypt)
}
