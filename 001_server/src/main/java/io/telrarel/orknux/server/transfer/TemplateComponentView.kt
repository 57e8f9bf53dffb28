package io.telrarel.orknux.server.transfer

/** One component a template carries: what it is and the name it has there. */
data class TemplateComponentView(
    val kind: ComponentKind,
    val name: String,
)
