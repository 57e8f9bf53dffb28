package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.mcp.OrknuxScope
import io.telrarel.orknux.server.mcp.OrknuxTools
import org.springframework.stereotype.Service

/**
 * Judges which tools are read-only.
 *
 * A [ToolSpec] carries its own `readOnly` marking; on top of that, every tool
 * OrkNuX offers for a base scope counts as read-only.
 */
@Service
class ToolEffects(
  private val orknux: OrknuxTools,
) {
  // Resolved on first read.
  private val orknuxReading: Set<String> by lazy { orknux.specs(OrknuxScope(0, false)).map { it.name }.toSet() }

  /**
   * Whether a spec is read-only: marked so itself, or one of OrkNuX's reading
   * tools.
   */
  fun readOnly(spec: ToolSpec): Boolean {
    if (spec.readOnly) return true
    // Matched by name only, so any tool sharing a name with an OrkNuX reading tool counts as
    // read-only.
    if (spec.name in orknuxReading) return true

    return false
  }

  /**
   * An [Offering] keeping only its read-only tools.
   */
  fun readOnly(offering: Offering): Offering = Offering(
    core = offering.core.filter { readOnly(it) },
    searchable = offering.searchable.filter { readOnly(it) },
  )

  /**
   * A [ToolShed] that lists and handles only its read-only tools; everything
   * else is passed through to the wrapped shed, except [ToolShed.lentRegardless],
   * which keeps the interface's default.
   */
  fun readOnly(shed: ToolShed?): ToolShed? = shed?.let {
    object : ToolShed by it {
      override fun specs(): List<ToolSpec> = it.specs().filter { spec -> readOnly(spec) }

      /**
       * Both the wrapped shed's own check and a read-only spec of that name are required, so a
       * name it handles but lists only as writable is refused.
       */
      override fun handles(name: String): Boolean = it.handles(name) && it.specs().any { spec -> spec.name == name && readOnly(spec) }

      /**
       * Delegation would forward this to the wrapped shed; overriding it restores the interface
       * default instead.
       */
      override fun lentRegardless(name: String): Boolean = super.lentRegardless(name)
    }
  }
}
