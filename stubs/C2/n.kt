// Stand-in for Flutter's key-event responder interface.
package C2

import android.view.KeyEvent

interface n {
    fun a(event: KeyEvent, callback: T.b_2)
}
