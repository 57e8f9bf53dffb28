package io.telrarel.orknux.connector.model

import io.telrarel.orknux.connector.security.SecretConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A server a workspace's models are called on: what it is, where it answers, how it is given its
 * key, and how many tools one request to it may carry. The key is encrypted at rest; a secret
 * variable may hold it instead.
 */
@Entity
@Table(name = "model_provider")
class ModelProvider(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(nullable = false)
    var name: String,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    var type: ProviderType,

    /** The base address, such as http://localhost:8080 or https://api.openai.com/v1. */
    @Column(nullable = false, length = 1000)
    var endpoint: String,

    /** The chat protocol, where the type speaks more than one; null takes the type's first. */
    @Enumerated(EnumType.STRING)
    @Column(name = "chat_api", length = 32)
    var chatApi: ChatApi? = null,

    @Enumerated(EnumType.STRING)
    @Column(name = "auth_method", nullable = false, length = 32)
    var authMethod: ProviderAuthMethod = ProviderAuthMethod.BEARER,

    @Convert(converter = SecretConverter::class)
    @Column(length = 4000)
    var secret: String? = null,

    @Column(name = "secret_variable_id")
    var secretVariableId: Long? = null,

    /** The most tools one request may carry; null offers every tool. */
    @Column(name = "tool_cap")
    var toolCap: Int? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
) {
    /** The chat protocol this provider is called through. */
    val api: ChatApi? get() = chatApi ?: type.chatApis.firstOrNull()
}
