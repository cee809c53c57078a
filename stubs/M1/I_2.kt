// Stand-in for Flutter's dead-key combiner: a combining accent is held and applied to the next
// character with KeyCharacterMap.getDeadChar.
package M1

import android.view.KeyCharacterMap

class I_2 {
    private var accent = 0

    fun a(codePoint: Int): Char? {
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            accent = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            return accent.toChar()
        }
        val combined = if (accent != 0) KeyCharacterMap.getDeadChar(accent, codePoint) else 0
        accent = 0
        return if (combined != 0) combined.toChar() else if (codePoint != 0) codePoint.toChar() else null
    }
}
