/*
 * Registers ScheduleProperties so it can be injected; this configuration's bean methods are not
 * proxied.
 */
package io.telrarel.orknux.server.schedule

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(ScheduleProperties::class)
open class SchedulePropertiesConfig
