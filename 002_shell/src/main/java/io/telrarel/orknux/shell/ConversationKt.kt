package io.telrarel.orknux.shell
