/*
 * Runtime error that keeps the rejected task turn count; its message names the 1 to 200 range.
 */
package io.telrarel.orknux.server.workspace

class TaskTurnsOutOfRangeException(val turns: Int) :
  RuntimeException(
    "$turns is not a number of turns a task can be given. Choose between 1 and 200."
  )
