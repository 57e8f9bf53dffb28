/*
 * Signals a missing skill name; it doesn't implement Refusal, so it carries no arguments.
 */
package io.telrarel.orknux.server.agent

class SkillNameInvalidException : RuntimeException("A skill name is required")
