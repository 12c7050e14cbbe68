/*
 * Enumerates application features. Each constant carries the exact string that AppFeatureHelper
 * looks for in the database's list of enabled features.
 */
package se.dravavia.dm80.common.appfeatures;

public enum AppFeature {
    DISPLAY_ALARM_ACCEPTED("DisplayAlarmAccepted");

    private final String feature;

    private AppFeature(String feature) {
        this.feature = feature;
    }

    public String getStringValue() {
        return feature;
    }
}
