package io.telrarel.orknux.server.watcher

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

/* Registers WatcherProperties as a bean and binds its settings. */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(WatcherProperties::class)
class WatcherPropertiesConfig
