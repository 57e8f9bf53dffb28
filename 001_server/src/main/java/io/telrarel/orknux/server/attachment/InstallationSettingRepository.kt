package io.telrarel.orknux.server.attachment

import org.springframework.data.jpa.repository.JpaRepository

/** The installation's stored settings, by key. */
interface InstallationSettingRepository : JpaRepository<InstallationSetting, String>
