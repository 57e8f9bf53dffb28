/*
 * Names four workflow orderings; their declaration order fixes each constant's ordinal.
 */
package io.telrarel.orknux.server.workflow

enum class WorkflowOrder { NAME, DESCRIPTION, LAST_RUN, ENABLED }
