package io.telrarel.orknux.server.security

const val INTERNAL_DISPLAY_NAME = "an account on this installation"

const val NONE_DISPLAY_NAME = "no sign-in at all"

/**
 * Must match the path segment after the authorization prefix below.
 */
const val OIDC_REGISTRATION_ID = "orknux"

/** The authorize URL the login screen points at for the OIDC registration. */
const val OIDC_AUTHORIZE_PATH = "/oauth2/authorization/orknux"
