// PLACEHOLDER until issue 5 merges
package io.telrarel.orknux.server.tuning

import org.springframework.stereotype.Service

/** What is in force for each tunable: its fallback. */
@Service
class Tunables : Tuning by Tuning.DEFAULTS
