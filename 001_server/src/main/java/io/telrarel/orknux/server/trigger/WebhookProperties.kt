package io.telrarel.orknux.server.trigger

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.util.unit.DataSize

/** Settings for the webhooks under /api/webhooks: the largest body a request may send. */
@ConfigurationProperties(prefix = "orknux.webhooks")
data class WebhookProperties(val maxBodySize: DataSize = DataSize.ofMegabytes(1))
