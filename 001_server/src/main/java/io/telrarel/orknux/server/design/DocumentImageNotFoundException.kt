/*
 * Raised when the picture with the given artifact id is not found.
 */
package io.telrarel.orknux.server.design

class DocumentImageNotFoundException(val artifactId: String) : RuntimeException("No picture $artifactId here")
