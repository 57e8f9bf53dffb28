package io.telrarel.orknux.server.security

const val GITHUB_REGISTRATION_ID = "github"
/**
 * Derived from the registration id, e.g. "/oauth2/authorization/github"; both must change
 * together.
 */
const val GITHUB_AUTHORIZE_PATH = "/oauth2/authorization/$GITHUB_REGISTRATION_ID"
