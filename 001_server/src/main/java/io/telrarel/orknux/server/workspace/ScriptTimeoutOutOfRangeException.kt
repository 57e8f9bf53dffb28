/*
 * Runtime error that keeps the rejected script timeout; its message names the 1 to 600 range.
 */
package io.telrarel.orknux.server.workspace

class ScriptTimeoutOutOfRangeException(val seconds: Int) :
  RuntimeException(
    "$seconds is not a number of seconds a script can be given. Choose between 1 and 600."
  )
