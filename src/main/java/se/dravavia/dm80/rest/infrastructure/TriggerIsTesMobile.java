/*
 * Three fixed choices; declaration order gives ordinals 0, 1 and 2.
 */
package se.dravavia.dm80.rest.infrastructure;

public enum TriggerIsTesMobile {
    Mobilarm,
    Both,
    None
}
