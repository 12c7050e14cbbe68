/*
 * Reports the service unhealthy when the TES host cannot be reached: check delegates to a private
 * probe that resolves the host part of the stored TES URL and pings it.
 */
package se.dravavia.dm80.rest.healthchecks;

import com.codahale.metrics.health.HealthCheck;

import java.net.InetAddress;
import java.net.URI;

import org.apache.log4j.Logger;

import se.dravavia.dm80.rest.infrastructure.TesSettings;

public class ApiHealthCheck extends HealthCheck {

    /**
     * 10 000 ms, so one health-check run can block up to ten seconds when the host does not
     * answer.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private static Logger logger = Logger.getLogger(ApiHealthCheck.class);

    private final TesSettings tesSettings;

    public ApiHealthCheck(TesSettings tesSettings) {
        this.tesSettings = tesSettings;
    }

    @Override
    protected Result check() throws Exception {
        // A false probe result gives the fixed unhealthy message; the cause is not passed on.
        if (!TestConnectionToTES()) {
            return Result.unhealthy("Could not connect to TES api.");
        }
        return Result.healthy();
    }

    private boolean TestConnectionToTES() {
        try {
            // The host part of the stored TES URL is resolved; any exception counts as unreachable.
            return InetAddress.getByName(URI.create(tesSettings.getUrl()).getHost()).isReachable(TIMEOUT_MILLIS);
        } catch (Exception ignored) {
            logger.debug(ignored.getMessage());
            return false;
        }
    }
}
