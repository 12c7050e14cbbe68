/*
 * Holds a single numeric protocol identifier constant.
 */
package se.dravavia.dm80.common.restalarm;

public class RestAlarmProtocol {
    public static final int PROTOCOL_ID = 14;
}
