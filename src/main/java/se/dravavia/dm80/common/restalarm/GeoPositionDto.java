/*
 * Latitude and longitude kept as strings and joined by getLatLonString with a comma.
 */
package se.dravavia.dm80.common.restalarm;

public class GeoPositionDto
{
    public String latitude;
    public String longitude;

    public String getLatLonString() {
        return latitude + ", " + longitude;
    }
}
