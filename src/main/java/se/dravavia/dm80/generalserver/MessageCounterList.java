/*
 * Holds four string-keyed tables for ids, message texts, counts and dates, plus a static addCount
 * that only logs the id and message it is given.
 */
package se.dravavia.dm80.generalserver;

import java.util.Date;
import java.util.Hashtable;

import se.dravavia.dm80.common.logger.SttLogger;

public class MessageCounterList {

    private Hashtable<String, String> idList = new Hashtable<String, String>();
    private Hashtable<String, String> messageList = new Hashtable<String, String>();
    private Hashtable<String, Integer> countList = new Hashtable<String, Integer>();
    private Hashtable<String, Date> dateList = new Hashtable<String, Date>();

    /**
     * Calling equals on id first means a null id throws NullPointerException, and msg is tested
     * only when id is non-empty.
     */
    public static void addCount(SttLogger logger, String id, String msg) {
        logger.debug("MessageCounterList.addCount(" + id + "," + msg + ")");
        if (!id.equals("") && !msg.equals("")) {

        }
    }
}
