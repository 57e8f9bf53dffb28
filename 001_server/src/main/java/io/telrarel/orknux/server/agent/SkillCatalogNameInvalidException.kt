package io.telrarel.orknux.server.agent

/** Thrown when a skill catalog is given no name. */
class SkillCatalogNameInvalidException : RuntimeException("A skill catalog needs a name")
