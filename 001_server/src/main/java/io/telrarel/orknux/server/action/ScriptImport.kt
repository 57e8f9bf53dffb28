package io.telrarel.orknux.server.action

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

/**
 * One function a script has said it wants to use.
 */
@Embeddable
class ScriptImport(
    @Column(name = "imported_id", nullable = false)
    var importedId: Long = 0,

    /** The name the script calls the function by. */
    @Column(name = "import_name", nullable = false, length = 64)
    var importName: String = "",
)
