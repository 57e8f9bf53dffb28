/*
 * Registers a WebhookBodyLimit servlet filter for the /api/webhooks/ paths. It is built with the
 * configured maxBodySize, converted to bytes.
 */
package io.telrarel.orknux.server.trigger

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.Ordered

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(WebhookProperties::class)
class WebhookBodyLimitConfig {

	@Bean
	fun webhookBodyLimit(properties: WebhookProperties): FilterRegistrationBean<WebhookBodyLimit> =
		FilterRegistrationBean(WebhookBodyLimit(properties.maxBodySize.toBytes())).apply {
			addUrlPatterns("/api/webhooks/*")
			// Lower order values run first, so this filter runs ahead of nearly all other
			// registered filters.
			order = Ordered.HIGHEST_PRECEDENCE + 10
		}
}
