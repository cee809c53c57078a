package timeout

import java.io.ByteArrayOutputStream

// The bytes a buffer has written.
class ByteSink : ByteArrayOutputStream()
