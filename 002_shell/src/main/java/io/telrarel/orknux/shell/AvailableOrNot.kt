package io.telrarel.orknux.shell

/** Something that can say whether it is available. */
interface AvailableOrNot {
    /** Whether this component can work here. */
    fun available(): Boolean
}
