/*
 * Decides on a background thread whether an accepted socket's remote address is acceptable and
 * reports the result through a Callback. A site-local address is accepted at once. Otherwise each
 * name in a comma-separated list is resolved and compared with the remote IP. A failed attempt is
 * rescheduled with a doubling delay, up to maxRetries times, after which the callback gets false.
 * The single-thread scheduler is shut down after either final result, so an instance serves one
 * handleDnsMatching call.
 */
package se.dravavia.dm80.generalserver.espa;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import se.dravavia.dm80.common.logger.SttLogger;

public class EspaDnsMatchingUtility {

  private final SttLogger logger = SttLogger.getLogger(EspaDnsMatchingUtility.class);
  private final ScheduledExecutorService executorService;
  /**
   * Each handleDnsMatching call overwrites this. A runnable reads it when it finishes, not when it
   * was scheduled.
   */
  private Callback callback;
  private final int maxRetries;

  public EspaDnsMatchingUtility(int maxRetries) {
    this.executorService = Executors.newSingleThreadScheduledExecutor();
    this.maxRetries = maxRetries;
  }

  public void handleDnsMatching(Socket clientSocket, String espaDnsNames, Callback callback) {
    this.callback = callback;
    // A delay of 0 runs the first attempt on the scheduler thread, so the caller is not blocked by
    // DNS lookups.
    executorService.schedule(new FindDnsNameRunnable(clientSocket, espaDnsNames), 0, TimeUnit.SECONDS);
  }

  private class FindDnsNameRunnable implements Runnable {

    private final Socket socket;
    private final String dnsNames;
    private int retries = 0;
    /**
     * Doubled before each reschedule, so the waits are 2, 4, 8 ... seconds. With maxRetries 10 the
     * last wait is 1024 seconds.
     */
    private long backoffDelay = 1L;

    public FindDnsNameRunnable(Socket socket, String dnsNames) {
      this.socket = socket;
      this.dnsNames = dnsNames;
    }

    @Override
    public void run() {
      final Optional<String> optionalHostAddress = EspaDnsMatchingUtility.this.getHostAddress(socket.getInetAddress(), dnsNames);
      if (optionalHostAddress.isPresent()) {
        logger.debug("Found a valid ip/dns match...");
        if (callback != null) {
          callback.onSuccess(true, optionalHostAddress.get(), socket);
        }
        shutdownService();
      } else {
        if (retries < maxRetries) {
          logger.debug("Retry again in " + backoffDelay + " seconds");
          final long backoff = getBackoffDelay();
          // The same instance is rescheduled, so retries and backoffDelay carry over from one
          // attempt to the next.
          executorService.schedule(this, backoff, TimeUnit.SECONDS);
          retries++;
        } else {
          logger.debug("Failed to find a valid dns name after " + retries + " retries.");
          if (callback != null) {
            callback.onSuccess(false, "", socket);
          }
          shutdownService();
        }
      }
    }

    private long getBackoffDelay() {
      backoffDelay = backoffDelay * 2;
      return backoffDelay;
    }

  }

  public interface Callback {
    void onSuccess(boolean success, String hostName, Socket socket);
  }

  private void shutdownService() {
    // After shutdownNow the executor rejects new tasks, so this utility cannot be reused.
    executorService.shutdownNow();
  }

  private Optional<String> getHostAddress(InetAddress incomingIpAddress, String dnsNames) {
    // Incoming ip matches a site local ip address.
    if (incomingIpAddress.isSiteLocalAddress()) {
      logger.debug("Found a private ip address: " + incomingIpAddress);
      return Optional.of(incomingIpAddress.getHostAddress());
    }

    // Split dnsNames into list and trim each entry
    final List<String> registeredDnsNames = Arrays
        .stream(dnsNames.split("\\s*,\\s*"))
        .map(String::trim)
        .collect(Collectors.toList());

    // Only textual IPs are compared. A registered name matches when it resolves to the same IP
    // string, and the first such name in list order is returned, e.g. "hostA , hostB" becomes
    // ["hostA", "hostB"].
    final String incomingHostAddress = incomingIpAddress.getHostAddress();

    // Returns first matching dns name if found
    return registeredDnsNames
        .stream()
        .filter(dnsName -> findMatchingDnsName(incomingHostAddress, dnsName).isPresent())
        .findFirst();
  }

  @SuppressWarnings("WeakerAccess")
  private Optional<String> findMatchingDnsName(String incomingHostAddress, String dnsName) {
    try {
      // getByName gives one address per name. A name that cannot be resolved is logged and counts
      // as no match; it does not fail the whole check.
      final InetAddress registeredAddress = InetAddress.getByName(dnsName);
      final String registeredHostAddress = registeredAddress.getHostAddress();
      if (incomingHostAddress.equals(registeredHostAddress)) {
        return Optional.of(dnsName);
      }
    } catch (UnknownHostException e) {
      logger.debug(e.getMessage());
    }
    return Optional.empty();
  }

  @Override
  protected void finalize() throws Throwable {
    executorService.shutdownNow();
    super.finalize();
  }

}
