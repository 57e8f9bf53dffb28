package io.telrarel.orknux.server.action

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

/** One script library a script has said it wants to use, and the name it calls the library's export by. */
@Embeddable
class ScriptLibraryImport(
    @Column(name = "library_id", nullable = false)
    var libraryId: Long = 0,
    @Column(name = "import_name", nullable = false, length = 64)
    var importName: String = "",
)
