/*
 * Drives an eSPA client connection as a state machine, using the socket, timing and message
 * handling inherited from EspaCommon. It connects, then repeatedly waits one read timeout, reads a
 * response and hands it to handleMessage. A failed connect closes the socket, pauses 5 seconds and
 * retries. The loop flag is never set, so doWork ends only by throwing.
 */
package se.dravavia.dm80.generalserver.espa;

import java.io.IOException;
import java.net.UnknownHostException;

public class EspaClient extends EspaCommon {

  EspaClient(String address, int port) {
    super(address, port);
  }

  protected void doWork() throws Exception {
    logger.debug("espaState-run");

    mState = EspaState.VERIFY_SOCKET;

    boolean done = false;
    while (!done) {
      switch (mState) {

      case VERIFY_SOCKET:
        // Verify if socket is open.
        if (mSocket == null) {
          mState = EspaState.SOCKET_CONNECT;
        }
        if (mSocket != null) {
          mState = EspaState.WAIT_INTERVAL;
          logger.debug("Socket up ");
        }
        continue;

      case SOCKET_CONNECT:
        try {
          // Open the socket.
          createSocketConnection();
          mState = EspaState.WAIT_INTERVAL;
        } catch (UnknownHostException e) {
          logger.error("Problem 1: " + e.getMessage());
          mState = EspaState.SOCKET_FAILURE_DELAY;
        } catch (IOException e) {
          logger.error("Problem 2: " + e.getMessage());
          mState = EspaState.SOCKET_FAILURE_DELAY;
        }
        // Set 10 s ahead after every connect attempt, whether or not it succeeded.
        wathdogDelay = System.currentTimeMillis() + 10000;
        continue;

      case SOCKET_FAILURE_DELAY:
        logger.debug("espa-state-socket-failure-delay");
        if (mSocket != null) mSocket.close();
        sleep(5000);
        mState = EspaState.SOCKET_CONNECT;
        continue;

      case WAIT_INTERVAL:
        mIntervalBreakTime = System.currentTimeMillis() + mReadTimeOutMs;
        mState = EspaState.WAIT_INTERVAL_DELAY;
        continue;

      case WAIT_INTERVAL_DELAY:
        if (System.currentTimeMillis() > mIntervalBreakTime) {
          mState = EspaState.WAIT_RESPONSE;
          continue;
        }
        // The first pass sleeps a full mReadTimeOutMs, so the deadline has passed on the next
        // pass. Reads are therefore spaced by one wait of about that length.
        sleep(mReadTimeOutMs);
        continue;

      case WAIT_RESPONSE:
        // Set before handleMessage runs, so WAIT_INTERVAL is the next state unless the message
        // handling assigns mState.
        mState = EspaState.WAIT_INTERVAL;
        handleMessage(getResponse(mReadTimeOutMs));
        continue;

      // No transition in this switch leads to this state or to REPORT_STATUS_WATCHDOG. They run
      // only when mState is assigned outside the switch.
      case CHECK_CONNECTION:
        if (this.isConnectionAvailable()) {
          mState = EspaState.WAIT_INTERVAL;
          continue;
        }
        mState = EspaState.SOCKET_FAILURE_DELAY;
        continue;

      case REPORT_STATUS_WATCHDOG:
        reportStatus();
        mState = EspaState.WAIT_INTERVAL;
        continue;

      default:
        mState = EspaState.VERIFY_SOCKET;
        continue;
      }
    }
  }

  /**
   * Takes no action on response 100.
   */
  @Override
  protected void handleResponse100() {

  }
}
