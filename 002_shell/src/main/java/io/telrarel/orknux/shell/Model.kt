package io.telrarel.orknux.shell

/** A model of the workspace, as `/goal ... reviewer <model>` names the one that judges each iteration. */
data class Model(val id: String, val name: String)
