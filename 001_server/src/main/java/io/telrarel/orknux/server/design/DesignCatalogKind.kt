package io.telrarel.orknux.server.design

/** The kinds of design asset that are filed into catalogs; [things] names the members in messages. */
enum class DesignCatalogKind(val things: String) {
    /**
     * [things] fills the not-empty message, as in "holds 3 images".
     */
    IMAGE("images"),
    WIREFRAME("wireframes"),
    VIDEO("videos"),
    SHEET("sheets"),
}
