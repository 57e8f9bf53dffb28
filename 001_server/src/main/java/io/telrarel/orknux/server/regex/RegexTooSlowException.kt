package io.telrarel.orknux.server.regex

/** What [AuthoredRegex] answers for a pattern which could not be run out in time. */
class RegexTooSlowException(val seconds: Int) : RuntimeException(
    "The regular expression was still matching after $seconds ${if (seconds == 1) "second" else "seconds"}, " +
        "so it was stopped. A group that can match nothing, repeated - such as (a|a?){60} - makes it try every " +
        "way of splitting the text; write it without the empty alternative.",
)
