/*
 * Limits and defaults: root revert minutes range 1 to 1440 (one day, default 60), follow seconds 5
 * to 3600 (default 30).
 */
package io.telrarel.orknux.server.logging

const val MIN_ROOT_REVERT_MINUTES = 1

const val MAX_ROOT_REVERT_MINUTES = 24 * 60

const val DEFAULT_ROOT_REVERT_MINUTES = 60

const val MIN_LOG_FOLLOW_SECONDS = 5

const val MAX_LOG_FOLLOW_SECONDS = 60 * 60

const val DEFAULT_LOG_FOLLOW_SECONDS = 30
