package io.telrarel.orknux.server.chat
