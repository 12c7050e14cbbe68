/*
 * Stores beacon battery readings, turning each numeric level into a GOOD or LOW label before
 * saving it under the beacon id.
 */
package se.dravavia.dm80.rest.services;

import java.util.List;

import org.apache.log4j.Logger;

import se.dravavia.dm80.rest.data.BeaconBattery;
import se.dravavia.dm80.rest.repositories.BeaconRepository;

public class BeaconService extends SuperService {
  private final Logger logger = Logger.getLogger(BeaconService.class);
  private final BeaconRepository beaconRepository;

  public BeaconService(BeaconRepository beaconRepository) {
    super(beaconRepository);
    this.beaconRepository = beaconRepository;
  }

  public void saveBatteryLevels(List<BeaconBattery> bs) {
    bs.forEach(b -> {
      beaconRepository.saveBatterLevel(b.id, batteryLevelText(b.level));
    });
  }

  private String batteryLevelText(int level) {
    // Anything above 20 is GOOD and 20 or less is LOW, so 21 gives GOOD and 20 gives LOW.
    return level > 20 ? BatteryLevel.GOOD.name() : BatteryLevel.LOW.name();
  }

  private enum BatteryLevel {
    GOOD, LOW
  }
}
