// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.attachment

import java.time.OffsetDateTime

/** One installation setting: when and by whom it was last changed. */
class InstallationSetting(val lastModifiedAt: OffsetDateTime?, val lastModifiedBy: String?)
