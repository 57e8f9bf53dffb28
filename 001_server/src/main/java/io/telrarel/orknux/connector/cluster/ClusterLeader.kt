package io.telrarel.orknux.connector.cluster

/**
 * Whether this instance leads the installation's instances, for work that only one of them may
 * do at a time (sweeps that would otherwise answer the same thing twice).
 */
fun interface ClusterLeader {

    /** Whether this instance may do the one-at-a-time work now. */
    fun leads(): Boolean

    /** The leader of an installation that runs as one instance. */
    companion object {
        /** Always leads: there is no other instance. */
        fun alone(): ClusterLeader = ClusterLeader { true }
    }
}
