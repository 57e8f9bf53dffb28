package io.telrarel.orknux.server.revision

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

/**
 * Enables binding of [RevisionProperties].
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RevisionProperties::class)
class RevisionConfig
