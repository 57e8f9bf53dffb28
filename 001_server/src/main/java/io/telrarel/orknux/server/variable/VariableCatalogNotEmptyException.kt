package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

/** A catalog is removed only once its variables are; the refusal says how many are left. */
class VariableCatalogNotEmptyException(val name: String, val variables: Int) :
    RuntimeException("$name still holds $variables ${if (variables == 1) "variable" else "variables"}; remove them first"), Refusal {
    /**
     * The count still held goes with the refusal, so it can say how many variables block the
     * removal.
     */
    override val arguments = mapOf("name" to name, "variables" to variables)
}
