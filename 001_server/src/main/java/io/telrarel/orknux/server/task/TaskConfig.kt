package io.telrarel.orknux.server.task

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

/** Binds a task's limits from `orknux.task.*`. */
@Configuration
@EnableConfigurationProperties(TaskProperties::class)
class TaskConfig
