package io.telrarel.orknux.connector.model

/**
 * How an image model reads the mask of a picture to change: the transparent parts are redrawn
 * (OpenAI's images), or the white parts are (a Stable Diffusion WebUI).
 */
enum class EditMask {
    /**
     * Parts with zero alpha are redrawn; opaque parts are kept.
     */
    TRANSPARENT,
    WHITE,
}
