package io.telrarel.orknux.server.design
