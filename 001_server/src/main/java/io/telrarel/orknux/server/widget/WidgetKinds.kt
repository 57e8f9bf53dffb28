/*
 * Action names that WidgetTools passes to Widgets.act for the four buttons.
 */
package io.telrarel.orknux.server.widget

const val PAUSE = "pause"

const val RESUME = "resume"

const val RESET = "reset"

const val LAP = "lap"
