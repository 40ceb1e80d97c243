// Stand-in for a type of Firebase sessions that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package sessions

import android.os.Message
import app.channel.ChannelHandler
import kotlinx.coroutines.CoroutineScope

class DispatchTask(owner: ChannelHandler, messages: ArrayList<Message>, state: Any?, kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    }
}
