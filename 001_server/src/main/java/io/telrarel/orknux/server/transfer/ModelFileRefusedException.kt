/*
 * An unchecked exception whose message is the reason text passed in, so callers need not declare
 * it.
 */
package io.telrarel.orknux.server.transfer

class ModelFileRefusedException(reason: String) : RuntimeException(reason)
