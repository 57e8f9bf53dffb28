/*
 * Collects one Batik length parse into caller-owned holders: the parser reports the number through
 * lengthValue and the unit through one of the unit callbacks, which store it as a short string. A
 * unitless length leaves unit as it was.
 */
package io.telrarel.orknux.server.embedded

import kotlin.jvm.internal.Ref
import org.apache.batik.parser.DefaultLengthHandler

class LengthUnitHandler internal constructor(
    private val value: Ref.FloatRef,
    private val unit: Ref.ObjectRef<String?>,
) : DefaultLengthHandler() {

    override fun lengthValue(v: Float) {
        value.element = v
    }

    override fun em() {
        unit.element = "em"
    }

    override fun ex() {
        unit.element = "ex"
    }

    override fun `in`() {
        unit.element = "in"
    }

    override fun cm() {
        unit.element = "cm"
    }

    override fun mm() {
        unit.element = "mm"
    }

    override fun pc() {
        unit.element = "pc"
    }

    override fun pt() {
        unit.element = "pt"
    }

    override fun px() {
        unit.element = "px"
    }

    override fun percentage() {
        unit.element = "%"
    }
}
