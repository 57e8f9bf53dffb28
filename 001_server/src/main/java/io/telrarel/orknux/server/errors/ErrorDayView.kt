/*
 * Holds a day label with integer counts of runs, agents and models.
 */
package io.telrarel.orknux.server.errors

data class ErrorDayView(val day: String, val runs: Int, val agents: Int, val models: Int)
