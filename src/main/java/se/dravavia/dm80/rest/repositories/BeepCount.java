/*
 * Immutable pair of beep counts for speech and silent alarms; the no-argument constructor gives 10
 * and 1.
 */
package se.dravavia.dm80.rest.repositories;

public class BeepCount {
  public final int speechAlarmBeepCount;
  public final int silentAlarmBeepCount;

  public BeepCount(int speechAlarmBeepCount, int silentAlarmBeepCount) {
    this.speechAlarmBeepCount = speechAlarmBeepCount;
    this.silentAlarmBeepCount = silentAlarmBeepCount;
  }

  public BeepCount() {
    this(10, 1);
  }
}
