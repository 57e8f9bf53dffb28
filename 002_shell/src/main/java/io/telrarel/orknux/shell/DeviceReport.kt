package io.telrarel.orknux.shell

/** Where the commands the server sends to this computer are told of, as they run or are refused. */
interface DeviceReport {
    /** [request] has started; [approval] is "person" when a person approved it. */
    fun running(request: RunRequest, approval: String)

    fun ran(request: RunRequest, result: RunResult, approval: String)

    fun refused(request: RunRequest, why: String)

    fun notice(text: String)

    fun error(text: String)
}
