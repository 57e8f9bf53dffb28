/*
 * An unchecked exception whose message is the given reason, passed through as is.
 */
package io.telrarel.orknux.server.transfer

class IntegrationFileRefusedException(reason: String) : RuntimeException(reason)
