package io.telrarel.orknux.server.research

/** A picture from a document: what was found (hit) plus its fetched bytes, if any. */
class DocumentPicture(val hit: ImageHit, val bytes: ByteArray?)
