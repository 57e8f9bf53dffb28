package io.telrarel.orknux.server.tuning

import io.telrarel.orknux.connector.ConnectionKnob
import io.telrarel.orknux.connector.ConnectionTuning
import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import io.telrarel.orknux.workflow.ExecutionKnob
import io.telrarel.orknux.workflow.ExecutionTuning
import java.time.OffsetDateTime
import org.springframework.core.env.Environment
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * [Tunable]'s two-step read and its only writer: a value an administrator stored, else the
 * environment's, else the fallback.
 */
@Service
open class Tunables(
    private val settings: InstallationSettingRepository,
    private val environment: Environment,
) : Tuning, ConnectionTuning, ExecutionTuning {

    /** What is in force now: what an administrator set, else what the environment says, else the fallback. */
    override fun get(tunable: Tunable): Int = settings.findByIdOrNull(tunable.key)?.value?.toIntOrNull()
        ?.takeIf { tunable.accepts(it) }
        ?: configured(tunable)

    /** What the environment says, else the fallback: what "set back to the default" puts in force. */
    open fun configured(tunable: Tunable): Int = runCatching { environment.getProperty(tunable.property, Int::class.java) }.getOrNull()
        ?.takeIf { tunable.accepts(it) }
        ?: tunable.fallback

    /** Whether an administrator has set a value, as opposed to the one the environment would use. */
    open fun isSet(tunable: Tunable): Boolean = settings.existsById(tunable.key)

    /**
     * Sets [tunable] to [value], or back to what the environment would use when [value] is absent.
     *
     * @param by the name the change is recorded under.
     * @throws TunableOutOfRangeException [tunable] does not accept [value].
     */
    @Transactional
    open fun set(tunable: Tunable, value: Int?, by: String) {
        // A null value deletes the stored row, so get falls back to configured; deleting a key
        // never stored is a no-op here.
        if (value == null) {
            settings.deleteById(tunable.key)
            return
        }
        // Checked before any read or save, so a refused value leaves the stored one as it was.
        if (!tunable.accepts(value)) {
            throw TunableOutOfRangeException(tunable, value)
        }
        // The stored row is updated in place when one exists, so one key never holds two rows.
        val held = settings.findByIdOrNull(tunable.key) ?: InstallationSetting(tunable.key)
        held.value = value.toString()
        // Timestamp and author are overwritten on every change, so only the last writer is kept.
        held.lastModifiedAt = OffsetDateTime.now()
        held.lastModifiedBy = by
        settings.save(held)
    }

    /** The value in force for [knob] right now: the tunable it is wired to, read live. */
    override fun valueOf(knob: ConnectionKnob): Int = get(MODULE_KNOBS.getValue(knob.key))

    /** The value in force for [knob] right now: the tunable it is wired to, read live. */
    override fun valueOf(knob: ExecutionKnob): Int = get(MODULE_KNOBS.getValue(knob.key))

    /**
     * Built once from Tunable.entries; getValue throws when a knob's key names no tunable, so
     * every knob key must match a Tunable key.
     */
    private companion object {
        /** Every tunable, indexed by its key; a knob whose key is missing fails on lookup. */
        val MODULE_KNOBS: Map<String, Tunable> = Tunable.entries.associateBy { it.key }
    }
}
