/*
 * Executor that hands each command to ThreadUtils.switchThread.
 */
package de.brilaro.cewe.applib.core.utils

import de.brilaro.core.concurrent.ThreadUtils

import java.util.concurrent.Executor

class SwitchThreadExecutor(
        val threadGroup: ThreadGroup = Thread.currentThread().threadGroup) : Executor {

    private var thread: Thread? = null

    @Synchronized
    override fun execute(command: Runnable) {
        // Keeps the returned thread so the next command can reuse it.
        thread = ThreadUtils.switchThread(threadGroup, thread, command)
    }

}
