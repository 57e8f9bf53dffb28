package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.chat.ChatProperties
import io.telrarel.orknux.server.design.ImagesProperties
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

/**
 * Binds the properties [InstallationSettings] falls back on. [AttachmentConfig] binds the same
 * ones along with the object, metrics and session properties once those exist; a properties class
 * enabled twice is bound once.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(AttachmentProperties::class, ChatProperties::class, ImagesProperties::class)
class InstallationSettingsConfig
