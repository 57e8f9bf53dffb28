package io.telrarel.orknux.connector.security

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/**
 * Encrypts the credentials the server keeps (AES-GCM), so a copy of the database alone does not
 * give them away. The key is `orknux.security.secret-key`; without one, a key is made once and
 * kept in the data folder, so what was stored can still be read after a restart.
 */
@Component
class SecretCipher(
    @Value("\${orknux.security.secret-key:}") private val configured: String,
    @Value("\${ORKNUX_DATA:./data}") private val data: String,
) {
    /**
     * Lazy, so the key file is read or made at first use, not at startup. SHA-256 turns a secret
     * of any length into a 256-bit AES key.
     */
    private val key: SecretKeySpec by lazy {
        val secret = configured.ifBlank { held() }
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()), "AES")
    }

    /** [plain] encrypted, as base64 of the nonce followed by the ciphertext. */
    fun encrypt(plain: String): String {
        // A fresh random nonce on every call; GCM must never reuse a nonce under the same key.
        val nonce = ByteArray(NONCE).also(random::nextBytes)
        val cipher = Cipher.getInstance(ALGORITHM).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce)) }
        // Layout: the 12 nonce bytes, then the ciphertext with its 16-byte tag.
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain.toByteArray()))
    }

    /** What [encrypt] made of a value; fails when [stored] was not made with this key. */
    fun decrypt(stored: String): String {
        val bytes = Base64.getDecoder().decode(stored)
        val cipher = Cipher.getInstance(ALGORITHM)
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, NONCE)) }
        // doFinal throws when the tag does not match, as under another key.
        return String(cipher.doFinal(bytes, NONCE, bytes.size - NONCE))
    }

    /** The key kept in the data folder, made on first use. */
    private fun held(): String {
        val file = Path.of(data).resolve(KEY_FILE)
        // Trimmed, so a newline added by hand does not change the key.
        if (Files.exists(file)) return Files.readString(file).trim()
        Files.createDirectories(file.toAbsolutePath().parent)
        // 32 random bytes kept as base64; that text, not the raw bytes, is what gets hashed into
        // the key.
        val made = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))
        Files.writeString(file, made)
        return made
    }

    private companion object {
        const val ALGORITHM = "AES/GCM/NoPadding"
        const val NONCE = 12
        const val TAG_BITS = 128
        const val KEY_FILE = "secret.key"
        val random = SecureRandom()
    }
}
