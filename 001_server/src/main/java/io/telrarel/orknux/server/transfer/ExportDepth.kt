package io.telrarel.orknux.server.transfer

/** How far an export reached: the components chosen alone, or with what they need. */
enum class ExportDepth {
    /**
     * Template views report no depth: ComponentTemplateService sets it null.
     */
    ALONE,
    WITH_NEEDS,
}
