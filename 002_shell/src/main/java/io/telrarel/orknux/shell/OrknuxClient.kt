package io.telrarel.orknux.shell

import java.util.UUID

/**
 * One random id for this run of Orknux Shell. Not persisted: every start gets a new one.
 */
val INSTANCE: String = UUID.randomUUID().toString()
