// Stand-in for the handler executor the font callback runs on.
package y

import android.os.Handler
import java.util.concurrent.Executor

class a_2(private val handler: Handler) : Executor {
    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
