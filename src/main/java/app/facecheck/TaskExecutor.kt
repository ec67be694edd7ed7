package app.facecheck

import java.util.concurrent.Executor

/**
 * Runs tasks on the given executor until shut down; later tasks are dropped, so results that
 * arrive after a release reach no one.
 */
class TaskExecutor(private val executor: Executor) : Executor {
    @Volatile
    private var shutdown = false

    override fun execute(command: Runnable) {
        if (!shutdown) executor.execute { if (!shutdown) command.run() }
    }

    fun shutdown() {
        shutdown = true
    }
}
