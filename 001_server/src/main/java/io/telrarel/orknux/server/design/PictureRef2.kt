/*
 * Wraps a Keeper as a two-argument function that returns a String, with that keeper as the bound
 * receiver.
 */
package io.telrarel.orknux.server.design

import kotlin.jvm.internal.FunctionReferenceImpl

/** Odwołanie do [DocumentImports.Keeper.picture] jako funkcja dwóch argumentów. */
@Suppress("unused")
private class PictureRef2(keeper: DocumentImports.Keeper) :
    FunctionReferenceImpl(2, keeper, DocumentImports.Keeper::class.java, "picture", "picture([BLjava/lang/String;)Ljava/lang/String;", 0),
    (ByteArray, String?) -> String {

    /**
     * Casts receiver back to Keeper and returns the result of picture for the bytes and the
     * optional string.
     */
    override fun invoke(p0: ByteArray, p1: String?): String =
        (receiver as DocumentImports.Keeper).picture(p0, p1)
}
