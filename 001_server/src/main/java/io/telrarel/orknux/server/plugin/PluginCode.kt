package io.telrarel.orknux.server.plugin

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

/** A plugin's code, apart from its row so that listing plugins does not load every bundle. */
@Entity
@Table(name = "plugin_code")
class PluginCode(
    @Id
    @Column(name = "plugin_id")
    val pluginId: Long,
    @Column(nullable = false, columnDefinition = "text")
    var source: String,
    @Column(columnDefinition = "text")
    var typescript: String? = null,
)
