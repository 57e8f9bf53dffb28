package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import io.telrarel.orknux.server.security.ActingIn
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.SmartInitializingSingleton
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Makes the first workspace, on the first start-up an installation has no workspace on.
 *
 * It only ever makes a workspace on an installation that has none, and it records that it has
 * run so it never does again: a user who later deletes every workspace has asked for none, and
 * this will not give one back.
 */
@Component
class FirstWorkspace(
  private val workspaces: WorkspaceRepository,
  private val api: WorkspaceAPI,
  private val settings: InstallationSettingRepository,
  private val transactions: PlatformTransactionManager,
  @Value("\${orknux.workspace.first-enabled:true}") private val enabled: Boolean,
) : SmartInitializingSingleton {
  /**
   * Failures are logged, not thrown, so start-up goes on; the transaction rolls back, so DONE
   * stays unset and the next start tries again.
   */
  override fun afterSingletonsInstantiated() {
    // Turned off, nothing is recorded, so turning it on later still makes a workspace if there is
    // none.
    if (!enabled) return
    runCatching { TransactionTemplate(transactions).executeWithoutResult { ensure() } }
      .onFailure { log.warn("Could not make the first workspace: {}", it.message) }
  }

  fun ensure(name: String = FIRST_WORKSPACE_NAME) {
    // Checked before the count, so deleting every workspace later never brings one back.
    if (settings.existsById(DONE)) return
    if (workspaces.count() == 0L) {
      // Made by the system, in a row that belongs to no workspace, because there is none yet
      // for one to belong to.
      ActingIn.run(NO_WORKSPACE, "system") {
        api.create(name, FIRST_WORKSPACE_DESCRIPTION)
      }
      log.info("Made the first workspace, {}, on an installation that had none", name)
    }
    // Recorded even when workspaces already existed, so an installation that started with some is
    // never given one.
    settings.save(InstallationSetting(DONE, "true"))
  }

  companion object {
    const val FIRST_WORKSPACE_NAME: String = "Default"
    const val FIRST_WORKSPACE_DESCRIPTION: String = "The workspace this installation started with."
    const val DONE: String = "workspace.first.made"
    private const val NO_WORKSPACE: Long = -1L
    private val log = LoggerFactory.getLogger(FirstWorkspace::class.java)
  }
}
