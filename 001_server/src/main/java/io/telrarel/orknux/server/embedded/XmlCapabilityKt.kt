@file:JvmName("XmlCapabilityKt")

package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning

/**
 * Loads an XML document out of the stored files by key, or says once why there is none.
 * Files larger than the tuned XML_FILE_MB are refused before anything is parsed.
 */
fun xmlFile(files: StoredFiles, tuning: Tuning, named: String?, sessionId: Long?): Loaded {
    if (named == null || named.isBlank()) return Loaded.Refused("Give the key the file is kept under.")
    // The reason for a missing key comes from the stored files, so the wording matches other
    // readers of the same files.
    val held = files.find(named, sessionId) ?: return Loaded.Refused(files.nothingUnder(named, sessionId))
    val most = tuning.get(Tunable.XML_FILE_MB)
    // The limit is in mebibytes and widened to Long so a large tuned value cannot overflow Int; a
    // file exactly at the limit is still read.
    if (held.bytes.size > most.toLong() * 1024 * 1024) {
        return Loaded.Refused(
            "\"$named\" is ${held.bytes.size / (1024 * 1024)} MB, and $most MB is the largest file this reads.",
        )
    }
    return Loaded.File(held.bytes)
}
