package io.telrarel.orknux.server.issue

/** A status got a label that is blank or longer than 60 characters. */
class IssueStatusLabelInvalidException :
    RuntimeException("An issue status needs a label, 60 characters at most")
