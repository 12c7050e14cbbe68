/*
 * Fixed set of three verification methods, including an explicit None value.
 */
package se.dravavia.dm80.rest.tes.misc;

/**
 * Verification method
 */
public enum VerificationMethod {
    None, RFID, Lock
}
