package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.connector.security.SecretConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * What one workspace gives a plugin for one parameter it declares: a value typed in ([literal],
 * encrypted at rest, since it may be a secret) or a workspace variable to read ([variableId]).
 */
@Entity
@Table(name = "plugin_parameter_setting")
class PluginParameterSetting(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "plugin_id", nullable = false)
    val pluginId: Long,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 100)
    val name: String,
    @Convert(converter = SecretConverter::class)
    @Column(length = 4000)
    var literal: String? = null,
    @Column(name = "variable_id")
    var variableId: Long? = null,
)
