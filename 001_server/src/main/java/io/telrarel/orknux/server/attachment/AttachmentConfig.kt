/*
 * Registers six @ConfigurationProperties classes with Spring so each is bound from configuration
 * and available for injection; the class itself has no body and no state.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.chat.ChatProperties
import io.telrarel.orknux.server.design.ImagesProperties
import io.telrarel.orknux.server.llm.SessionProperties
import io.telrarel.orknux.server.monitoring.MetricsProperties
import io.telrarel.orknux.server.obj.ObjectsProperties
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

/** Binds attachment, chat, objects, images, metrics and session properties. */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(
    AttachmentProperties::class,
    ChatProperties::class,
    ObjectsProperties::class,
    ImagesProperties::class,
    MetricsProperties::class,
    SessionProperties::class,
)
class AttachmentConfig
