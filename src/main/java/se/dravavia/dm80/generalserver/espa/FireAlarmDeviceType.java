/*
 * Maps numeric device codes to constants. valueOf(int) scans every constant and returns
 * UNSUPPORTED for an unknown code such as 5, and also for -1.
 */
package se.dravavia.dm80.generalserver.espa;

public enum FireAlarmDeviceType {
  UNSUPPORTED(-1),
  DEFAULT(0),
  AUTRONICA(1);

  private final int value;

  FireAlarmDeviceType(int value) {
    this.value = value;
  }

  public static FireAlarmDeviceType valueOf(int value) {
    for (FireAlarmDeviceType type : FireAlarmDeviceType.values()) {
      if (type.value == value) return type;
    }
    return UNSUPPORTED;
  }
}
