/*
 * States of the EspaServer loop. Values without a case there fall back to WAIT_INTERVAL.
 */
package se.dravavia.dm80.generalserver.espa;

enum EspaState {
  VERIFY_SOCKET,
  SOCKET_CONNECT,
  SOCKET_FAILURE_DELAY,
  WAIT_INTERVAL,
  REPORT_STATUS_WATCHDOG,
  WAIT_RESPONSE,
  WAIT_INTERVAL_DELAY,
  CHECK_CONNECTION,
  BLOCK_SECOND_ALARM;

}
