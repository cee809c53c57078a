package buffer

import java.io.BufferedOutputStream
import java.io.OutputStream

// A write buffer of size bytes over sink.
class SegmentBuffer(@JvmField val sink: OutputStream, @JvmField val size: Int) : BufferedOutputStream(sink, size)
