package io.telrarel.orknux.server.obj

import org.springframework.boot.context.properties.ConfigurationProperties

/** The `orknux.objects` settings; none is read yet, so the class only claims the prefix. */
@ConfigurationProperties(prefix = "orknux.objects")
class ObjectsProperties
