package io.telrarel.orknux.server.design

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Image-generation settings: prompt length cap, image jobs drawn at once, and the
 * harmonise pass strength and render size.
 */
@ConfigurationProperties(prefix = "orknux.images")
data class ImagesProperties(
    /** Cap on the prompt text length. */
    val maxPrompt: Int = 2000,
    /** Image jobs drawn at once. */
    val drawsAtOnce: Int = 1,
    /** Harmonise pass strength. */
    val harmonizeStrength: Double = 0.3,
    /** Harmonise render size. */
    val harmonizeSize: Int = 1024,
)
