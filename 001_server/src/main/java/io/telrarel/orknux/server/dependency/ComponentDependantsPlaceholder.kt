// PLACEHOLDER until ComponentDependants.kt joins the build
package io.telrarel.orknux.server.dependency

import org.springframework.stereotype.Component

/** No dependencies are traced yet, so nothing depends on anything. */
@Component
class ComponentDependants {
    fun of(kind: DependencyKind, id: Long): List<Any> = emptyList()
}
