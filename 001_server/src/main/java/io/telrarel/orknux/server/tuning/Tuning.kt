package io.telrarel.orknux.server.tuning

/**
 * What is in force right now for any of [Tunable]; only [Tunables] knows whether an administrator
 * has set a value.
 */
fun interface Tuning {

    /** The value in force for [tunable] at this moment. */
    operator fun get(tunable: Tunable): Int

    /**
     * DEFAULTS reads neither the store nor the environment, so it gives the same answer wherever
     * it is used.
     */
    companion object {

        /** Every knob at its [Tunable.fallback]. */
        val DEFAULTS: Tuning = Tuning { it.fallback }
    }
}
