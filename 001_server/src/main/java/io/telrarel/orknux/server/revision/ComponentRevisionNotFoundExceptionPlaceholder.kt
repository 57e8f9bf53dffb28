// PLACEHOLDER until ComponentRevisionNotFoundException.kt joins the build
package io.telrarel.orknux.server.revision

class ComponentRevisionNotFoundException(val id: Long) : RuntimeException("There is no revision $id")
