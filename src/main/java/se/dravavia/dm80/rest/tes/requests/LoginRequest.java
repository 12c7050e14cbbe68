/*
 * Jackson login body with credentials, optional two-factor data and device details. With no
 * getters, each JSON key is the field name as written, such as UserName. Every field is a String
 * and starts null.
 */
package se.dravavia.dm80.rest.tes.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoginRequest {

    @JsonProperty
    public String UserName;

    @JsonProperty
    public String Password;

    @JsonProperty
    public String YubikeyOtp;

    @JsonProperty
    public String TwoFactorType;

    @JsonProperty
    public String TwoFactor;

    @JsonProperty
    public String PhoneNumber;

    @JsonProperty
    public String AppType;

    @JsonProperty
    public String AppVersion;

    @JsonProperty
    public String DeviceId;

    @JsonProperty
    public String IMSI;

    @JsonProperty
    public String OSVersion;

    @JsonProperty
    public String PhoneModel;

    @JsonProperty
    public String SIMCardOperator;

    @JsonProperty
    public String Manufacturer;

    @JsonProperty
    public String ServerAddress;

    @JsonProperty
    public String SecondaryServerAddress;

    @JsonProperty
    public String PhoneName;

    @JsonProperty
    public String SecurityCode;
}
