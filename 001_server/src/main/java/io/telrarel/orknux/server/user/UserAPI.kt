package io.telrarel.orknux.server.user

import tools.jackson.databind.json.JsonMapper

/** JSON mapper with default settings. */
internal val TOKEN_JSON: JsonMapper = JsonMapper.builder().build()
