/*
 * A picker session and what its caller hands in: the ResultEvents sink, the PickerDelegate that
 * launches the picker and the ResultCallback that takes the reply. The session keeps one
 * GuardedRunner, so its counter goes on across requests.
 */
package unnamed

class PendingRequest {
    var requestId: Int = 0
}

data class ResultEvent(val activity: Any?, val activityHash: Int, val requestId: Int)

interface ResultEvents {
    fun publish(event: ResultEvent)
}

interface PickerDelegate {
    fun launch(activity: Any?)
}

interface ResultCallback {
    fun success(result: Any?)
    fun error(code: String, message: String?)
}

class PickerSession(val events: ResultEvents) {
    private val runner = GuardedRunner("picker")

    fun guardedRunner(): GuardedRunner = runner
}
