/*
 * Runs an endless loop on one database connection that releases timed-out WLR allocations on each
 * pass, and `use` closes that connection only when an exception ends the loop.
 */
package se.dravavia.dm80.generalserver

import se.dravavia.dm80.common.database.DbApi

const val DEALLOCATION_INTERVAL = 300L
class WlrDeallocationThread : Runnable
{
    override final fun run()
    {
        val dbApi = DbApi( "jdbc:mariadb://localhost:3306/stt", "sttdbuser", "DB_PASSWORD" )

        dbApi.use {
            while( true )
            {
                dbApi.deAllocateWLRAllocationsInTimeout()
                // Thread.sleep takes milliseconds, so passes run about 300 ms apart.
                Thread.sleep( DEALLOCATION_INTERVAL )
            }
        }
    }
}
