package io.telrarel.orknux.server.issue

/** The new order of a board has to name every one of its statuses, once each. */
class IssueStatusReorderException :
    RuntimeException("A new order names every one of this workspace's statuses, once each")
