/*
 * Eight named login outcomes, OK among them, carrying no extra data.
 */
package se.dravavia.dm80.rest.tes.misc;

public enum LoginStatus {
    OK, BadCredentials, AccountDisabled, PhoneBlocked, InvalidRequest, NoPermissions, OutdatedVersion, TwoFactor
}
