/*
 * Runs one accepted connection as a state loop on mState until mDone is set. The loop waits about
 * mReadTimeOutMs, reads one response and passes it to handleMessage, then starts over. A failed
 * connection check or a call to handleResponse100 frees resources: the socket closes, the server
 * is marked DEAD and the loop ends.
 */
package se.dravavia.dm80.generalserver.espa;

import java.io.IOException;
import java.net.Socket;

import se.dravavia.dm80.generalserver.ClientDefinitions;

public class EspaServer extends EspaCommon {

  private boolean mDone = false;
  private ClientDefinitions.AliveStatus aliveStatus;

  /**
   * If socket setup throws, the failure is only logged and aliveStatus stays null.
   */
  EspaServer(Socket socket, String address) {
    super(address, 0);
    try {
      createSocketConnection(socket);
      aliveStatus = ClientDefinitions.AliveStatus.STARTING;

    } catch (IOException e) {
      logger.debug("Could not create socket connection " + e.getMessage());
    }
  }


  @Override
  protected void doWork() {
    logger.debug("espaState-run: " + this.getName());

    mState = EspaState.WAIT_INTERVAL;

    // Sets the watchdog deadline 10 seconds after the loop starts.
    wathdogDelay = System.currentTimeMillis() + 10 * 1000;
    while (!mDone) {

      switch (mState) {

        case SOCKET_FAILURE_DELAY:
          freeResources();
          break;

        case WAIT_INTERVAL:
          mIntervalBreakTime = System.currentTimeMillis() + mReadTimeOutMs;
          mState = EspaState.WAIT_INTERVAL_DELAY;
          break;

        // The first pass sleeps a full timeout and the next one moves on. Between reads there is
        // about one mReadTimeOutMs, plus up to one more while getResponse waits.
        case WAIT_INTERVAL_DELAY:
          if (System.currentTimeMillis() > mIntervalBreakTime) {
            mState = EspaState.WAIT_RESPONSE;
          } else sleep(mReadTimeOutMs);
          break;

        case WAIT_RESPONSE:
          // The next state is set before handleMessage runs, so any state handleMessage sets takes
          // precedence.
          mState = EspaState.WAIT_INTERVAL;
          handleMessage(getResponse(mReadTimeOutMs));
          break;

        case REPORT_STATUS_WATCHDOG:
          reportStatus();
          mState = EspaState.WAIT_INTERVAL;
          break;

        case CHECK_CONNECTION:
          if (isConnectionAvailable()) {
            mState = EspaState.WAIT_INTERVAL;
          } else mState = EspaState.SOCKET_FAILURE_DELAY;
          break;

        default:
            mState = EspaState.WAIT_INTERVAL;
      }
    }
  }

  public ClientDefinitions.AliveStatus isAlive() {
    return aliveStatus;
  }

  @Override
  protected void handleResponse100() {
    freeResources();
  }

  private void freeResources() {
    logger.debug("Free Resources espa server");
    // mDone is set first so the loop ends even if close throws. DEAD is recorded only when close
    // succeeds.
    mDone = true;
    try {
      mSocket.close();
      aliveStatus = ClientDefinitions.AliveStatus.DEAD;
    } catch (IOException ie) {
      logger.error(ie);
    }
    if (mDbApi != null)
      mDbApi.shutdown();
    mDbApi = null;
  }

}
