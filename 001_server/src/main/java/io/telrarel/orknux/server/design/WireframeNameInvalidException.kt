/*
 * Refuses a wireframe name that is missing or over 200 characters.
 */
package io.telrarel.orknux.server.design

class WireframeNameInvalidException : RuntimeException("A wireframe needs a name, 200 characters at most")
