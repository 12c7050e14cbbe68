package se.dravavia.dm80.rest.tes.misc;

/**
 * Two factor type
 */
public enum TwoFactorType {
    /**
     * None is an ordinary constant and is distinct from a null reference.
     */
    None, Sms, Yubico, Rfid
}
