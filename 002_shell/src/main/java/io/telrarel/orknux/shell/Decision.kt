package io.telrarel.orknux.shell

/** A verdict with its reason and, optionally, the rule behind it. */
data class Decision(val verdict: Verdict, val why: String, val rule: String? = null)
