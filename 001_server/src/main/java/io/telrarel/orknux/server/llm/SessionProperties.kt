package io.telrarel.orknux.server.llm

import org.springframework.boot.context.properties.ConfigurationProperties

/** The `orknux.sessions` settings; none is read yet, so the class only claims the prefix. */
@ConfigurationProperties(prefix = "orknux.sessions")
class SessionProperties
