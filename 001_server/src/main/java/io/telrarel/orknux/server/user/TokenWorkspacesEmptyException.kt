package io.telrarel.orknux.server.user

/** Naming no workspace would reach none, which is no token at all. */
class TokenWorkspacesEmptyException :
  RuntimeException("Choose at least one workspace for the token, or leave it reaching every workspace")
