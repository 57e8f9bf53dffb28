/*
 * Jackson builds this through the annotated constructor; an absent turnTimeoutSeconds stays null.
 */
package io.telrarel.orknux.server.task

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class TaskPlan @JsonCreator constructor(
  @JsonProperty("taskId") val taskId: Long,
  @JsonProperty("turnTimeoutSeconds") val turnTimeoutSeconds: Long? = null,
)
