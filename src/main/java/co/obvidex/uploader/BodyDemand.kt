/*
 * Counts the request-body chunks a subscriber has asked for, under one lock and condition shared
 * by the streaming thread and the subscriber's callbacks.
 */
package co.obvidex.uploader

import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The chunks a request body's subscriber has asked for and not yet received. The thread that
 * streams the body takes one before each chunk, so it waits while the HTTP client has no room.
 */
internal class BodyDemand {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var pending = 0L
    private var cancelled = false

    fun add(n: Long) = lock.withLock {
        // Long.MAX_VALUE means unbounded, so a sum past it stays there.
        pending = if (pending + n < 0L) Long.MAX_VALUE else pending + n
        changed.signalAll()
    }

    fun cancel() = lock.withLock {
        cancelled = true
        changed.signalAll()
    }

    fun take() = lock.withLock {
        // Cancellation wins over demand: with 3 chunks pending and cancelled set, the next take
        // throws instead of returning.
        while (pending == 0L && !cancelled) changed.await()
        if (cancelled) throw CancellationException("Upload cancelled")
        // Each take uses up one unit, so adding n lets n more chunks be written.
        pending--
    }
}
