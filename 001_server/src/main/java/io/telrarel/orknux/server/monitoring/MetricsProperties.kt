package io.telrarel.orknux.server.monitoring

import org.springframework.boot.context.properties.ConfigurationProperties

/** The `orknux.metrics` settings; none is read yet, so the class only claims the prefix. */
@ConfigurationProperties(prefix = "orknux.metrics")
class MetricsProperties
