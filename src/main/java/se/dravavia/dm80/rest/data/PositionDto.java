/*
 * A Jackson-mapped device position holding a timestamp, an indoor or outdoor kind and the zone or
 * coordinates that go with it.
 */
package se.dravavia.dm80.rest.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings({"squid:S00116", "squid:S00103", "squid:ClassVariableVisibilityCheck"})
public class PositionDto implements Serializable {
    private static final long serialVersionUID = 3263335177726748731L;

    // In JSON the constants read Indoor and Outdoor rather than their Java names.
    public enum kind {
        @JsonProperty("Indoor") INDOOR,
        @JsonProperty("Outdoor") OUTDOOR
    }

    // Read and written in JSON as deviceId, while Java code uses alarmCode.
    @JsonProperty("deviceId")
    public String alarmCode;
    public Date timestamp;
    public kind kind;
    public Indoor indoor;
    public Outdoor outdoor;

    public static class Indoor {
        public String zone;
    }

    public static class Outdoor {
        /**
         * Coordinates stay as strings, so nothing here parses them or checks their range.
         */
        public String latitude;
        public String longitude;
    }
}
