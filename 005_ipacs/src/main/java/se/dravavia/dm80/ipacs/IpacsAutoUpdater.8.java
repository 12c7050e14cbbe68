package se.dravavia.dm80.ipacs;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import se.dravavia.dm80.common.protocol.Protocol;

/**
 * ch1Info and ch2Info hold the per-channel results. readGeneralInfo fills the TargetInfo it is
 * given, but always writes the APN to ch1Info and the EEPROM aux version to ch2Info.
 */
public class IpacsAutoUpdater implements ActionListener, Protocol
{
    public IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
    public IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();

    private IpacsLogger log;

    /* Returns the index of the last byte in the range that is not 0xFF. */
    private int calcFFLimit(byte[] buff, int startAddr, int ctr) {
        int adr = startAddr + ctr;
        while (adr > startAddr) {
            // The byte goes through btoi before the compare, because a raw Java byte is signed and
            // never equals 0xFF.
            if (IpacsProtocolRoutines.btoi(buff[adr - 1]) != 0xFF) {
                return adr - 1;
            }
            adr--;
        }
        // A range that is all 0xFF, or a ctr of 0 or less, returns startAddr. This is the same
        // value returned when only the first byte is not 0xFF.
        return startAddr;
    }


    /**
     * Walks down the table from reqIndex, clamped to the last entry, to the first profile not
     * above the node's current profile. It sets that profile and returns its index. An empty
     * table, a negative index or no match sets profile 0 and returns -1. For example, table {0, 2,
     * 4}, reqIndex 5 and current profile 3 give index 1 and profile 2.
     */
    private int localResourceLevelDemote(IpacsTransmissionControlLayer ipacsTcl,
            int[] resProfileTable, int reqIndex) {
        int retval = -1;
        int index;
        int currentProfile;
        if (resProfileTable.length <= 0 || reqIndex < 0) {
            log(0,
                    "localResourceLevelDemote(): Error: Zero length resource profile table or negative index supplied. Bailing out.");
            retval = -1;
        } else {
            index = reqIndex;
            if (index > resProfileTable.length - 1) {
                log(0,
                        "localResourceLevelDemote(): Error: Resource profile table index: "
                                + index
                                + " out of bounds. Restricting index to: "
                                + (resProfileTable.length - 1));
                index = resProfileTable.length - 1;
            }
            currentProfile = ipacsTcl.getNodeResourceProfile();
            for (int i1 = index; i1 >= 0; i1--) {
                if (resProfileTable[i1] <= currentProfile) {
                    index = i1;
                    break;
                }
            }
            // This check is needed because, when the loop finds no match, index still holds the
            // clamped start value.
            if (resProfileTable[index] <= currentProfile)
                retval = index;
            else
                retval = -1;
        }
        if (retval >= 0) {
            /* Found suitable profile in table. */
            log(1, "localResourceLevelDemote(): Setting local resource profile to: "
                            + resProfileTable[retval] + ". Index: " + retval);
            ipacsTcl.setNodeResourceProfile(resProfileTable[retval]);
        } else {
            log(0,
                    "localResourceLevelDemote(): No suitable resource profile found in supplied table. Setting default profile.");
            ipacsTcl.setNodeResourceProfile(0);
        }
        return retval;
    }


    /**
     * Reads target info step by step into tInfo. Mode 0 reads only the serial number. Mode 1 reads
     * hardware and software, profiles, voice and aux channel. Mode 2 adds alarm contacts, timers,
     * power, aux version, APN and GSM data. Every step runs only while result is 0, so the first
     * failure skips the rest and is returned. Result 2 (unsupported) is cleared to 0 for power
     * mode, IMSI, IMEI and RSSI. For the timer request it triggers a memory fallback instead.
     */
    private int readGeneralInfo(IpacsTransmissionControlLayer ipacsTcl,
            IpacsProtocolConstants.TargetInfo tInfo, int mode) {
        int params;
        int testAlarmInterval = 0;
        String text = "";
        // A single buffer is reused by every request, so each step must take its values out before
        // the next read overwrites it.
        byte buff[] = new byte[16416];
        int result;
        int tmp = 0;
        int tmp2;

        result = 0;
        log(0, "readGeneralInfo(): Reading general info level " + mode
                + " for the target.");
        // A mode other than 0, 1 or 2 reads nothing and returns 0.
        if (mode == 0) {
            /* Request serial number */
            result = targetReadGenInfo(ipacsTcl, 11, buff);
            if (result == 0) {
                tmp = IpacsProtocolRoutines.btoi(buff[0]);
                text = "S" + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                tmp = IpacsProtocolRoutines.btoi(buff[1]);
                text += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                tmp = IpacsProtocolRoutines.btoi(buff[2]);
                // buff[2] is appended without strWithZeroes, so its width in the serial string
                // depends on its value.
                text += tmp;
                tmp = IpacsProtocolRoutines.btoi(buff[3]);
                text += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                tmp = IpacsProtocolRoutines.btoi(buff[4]);
                text += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
                tInfo.serialNo = text;
                log(0,
                        "readGeneralInfo(): Received general info: Serial number: "
                                + text);
            } else {
                log(0,
                        "readGeneralInfo(): Serial number info request failed. Error code: "
                                + result);
            }
        }
        if (result == 0) {
            if (mode == 1 || mode == 2) {
                /* Request HW and SW info */
                result = targetReadGenInfo(ipacsTcl, 0, buff);
                if (result == 0) {
                    /* Interpret and log result. */
                    tmp = IpacsProtocolRoutines.btoiBuff(buff, 0, 2);
                    text = "HW type: " + tmp;
                    tInfo.hwType = tmp;
                    tmp = IpacsProtocolRoutines.btoiBuff(buff, 2, 2);
                    text += " SW type: " + tmp;
                    tInfo.swType = tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[4]);
                    text += " SW ver: " + tmp + ".";
                    tmp = IpacsProtocolRoutines.btoi(buff[5]);
                    text += tmp + ".";
                    tmp = IpacsProtocolRoutines.btoi(buff[6]);
                    text += tmp;
                    tmp = IpacsProtocolRoutines.btoiBuff(buff, 4, 3);
                    tInfo.version = tmp;
                    // Year and day each come as two decimal digits in separate bytes. For example,
                    // bytes 1 and 9 give 19.
                    tmp = IpacsProtocolRoutines.btoi(buff[7]) * 10
                            + IpacsProtocolRoutines.btoi(buff[8]);
                    text += " SW date: Y" + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[9]);
                    text += "M" + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[10]) * 10
                            + IpacsProtocolRoutines.btoi(buff[11]);
                    text += "D" + tmp;
                    log(0,
                            "readGeneralInfo(): Received hardware and software info: "
                                    + text);
                } else {
                    log(0,
                            "readGeneralInfo(): HW and SW info request failed. Error code: "
                                    + result);
                }
                if (result == 0) {
                    /* Request resource profile. */
                    result = targetReadGenInfo(ipacsTcl, 1, buff);
                    if (result == 0) {
                        tmp = IpacsProtocolRoutines.btoi(buff[0]);
                        tInfo.resProfile = tmp;
                        text = "Max resource profile support: " + tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: "
                                        + text);
                    } else {
                        log(0,
                                "readGeneralInfo(): Resource profile info request failed. Error code: "
                                        + result);
                    }
                }
                if (result == 0) {
                    /* Request security profile. */
                    result = targetReadGenInfo(ipacsTcl, 2, buff);
                    if (result == 0) {
                        tmp = IpacsProtocolRoutines.btoi(buff[0]);
                        tInfo.secProfile = tmp;
                        text = "Max security profile support: " + tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: "
                                        + text);
                    } else {
                        log(0,
                                "readGeneralInfo(): Security profile info request failed. Error code: "
                                        + result);
                    }
                }
            }
        }
        if (result == 0) {
            if (mode == 1 || mode == 2) {
                /* Send general voice info request calls. */
                result = targetReadGenInfo(ipacsTcl, 20, buff);
                if (result == 0) {
                    tmp = IpacsProtocolRoutines.btoi(buff[0]);
                    tInfo.callType = tmp;
                    text = "Call type: " + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[1]);
                    tInfo.embeddedVoiceSessionFlags = tmp;
                    text += " Embedded in-session flags: " + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[2]);
                    tInfo.callbackFlags = tmp;
                    text += " Callback session flags: " + tmp;
                    tmp = IpacsProtocolRoutines.btoi(buff[3]);
                    tInfo.dialOutFlags = tmp;
                    text += " Dial-out session flags: " + tmp;
                    log(0,
                            "readGeneralInfo(): Voice call info: "
                                    + text);
                } else {
                    log(0,
                            "readGeneralInfo(): Voice info request failed. Error code: "
                                    + result);
                }
            }
        }
        if (result == 0) {
            if (mode == 1 || mode == 2) {
                /* Request voip processor aux channel info. */
                if ((tInfo.embeddedVoiceSessionFlags & 0x4) > 0) {
                    result = 1;
                    result = targetReadGenInfo(ipacsTcl, 21, buff);
                    if (result == 0) {
                        tmp = IpacsProtocolRoutines.btoi(buff[0]);
                        tInfo.auxChannel = tmp;
                        text = "VoIP processor aux channel: " + tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: "
                                        + text);
                        result = 0;
                    } else {
                        log(0,
                                "readGeneralInfo(): Aux VoIP channel info request failed. Error code: "
                                        + result);
                    }
                } else {
                    log(0,
                            "readGeneralInfo(): Call is wireless. Skipping VoIP channel info request. Device might be GSM only.");
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Request alarm contact details for test and medical alarms */
                for (int i = 0; i < 2; i++) {
                    // A failure in the medical pass leaves result nonzero, so the test alarm pass
                    // is skipped and the error is returned.
                    if (result == 0) {
                        if (i == 0) {
                            params = 1514;
                        } else {
                            params = 1524;
                        }
                        /* Read sequence pointer for selected alarm type. */
                        result = targetReadMem(ipacsTcl, 1, params, 1, buff);
                        if (result == 0) {
                            /* Interpret sequence pointer. */
                            tmp = IpacsProtocolRoutines.btoi(buff[0]);
                            if (i == 0) {
                                log(1,
                                        "readGeneralInfo(): Medical alarm sequence pointer: "
                                                + tmp);
                            } else {
                                log(1,
                                        "readGeneralInfo(): Test alarm sequence pointer: "
                                                + tmp);
                            }
                            /* Use sequence pointer to get sequence type. */
                            params = 1424 + 10 * (tmp - 1);
                            result = targetReadMem(ipacsTcl, 1, params, 1,
                                    buff);
                        }
                        if (result == 0) {
                            /*
                             * Interpret sequence type. Determine where contact
                             * info is stored.
                             */
                            tmp = IpacsProtocolRoutines.btoi(buff[0]);
                            if (i == 0) {
                                log(1,
                                        "readGeneralInfo(): Sequence type for medical alarm: "
                                                + tmp);
                            } else {
                                log(1,
                                        "readGeneralInfo(): Sequence type for test alarm: "
                                                + tmp);
                            }
                            if (tmp > 13) {
                                /* IP type alarm sequence. */
                                params = 632 + (tmp - 14) * 48;
                                result = targetReadMem(ipacsTcl, 1, params,
                                        48, buff);
                                if (result == 0) {
                                    /* Interpret IP addr result */
                                    text = IpacsProtocolRoutines
                                            .inetAddrToString(buff, 48, 0);
                                }
                            } else {
                                /* Telephone alarm sequence. */
                                params = 528 + (tmp - 1) * 8;
                                result = targetReadMem(ipacsTcl, 1,
                                        params, 8, buff);
                                if (result == 0) {
                                    /* Interpret phone no. (BCD digits, 0xA ends it) */
                                    int eoThis = 0;
                                    int xType = 0;
                                    int digit;
                                    text = "";
                                    // 8 bytes give at most 16 BCD nibbles, high nibble first.
                                    // Nibbles 0xB to 0xF are dropped without ending the number.
                                    // For example, bytes 0x12 0x3A give "123".
                                    for (int i1 = 0; i1 < 16; i1++) {
                                        if (i1 % 2 == 0) {
                                            xType = IpacsProtocolRoutines
                                                    .btoi(buff[eoThis++]);
                                            digit = xType >> 4;
                                        } else {
                                            digit = xType & 0xF;
                                        }
                                        if (digit == 0xA)
                                            break;
                                        if (digit <= 0x9) {
                                            text += (char) (digit + '0');
                                        }
                                    }
                                }
                            }
                        }
                        if (result == 0) {
                            /*
                             * Received contact info. Print it and get alarm
                             * type.
                             */
                            if (i == 0) {
                                log(0,
                                        "readGeneralInfo(): Contact info for medical alarm: "
                                                + text);
                                tInfo.medicalReceiver = text;
                            } else {
                                log(0,
                                        "readGeneralInfo(): Contact info for test alarm: "
                                                + text);
                                tInfo.testAlarmReceiver = text;
                            }
                            // tmp still holds the sequence type here, because the phone branch
                            // decodes into xType and digit. The alarm code is 8 bytes at 1160 +
                            // (type - 1) * 8, so type 3 reads 1176. Any new use of tmp between the
                            // type read and this line would shift this address and the protocol
                            // address below.
                            params = 1160 + (tmp - 1) * 8;
                            result = targetReadMem(ipacsTcl, 1, params,
                                    8, buff);
                        }
                        if (result == 0) {
                            /* Interpret alarm code. */
                            text = IpacsProtocolRoutines.alarmCodeToString(buff,
                                    16, 0);
                            if (i == 0) {
                                log(0,
                                        "readGeneralInfo(): Alarm code for medical alarm: "
                                                + text);
                                tInfo.medicalAlarmCode = text;
                            } else {
                                log(0,
                                        "readGeneralInfo(): Alarm code for test alarm: "
                                                + text);
                                tInfo.testAlarmCode = text;
                            }
                            /* Get protocol for the selected alarm seqeunce. */
                            params = 1352 + (tmp - 1);
                            result = targetReadMem(ipacsTcl, 1, params, 1,
                                    buff);
                        }
                        if (result == 0) {
                            /* Interpret alarm protocol. */
                            tmp = IpacsProtocolRoutines.btoi(buff[0]);
                            if (i == 0) {
                                log(0,
                                        "readGeneralInfo(): Protocol for medical alarm: "
                                                + tmp);
                                tInfo.medicalAlarmProtocol = tmp;
                            } else {
                                log(0,
                                        "readGeneralInfo(): Protocol for test alarm: "
                                                + tmp);
                                tInfo.testAlarmProtocol = tmp;
                            }
                        }
                    }
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Request periodic timer info. */
                result = targetReadGenInfo(ipacsTcl, 41, buff);
                if (result == 0) {
                    /* Interpret general info detailed result status information. */
                    tmp = IpacsProtocolRoutines.btoi(buff[1]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[0]);
                    tInfo.testAlarmInterval = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Periodic test alarm interval: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[3]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[2]);
                    tInfo.onlinePollInterval = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Online poll interval: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[5]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[4]);
                    tInfo.testAlarmTimerValue = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Periodic test alarm timer value: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[7]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[6]);
                    tInfo.onlinePollTimerValue = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Online poll timer value: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[10]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[8]);
                    tInfo.onlinePingInterval = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Online ping interval: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[11]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[9]);
                    tInfo.onlinePingTimerValue = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Online ping timer value: "
                                    + tmp);
                } else if (result == 2) {
                    /* Request not supported: read the values from EEPROM instead. */
                    result = targetReadMem(ipacsTcl, 1, 152, 3, buff);
                    if (result == 0) {
                        tmp = IpacsProtocolRoutines.btoi(buff[0]);
                        // The poll interval is the big-endian 16-bit value in the two bytes after
                        // the flag byte, so 0x01 0x2C gives 300. It is forced to 0 when bit 0x4 of
                        // the flag byte is set.
                        if ((tmp & 0x1) >= 0 && (tmp & 0x4) == 0) {
                            tmp = IpacsProtocolRoutines.btoi(buff[1]);
                            tmp = tmp << 8;
                            tmp |= IpacsProtocolRoutines.btoi(buff[2]);
                        } else
                            tmp = 0;
                        tInfo.onlinePollInterval = tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: Online poll interval: "
                                        + tmp);
                    }
                    if (result == 0) {
                        result = targetReadMem(ipacsTcl, 1, 181, 1, buff);
                        if (result == 0) {
                            testAlarmInterval = IpacsProtocolRoutines
                                    .btoi(buff[0]);
                            result = targetReadMem(ipacsTcl, 1, 240, 1, buff);
                        }
                        if (result == 0) {
                            tmp = IpacsProtocolRoutines.btoi(buff[0]);
                            // Bit 0x8 of the byte at 240 zeroes the test interval. Only when bit
                            // 0x10 is clear does the raw byte from 181 go through
                            // convertFromHoursOrDays.
                            if ((tmp & 0x8) > 0)
                                testAlarmInterval = 0;
                            if ((tmp & 0x10) == 0) {
                                testAlarmInterval = convertFromHoursOrDays(testAlarmInterval);
                            }
                            tInfo.testAlarmInterval = testAlarmInterval;
                            log(0,
                                    "readGeneralInfo(): Received general info: Test alarm interval: "
                                            + testAlarmInterval);
                        }
                    }
                } else {
                    log(0,
                            "readGeneralInfo(): Periodic timer request failed. Error code: "
                                    + result);
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Request power mode info. */
                result = targetReadGenInfo(ipacsTcl, 42, buff);
                if (result == 0) {
                    /* Interpret general info result. */
                    tmp = IpacsProtocolRoutines.btoi(buff[0]);
                    tInfo.powerMode = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Power mode: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[1]);
                    tInfo.batteryLevel = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Battery level: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[2]);
                    tInfo.batteryLowLevel = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Battery low level: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[4]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[3]);
                    tInfo.chargeTimer = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Charge timer: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[5]);
                    tInfo.resetDetectedFlag = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Reset detected flag: "
                                    + tmp);

                    tmp = IpacsProtocolRoutines.btoi(buff[7]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[6]);
                    tInfo.resetTime = tmp;
                    log(0,
                            "readGeneralInfo(): Received general info: Minutes since reset: "
                                    + tmp);
                } else if (result == 2) {
                    /*
                     * Request not implemented in the remote node; this is not
                     * treated as an error.
                     */
                    log(0,
                            "readGeneralInfo(): Note: Power mode request not implemented in remote node.");
                    result = 0;
                } else {
                    log(0,
                            "readGeneralInfo(): Power mode request failed. Error code: "
                                    + result);
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Read sw version for aux processor (EEPROM version). */
                result = targetReadMem(ipacsTcl, 1, 244, 3, buff);
                if (result == 0) {
                    tmp = IpacsProtocolRoutines.btoi(buff[0]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[1]);
                    tmp = tmp << 8;
                    tmp |= IpacsProtocolRoutines.btoi(buff[2]);
                    // The three bytes form a big-endian 24-bit version, so 0x01 0x02 0x03 gives
                    // 0x010203. All three bytes 0xFF means no version is stored, and
                    // ch2Info.version is then left as it was. The value is always written to
                    // ch2Info, whichever tInfo is passed in.
                    if (tmp != 0xFFFFFF) {
                        ch2Info.version = tmp;
                        log(0,
                                "readGeneralInfo(): Received general info: Aux processor SW version (from EEPROM) : "
                                        + IpacsProtocolRoutines
                                                .verToString(tmp));
                    } else {
                        log(0,
                                "readGeneralInfo(): Aux processor SW version from EEEPROM is not available.");
                    }
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Read APN */
                result = targetReadMem(ipacsTcl, 1, 1544, 48, buff);
                if (result == 0) {
                    params = 0;
                    text = "";
                    int chCode;
                    // Stops at the first byte below 0x20 or after 48 bytes. An APN that fills all
                    // 48 bytes has no terminator and is taken whole.
                    do {
                        chCode = IpacsProtocolRoutines.btoi(buff[params]);
                        if (chCode >= 0x20) {
                            text += (char) chCode;
                            params++;
                        }
                    } while (params < 48 && chCode >= 0x20);
                    ch1Info.apn = text;
                    log(0, "readGeneralInfo(): Received general info: APN: "
                                    + text);
                } else {
                    log(0, "readGeneralInfo(): APN request failed. Bailing out.");
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Read additional GSM info for wireless users. */
                if ((ch1Info.callType & 0x1) > 0) {

                    /* Read IMSI */
                    result = targetReadGenInfo(ipacsTcl, 31, buff);
                    if (result == 0) {
                        tmp2 = IpacsProtocolRoutines.btoi(buff[0]);
                        text = "";
                        // buff[0] is the string length, at most 255, and the characters start at
                        // buff[1]. A byte cast straight to char keeps Java's sign extension, so
                        // bytes of 0x80 and above do not map to Latin-1 characters.
                        for (int i = 0; i < tmp2; i++) {
                            text += (char) buff[i + 1];
                        }
                        tInfo.deviceIMSI = text;
                        log(0,
                                "readGeneralInfo(): Received general info: IMSI length:"
                                        + tmp2 + " IMSI: " + text);
                    } else if (result == 2) {
                        log(0,
                                "readGeneralInfo(): IMSI request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0,
                                "readGeneralInfo(): IMSI request failed. Bailing out.");
                    }
                    // IMEI is requested only if IMSI succeeded. An unsupported IMSI request
                    // (result 2) skips IMEI too, and both are then cleared by the reset below.
                    if (result == 0) {
                        /* Read IMEI */
                        result = targetReadGenInfo(ipacsTcl, 32, buff);
                        if (result == 0) {
                            tmp2 = IpacsProtocolRoutines.btoi(buff[0]);
                            text = "";
                            for (int i = 0; i < tmp2; i++) {
                                text += (char) buff[i + 1];
                            }
                            tInfo.deviceIMEI = text;
                            log(0,
                                    "readGeneralInfo(): Received general info: IMEI length:"
                                            + tmp2 + " IMEI: " + text);
                        } else if (result == 2) {
                            log(0,
                                    "readGeneralInfo(): IMEI request failed. Unsupported info request type. Device is probably legacy node.");
                        } else {
                            log(0,
                                    "readGeneralInfo(): IMEI request failed. Bailing out.");
                        }
                    }
                    if (result == 2) {
                        /* An unsupported request is not treated as an error. */
                        result = 0;
                    }

                } else {
                    log(0,
                            "readGeneralInfo(): Non wireless call. Skipping IMSI and IMEI read request.");
                }
            }
        }
        if (result == 0) {
            if (mode == 2) {
                /* Read RSSI for wireless users. */
                if ((ch1Info.callType & 0x1) > 0) {
                    result = targetReadGenInfo(ipacsTcl, 33, buff);
                    if (result == 0) {
                        tInfo.deviceRSSIIndicator = IpacsProtocolRoutines
                                .btoi(buff[0]);
                        tInfo.deviceRSSIVal = IpacsProtocolRoutines
                                .btoi(buff[1]);
                        log(0,
                                "readGeneralInfo(): Received general info: RSSI indicator:"
                                        + tInfo.deviceRSSIIndicator
                                        + " RSSI value: " + tInfo.deviceRSSIVal);
                    } else if (result == 2) {
                        log(0,
                                "readGeneralInfo(): RSSI request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0,
                                "readGeneralInfo(): RSSI request failed. Bailing out.");
                    }
                    if (result == 2) {
                        /* An unsupported request is not treated as an error. */
                        result = 0;
                    }
                } else {
                    log(0,
                            "readGeneralInfo(): Non wireless call. Skipping RSSI read request.");
                }
            }
        }
        return result;
    }

    private int connectSlave(IpacsTransmissionControlLayer ipacsTcl,
            InetAddress clientAdress) {
        byte buff[];
        int tmp;
        int result = 1;
        int stat = ipacsTcl.commTarget(11, 2, 1, 0, 0, 11, 0, 0, 1000, 4, 2);
        if (stat == 1) {
            /* Successful response, but not necessarily enter slave request */
            /* Read data to find out. */
            buff = ipacsTcl.getMasterRxBuffer();
            // The low two bits of byte 13 give the peer's role. Only the value 2 counts as a slave
            // and returns 0. Any other value, or a commTarget status other than 1, returns 1.
            tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if ((tmp & 3) == 2) {
                /* Target does want to be slave. */
                log(0, "Connected to IPACS slave at adress: "
                        + clientAdress);
                result = 0;
            } else if ((tmp & 1) > 0) {
                log(0,
                        "Error: remote node: "
                                + clientAdress
                                + " also wants to act as master, but local node has no slave capabilities. Terminating session. Data[13]: "
                                + tmp);
            } else if ((tmp & 2) == 0) {
                log(0,
                        "Error: other node: "
                                + clientAdress
                                + " has no slave capabilities. Terminating session. Data[13]: "
                                + tmp);
            }
        } else {
            log(0, "Connection to target failed. Bailing out.");
        }
        return result;
    }

}
