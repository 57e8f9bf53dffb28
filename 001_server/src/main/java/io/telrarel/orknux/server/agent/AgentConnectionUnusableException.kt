/*
 * Thrown when a connection id is missing or belongs to another workspace.
 */
package io.telrarel.orknux.server.agent

class AgentConnectionUnusableException(
	id: Long,
) : RuntimeException("Connection $id is not one of this workspace's connections, so this agent cannot be granted it.")
