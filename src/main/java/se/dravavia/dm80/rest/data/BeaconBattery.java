/*
 * Pairs a beacon id with its battery level; toString gives e.g. BeaconBattery{id='b1', level=80}.
 */
package se.dravavia.dm80.rest.data;

public class BeaconBattery {
    public String id;
    public int level;
    @Override
    public String toString() {
        return "BeaconBattery{" +
                "id='" + id + '\'' +
                ", level=" + level +
                '}';
    }
}
