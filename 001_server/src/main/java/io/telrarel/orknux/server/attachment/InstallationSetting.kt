package io.telrarel.orknux.server.attachment

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One installation-wide setting an administrator changed, by its key (see SettingNames.kt and
 * Tunable.kt). A key with no row is at what the configuration says.
 */
@Entity
@Table(name = "installation_setting")
class InstallationSetting(
    @Id
    @Column(name = "setting_key", length = 120)
    val key: String = "",
    @Column(name = "setting_value", length = 4000)
    var value: String? = null,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
)
