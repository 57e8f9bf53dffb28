package io.telrarel.orknux.server.mail

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

/** Binds `orknux.mail`, the mail server the environment names for when none is stored. */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(InstallationMailProperties::class)
class InstallationMailConfig
