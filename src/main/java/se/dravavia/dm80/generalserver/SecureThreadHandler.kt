package se.dravavia.dm80.generalserver

import se.dravavia.dm80.common.logger.SttLogger

/**
 * This class should be used when the threads shall restart if they crashes.
 * The main can be continued and the crashed Thread is started again.
 */
class SecureThreadHandler
{
    companion object
    {
        private val logger : SttLogger = SttLogger.getLogger(SecureThreadHandler::class.java )

        /**
         * This method will create a Thread, set an uncaughtExceptionHandler and then start the runnable.
         * When a thread dies because of an exception it will restart it.
         */
        fun startRunnable(runnable: Runnable)
        {
            startRunnableWithHandler(runnable, ExceptionHandler(runnable))
        }

        /**
         * Helper method to start a thread with an uncaughtException handler
         */
        private fun startRunnableWithHandler(runnable: Runnable, handler: Thread.UncaughtExceptionHandler)
        {
            // A new Thread is built on every start, because a Thread object that has ended cannot
            // be started again.
            val thread = Thread(runnable)
            // The handler is set before start() so an exception thrown right away is still caught
            // and triggers a restart.
            thread.uncaughtExceptionHandler = handler

            thread.start()
        }

        /**
         * Helper method to have all logs looking good
         */
        private fun logError(threadId: String, throwable: Throwable?)
        {
            val errorMessage = "Thread-%s got exception but was restarted by SecureThreadHandler"
                    .format(threadId)
            if (throwable == null)
            {
                logger.error(errorMessage)
            }
            else
            {
                logger.error(errorMessage, throwable)
            }
        }
    }

    /**
     * Class that handles the uncaught exceptions
     */
    class ExceptionHandler(val runnable: Runnable) : Thread.UncaughtExceptionHandler
    {
        override fun uncaughtException(t: Thread?, e: Throwable?)
        {
            // t is nullable in this signature, so the log falls back to a fixed id.
            val threadId = t?.id?.toString() ?: "UNKNOWN-ID"

            logError(threadId, e)

            // Passing this on keeps the restarted thread restartable as well. There is no delay or
            // limit, so a runnable that always throws is restarted again and again.
            startRunnableWithHandler(runnable, this)
        }
    }
}
