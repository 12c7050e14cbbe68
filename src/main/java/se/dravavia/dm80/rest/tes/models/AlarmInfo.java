/*
 * Wraps one PersonInfo. That field is marked nullable, so readers must check it first.
 */
package se.dravavia.dm80.rest.tes.models;

import org.jetbrains.annotations.Nullable;

public class AlarmInfo {
    @Nullable
    public PersonInfo personInfo;
}
