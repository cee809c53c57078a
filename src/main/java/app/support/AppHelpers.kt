/*
 * Groups unrelated helpers behind one class, and the kind field picks which variant an instance
 * is. Instance methods cover several jobs: they Base64-encode a Java-serialized list, log purchase
 * handler errors, turn a task's outcome into a success or an AuthException task, and stub the
 * Callback, ErrorHandler and Listener hooks. The companion keeps a timeout queue. scheduleTimeout
 * threads nodes into a singly linked list under the sentinel TimeoutNode.head, ordered by
 * timeoutAt, and awaitTimeout is the watchdog side: it pops the earliest expired node or waits on
 * TimeoutNode.condition.
 */
package app.support

import android.util.Base64
import android.util.Log
import auth.AuthException
import billing.PurchaseUpdate
import buffer.SegmentBuffer
import callbacks.CallbackTask
import codec.ChannelConstants
import com.google.android.gms.internal.firebase_auth_api.zzae
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import errors.ErrorHandler
import executor.ExecutorHolder
import holders.ConfigHolder
import holders.PlaceholderHolder
import listeners.Listener
import messaging.ChannelMessenger
import provider.Callback
import timeout.ByteSink
import timeout.TimeoutNode
import timeout.WatchdogThread
import tunnel.PendingRequest
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AppHelpers : Callback, ErrorHandler, Listener, Continuation<Any?, Any?> {

    /**
     * In the code shown, only logHandlerError reads this: 4 selects the alternative-billing
     * message.
     */
    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(owner: Any?, kind: Int) {
        this.kind = kind
    }

    constructor() {
        kind = 13
        ConfigHolder(0)
        PlaceholderHolder()
    }

    constructor(messenger: PendingRequest) {
        kind = 1
        val handler = CallbackTask(this, 0)
        // Registers a CallbackTask bound to this instance as the handler for the
        // "flutter/deferredcomponent" channel.
        ChannelMessenger(messenger, "flutter/deferredcomponent", ChannelConstants.codec, 5).setHandler(handler)
        ChannelMessenger.shared()
        HashMap<Any?, Any?>()
    }

    /**
     * A null list is written as a serialized null. An element that can't be serialized throws
     * NotSerializableException, which is an IOException and so is rethrown unchecked.
     */
    fun serialize(list: List<*>?): String {
        try {
            val stream = ByteArrayOutputStream()
            val objectStream = ObjectOutputStream(stream)
            objectStream.writeObject(list)
            // Flushes so buffered object data reaches the byte stream before toByteArray reads it.
            objectStream.flush()
            // Base64.DEFAULT inserts line breaks into long output.
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    fun logHandlerError(error: PurchaseUpdate?) {
        when (kind) {
            4 -> Log.e("IN_APP_PURCHASE", "userSelectedalternativeBilling handler error: $error")
            else -> Log.e("IN_APP_PURCHASE", "onPurchaseUpdated handler error: $error")
        }
    }

    override fun get(): Any {
        // Each call creates a new single-thread executor.
        return ExecutorHolder(Executors.newSingleThreadExecutor(), 2)
    }

    override fun handle(code: Int, payload: Serializable?) {}

    override fun clear() {}

    /**
     * A success maps to a finished task with a null result, so the original result is dropped. A
     * failure maps to a failed task carrying an AuthException with code INTERNAL_ERROR.
     */
    override fun then(task: Task<Any?>): Any? {
        if (task.isSuccessful) {
            return Tasks.forResult<Any?>(null)
        }
        val exception = task.exception
        // A failed task with no exception still yields an error, built from an empty message.
        val message = if (exception != null) exception.message else ""
        return Tasks.forException<Any?>(AuthException("INTERNAL_ERROR", zzae.zzb(message)))
    }

    companion object {
        @JvmField
        var instance: AppHelpers? = null

        // Inserts the node into the watchdog queue, sorted by time remaining.
        @JvmStatic
        fun scheduleTimeout(node: TimeoutNode, timeoutNanos: Long, hasDeadline: Boolean) {
            // The first call creates the sentinel head and starts the watchdog thread as a daemon,
            // so that thread never keeps the process alive.
            if (TimeoutNode.head == null) {
                TimeoutNode.head = TimeoutNode()
                val thread: Thread = WatchdogThread("Okio Watchdog")
                thread.isDaemon = true
                thread.start()
            }
            val now = System.nanoTime()
            // Both set: the earlier of the two wins. For example, with now=1000, timeout 500 and a
            // deadline at 1300, timeoutAt is min(500, 300)+1000 = 1300. With neither set, the node
            // must not be scheduled.
            if (timeoutNanos != 0L && hasDeadline) {
                node.timeoutAt = Math.min(timeoutNanos, node.deadlineNanoTime() - now) + now
            } else if (timeoutNanos != 0L) {
                node.timeoutAt = timeoutNanos + now
            } else {
                if (!hasDeadline) {
                    throw AssertionError()
                }
                node.timeoutAt = node.deadlineNanoTime()
            }
            // Orders by time left relative to now, not by raw timeoutAt, so the comparison still
            // holds if System.nanoTime wraps.
            val remaining = node.timeoutAt - now
            var prev: TimeoutNode = TimeoutNode.head!!
            var next: TimeoutNode?
            while (true) {
                next = prev.next
                // The strict < places a node after existing nodes with an equal time left, so ties
                // keep insertion order.
                if (next == null || remaining < next.timeoutAt - now) {
                    break
                }
                prev = next
            }
            node.next = next
            prev.next = node
            // The watchdog's current wait was sized for the old first node, so only a new first
            // node needs to wake it early.
            if (prev === TimeoutNode.head) {
                TimeoutNode.condition.signal()
            }
        }

        @JvmStatic
        fun createBuffer(size: Int): SegmentBuffer {
            // Clamps to 4096..1048576. For example, 100 becomes 4096, 2000000 becomes 1048576, and
            // 8192 stays 8192.
            val clamped = Math.min(1048576, Math.max(4096, size))
            return SegmentBuffer(ByteSink(), clamped)
        }

        @JvmStatic
        @Throws(InterruptedException::class)
        fun awaitTimeout(): TimeoutNode? {
            val head: TimeoutNode = TimeoutNode.head!!
            val node = head.next
            // Returning head means the queue stayed empty for the whole idle period. Returning
            // null means it was woken early or a node arrived, so the caller should loop.
            if (node == null) {
                val start = System.nanoTime()
                TimeoutNode.condition.await(TimeoutNode.idleTimeoutMillis, TimeUnit.MILLISECONDS)
                val currentHead: TimeoutNode = TimeoutNode.head!!
                if (currentHead.next == null && System.nanoTime() - start >= TimeoutNode.idleTimeoutNanos) {
                    return TimeoutNode.head
                }
                return null
            }
            val now = System.nanoTime()
            val waitNanos = node.timeoutAt - now
            // The first node isn't due yet. It waits at most the time left and returns null, since
            // the head may have changed meanwhile.
            if (waitNanos > 0L) {
                TimeoutNode.condition.await(waitNanos, TimeUnit.NANOSECONDS)
                return null
            }
            // Re-reads head, unlinks the expired first node, detaches it and marks it state 2
            // before handing it to the caller.
            val currentHead: TimeoutNode = TimeoutNode.head!!
            currentHead.next = node.next
            node.next = null
            node.state = 2
            return node
        }
    }
}
