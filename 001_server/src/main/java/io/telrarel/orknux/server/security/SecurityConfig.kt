package io.telrarel.orknux.server.security

/** The sign-in path. */
const val LOGIN_PATH = "/api/session"

/** What the sign-in offers. */
const val AUTH_METHOD_PATH = "/api/auth/method"

/** The client-compatibility check. */
const val CLIENT_COMPATIBILITY_PATH = "/api/client/compatibility"

/** The forgotten-password path. */
const val PASSWORD_RESET_PATH = "/api/password-reset"

/** The inbound path for connector webhooks. */
const val WEBHOOK_PATH = "/api/webhooks"

/** Prometheus's scrape path. */
const val PROMETHEUS_PATH = "/actuator/prometheus"
