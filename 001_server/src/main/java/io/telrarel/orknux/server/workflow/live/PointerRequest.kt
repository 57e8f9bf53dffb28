/*
 * Request body for a pointer move, bound by Jackson: the viewer name plus optional x and y
 * coordinates.
 */
package io.telrarel.orknux.server.workflow.live

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class PointerRequest @JsonCreator constructor(
        @JsonProperty("viewer") val viewer: String,
        @JsonProperty("x") val x: Double? = null,
        @JsonProperty("y") val y: Double? = null
)
