package io.telrarel.orknux.server.watcher

/* A wait the watcher will not take on. The message says why. */
class WatcherRefused(message: String) : RuntimeException(message)
