/*
 * Request body that names only the viewer, bound by Jackson through its constructor.
 */
package io.telrarel.orknux.server.workflow.live

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class ViewerRequest @JsonCreator constructor(@JsonProperty("viewer") val viewer: String)
