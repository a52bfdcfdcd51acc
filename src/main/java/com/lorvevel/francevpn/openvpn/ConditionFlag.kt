/*
 * Auto-reset flag: signal sets it and wakes one waiter, and await blocks until it is set, then
 * clears it, so each signal releases one await.
 */
package com.lorvevel.francevpn.openvpn

class ConditionFlag(initialSignaled: Boolean) {
    private val lock = Object()

    @Volatile
    private var signaled: Boolean = false

    init {
        this.signaled = initialSignaled
    }

    fun reset() {
        this.signaled = false
    }

    fun signal() = synchronized(lock) {
        signaled = true
        lock.notify()
    }

    @Throws(InterruptedException::class)
    fun await() = synchronized(lock) {
        while (!signaled)
            lock.wait()
        signaled = false
    }
}
