/*
 * Checks AppHelpers: the timeout queue and its watchdog thread, Base64 serialization, the mapping
 * of task errors, the executor it hands out, buffer sizing, billing handler error logs, and
 * deferred-component replies. The timeout tests share TimeoutNode's static state, so every test
 * shortens the idle timeout to 100 ms beforehand and empties the queue afterwards, letting any
 * watchdog end before the next test. Scheduling always happens while TimeoutNode.lock is held.
 */
package app.support

import android.util.Base64
import auth.AuthException
import billing.PurchaseUpdate
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import executor.ExecutorHolder
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import messaging.ChannelMessenger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timeout.TimeoutNode
import tunnel.PendingRequest

@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {
    /**
     * One second in nanoseconds, 1_000_000_000.
     */
    private val seconds = TimeUnit.SECONDS.toNanos(1)

    /**
     * Finds the watchdog by its thread name among the live threads, or gives null if none is
     * running.
     */
    private fun watchdog() = Thread.getAllStackTraces().keys.firstOrNull { it.name == "Okio Watchdog" && it.isAlive }

    @Before
    fun shortIdle() {
        // Both fields must be set, since the nanosecond value is not derived again from the
        // milliseconds: 100 ms is 100_000_000 ns.
        TimeoutNode.idleTimeoutMillis = 100
        TimeoutNode.idleTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(100)
    }

    /** Empties the queue, so that a running watchdog idles and ends. */
    @After
    fun drain() {
        TimeoutNode.lock.withLock {
            // Cutting the list after the sentinel empties the queue, and the signal wakes a
            // waiting awaitTimeout so it sees the empty queue and idles out.
            TimeoutNode.head?.next = null
            TimeoutNode.condition.signal()
        }
        // The join is bounded at 5 seconds, so a stuck watchdog cannot hang the whole test run.
        watchdog()?.join(5000)
    }

    @Test
    fun theWatchdogTimesOutDueNodesAndEndsWhenIdle() {
        val fired = CountDownLatch(1)
        val node = object : TimeoutNode() {
            override fun timedOut() = fired.countDown()
        }
        // 20_000_000 ns is 20 ms; scheduling the node is what starts the watchdog that is looked
        // up next.
        TimeoutNode.lock.withLock { AppHelpers.scheduleTimeout(node, 20_000_000L, false) }
        val thread = watchdog()!!
        // As a daemon thread, the watchdog does not keep the JVM alive.
        assertTrue(thread.isDaemon)
        assertTrue(fired.await(5, TimeUnit.SECONDS))
        assertEquals(2, node.state)
        thread.join(5000)
        // Once the 100 ms idle time has passed with an empty queue, the thread ends and clears
        // head.
        assertFalse(thread.isAlive)
        assertNull(TimeoutNode.head)
    }

    @Test
    fun nodesQueueByTimeLeft() {
        val now = System.nanoTime()
        val timeout = TimeoutNode()
        val soon = TimeoutNode()
        val deadline = TimeoutNode().apply { deadlineAt = now + 30 * seconds }
        val both = TimeoutNode().apply { deadlineAt = now + 20 * seconds }
        TimeoutNode.lock.withLock {
            AppHelpers.scheduleTimeout(timeout, 50 * seconds, false)
            AppHelpers.scheduleTimeout(soon, 10 * seconds, false)
            // Time left is the smaller of timeout and deadline: soon 10 s, both min(40, 20)=20 s,
            // deadline 30 s, timeout 50 s, which gives the order asserted below.
            AppHelpers.scheduleTimeout(deadline, 0L, true)
            AppHelpers.scheduleTimeout(both, 40 * seconds, true)
            // A node with neither a timeout nor a deadline is refused with AssertionError.
            assertTrue(runCatching { AppHelpers.scheduleTimeout(TimeoutNode(), 0L, false) }.exceptionOrNull() is AssertionError)
        }
        // The walk starts after head, because head is the sentinel and not a queued node.
        val order = generateSequence(TimeoutNode.head!!.next) { it.next }.toList()
        assertEquals(listOf(soon, both, deadline, timeout), order)
    }

    @Test
    fun awaitTimeoutWaitsThenAnswersTheDueNodeOrTheIdleHead() {
        val head = TimeoutNode()
        TimeoutNode.head = head // a queue with no watchdog: this test plays its part
        val node = TimeoutNode()
        TimeoutNode.lock.withLock {
            AppHelpers.scheduleTimeout(node, 30_000_000L, false)
            // The first call only waits and answers null; the due node comes with the second call,
            // which also unlinks it and sets its state to 2.
            assertNull(AppHelpers.awaitTimeout())
            assertSame(node, AppHelpers.awaitTimeout())
            assertEquals(2, node.state)
            assertNull(head.next)
            // With the queue empty, the call waits out the idle time and answers the head itself.
            assertSame(head, AppHelpers.awaitTimeout())
        }
        TimeoutNode.head = null
    }

    @Test
    fun serializeGivesBase64OfTheList() {
        fun readBack(text: String) = ObjectInputStream(ByteArrayInputStream(Base64.decode(text, 0))).readObject()
        // Flag 0 is Base64.DEFAULT; the text decodes to a Java-serialized object, and null
        // round-trips as null.
        assertEquals(listOf("a", 1), readBack(AppHelpers(0).serialize(listOf("a", 1))))
        assertNull(readBack(AppHelpers(0).serialize(null)))
    }

    @Test
    fun thenMapsTheTaskToNullOrAnInternalError() {
        // A successful task maps to a null result, so its value is dropped.
        assertNull(AppHelpers(0).then(Tasks.forResult("dropped")).let { (it as Task<*>).result })
        val failed = AppHelpers(0).then(Tasks.forException(Exception("quota"))) as Task<*>
        val error = failed.exception as AuthException
        // A failure becomes an AuthException with code INTERNAL_ERROR that keeps the original
        // message.
        assertEquals("INTERNAL_ERROR" to "quota", error.code to error.message)
        // An exception with no message gives the empty string, not null.
        assertEquals("", ((AppHelpers(0).then(Tasks.forException(Exception())) as Task<*>).exception as AuthException).message)
    }

    @Test
    fun getGivesANewSingleThreadExecutor() {
        val ran = CountDownLatch(1)
        var thread: Thread? = null
        (AppHelpers(0).get() as ExecutorHolder).executor.execute { thread = Thread.currentThread(); ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // Proves only that the task ran on a thread other than the test's own.
        assertNotEquals(Thread.currentThread(), thread)
    }

    @Test
    fun createBufferClampsItsSize() {
        // Sizes are clamped to the range 4096 to 1048576: 100 becomes 4096, 8192 is kept, and
        // 2_000_000 becomes 1048576.
        assertEquals(4096, AppHelpers.createBuffer(100).size)
        assertEquals(8192, AppHelpers.createBuffer(8192).size)
        assertEquals(1048576, AppHelpers.createBuffer(2_000_000).size)
        val buffer = AppHelpers.createBuffer(100)
        buffer.write(byteArrayOf(1, 2, 3))
        // The three bytes stay buffered until flush, because they are far below the buffer size.
        buffer.flush()
        assertArrayEquals(byteArrayOf(1, 2, 3), (buffer.sink as timeout.ByteSink).toByteArray())
    }

    @Test
    fun handlerErrorsAreLoggedByKind() {
        AppHelpers(4).logHandlerError(PurchaseUpdate())
        AppHelpers(3).logHandlerError(null)
        // Both kinds log under the IN_APP_PURCHASE tag: kind 4 with the
        // userSelectedalternativeBilling prefix, and kind 3 with onPurchaseUpdated followed by the
        // argument's text, which is null here.
        val logs = ShadowLog.getLogsForTag("IN_APP_PURCHASE").map { it.msg }
        assertTrue(logs[0].startsWith("userSelectedalternativeBilling handler error: "))
        assertEquals("onPurchaseUpdated handler error: null", logs[1])
    }

    @Test
    fun deferredComponentCallsAreNotImplemented() {
        // Constructing AppHelpers with a PendingRequest is all this test does before the call, so
        // the call's reply depends on that construction.
        AppHelpers(PendingRequest(1, null, null, null, false, null))
        val replies = ArrayList<Any?>()
        ChannelMessenger.shared().invokeMethod("flutter/deferredcomponent", "installDeferredComponent", null) { replies.add(it) }
        assertEquals(listOf(B2.MissingPlugin), replies)
    }
}
