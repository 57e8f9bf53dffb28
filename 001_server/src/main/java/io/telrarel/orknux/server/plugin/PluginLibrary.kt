package io.telrarel.orknux.server.plugin

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * One library stored for a plugin.
 */
@Entity
@Table(name = "plugin_library")
class PluginLibrary(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "plugin_id", nullable = false)
    val pluginId: Long,

    @Column(nullable = false)
    val position: Int,

    @Column(nullable = false, length = 200)
    val path: String,

    @Column(nullable = false, columnDefinition = "text")
    val source: String,
)
