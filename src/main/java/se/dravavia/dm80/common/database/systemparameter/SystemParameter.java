/*
 * Lists the known SystemParameter table entries as three typed enums: booleans, integers and
 * strings. Each constant pairs the table Id it is stored under with a default value.
 * SystemParameterDelegate looks the Id up with getParamId and falls back to def() when the row
 * cannot be read or parsed. Ids 50 to 58 are also read directly by ScaipServerSettings.loadFromDb,
 * which compares their raw strings.
 */
package se.dravavia.dm80.common.database.systemparameter;

public interface SystemParameter {

    /**
     * Boolean parameters. The delegate accepts "true"/"false" in any letter case, or an integer
     * where 1 means true, and returns def() when the row is missing.
     */
    public enum Bool {
        AlarmRejectButton(11, true),
        LockMessage(15, false),
        ShowPlannedStartStopTime(16, false),
        PINCode(17, false),
        ChangeAlarmSignal(18, false),
        SendLoggMessageToOnline(22, false),
        SignAlarmRFID(25, false),
        ShowAddressInMap(26, false),
        ExceptionDescription(27, false),
        SendLoggedOnOff(28, false),
        UseTesForMobileLogin(37, true),
        SplitIpacsProtocol(40, true),
        CheckLOnPersonnelIDTesDirect(42, false),
        wlrDoorEvent(44, false),
        SplitSCAIP(59, true),
        DisableReasonInPresence(61, false),
        ShowPresenceInAlarm(62, false),
        DisablePresence(63, false),
        DisableColleagues(64, false),
        DisableAutoPunchClock(65, true),
        DisableSSNinAlarm(66, true),
        DisableAlarmLog(67, false),
        UseWLRLocation(69, true),
        BlockWLRAlarmUntilCurrentAlarmFinished(90, false),
        UseAlarmSequencesFromUnifiedInterface(95, true),
        UseAlarmTextAndAlarmTypeFromUnifiedInterface(97, true),
        SendEmergencyAlarmToHouse(99, false),
        UseAlarmSequencesFromUnifiedInterfaceForBatteryAlarmTypes(108, true),
        FireAlarmWebConfiguration(109, false),
        FireAlarmDebugLogging(111, false),
        UseExtendedTT21(112, false),
        TapsLite(113, false),
        SendBlockedAlarmsToTesLog(115, false),
        SendMcuMessageOnRedirectToPnc(117, false),
        FireAlarmAsServer(118, false),
        UseAdamOutConfigByPosition(122, true),
        AppendWlrNameToAlarmTypeDescription(125, true);

        /**
         * The SystemParameter table Id of this parameter; lookups match on it, so the order of the
         * constants does not matter.
         */
        private final int id;

        private final boolean def;

        Bool(int id, boolean def) {
            this.id = id;
            this.def = def;
        }

        public int getParamId() {
            return id;
        }

        public boolean def() {
            return def;
        }
    }

    /**
     * Integer parameters. The delegate parses the stored text with Integer.parseInt and returns
     * def() when the row is missing, the text is not a number, or the query fails.
     */
    public enum Int {
        MaxPresenceTESDirect(1, 480),
        PhoneNoAndAlarmCodeUpdateInterval(2, 1440),
        ReasonListUpdateInterval(3, 0),
        UserListUpdateInterval(4, 0),
        PatientInfoRequestTimeout(7, 5000),
        MinutesForCallback(9, 4),
        MaxSpeechTimeForCallback(10, 240),
        UserListReload(14, 1440),
        MonitorReminderTimeout(19, 30),
        MaxAllocationTimeGprsIPACS(20, 90),
        NumberOfRingSignalBeforeAnswer(21, 1),
        StartVisitButtonMode(23, 1),
        UseNotes(24, 1),
        ReleaseSIPLine(29, 210),
        sipNoAnswerTimeout(33, 45),
        sipConnectionTimeout(34, 18),
        GatewayTonePaus(35, 60),
        GatewayToneLength(36, 60),
        proxyQuestionTES_TIMEOUT(41, 90),
        MailLevel(43, 0),
        /**
         * Same Id as the callback choice in ScaipServerSettings, where "1" means accepted; so this
         * default of 0 matches the rejected mode there.
         */
        SCAIPcbReqChoice(50, 0),
        SCAIPcallbackAcceptedGsmcreAnswer(51, 3),
        SCAIPcbNotReqRejectedGsmChoice(53, 1),
        PresenceTimeoutSec(60, 1800),
        TimefetchAlarmLoghistoryinhours(68, 8),
        KeepAliveRequestInSeconds(78, 20),
        BeaconBatteryScanInterval(84, 19),
        PresenceReminderDuration(87, 15),
        PresenceReminderFrequency(88, 5),
        PeripheralFailureTimeMinute(83, 1380),
        PeripheralFailureTimeMinuteTx75(101, 15),
        PeripheralPollIntervalMinute(89, 5),
        TimeoutInMinutesForManuallyBlockedWlr(91, 15),
        BeepsTesSilentAlarm(92, 1),
        BeepsTesSpeechAlarm(93, 10),
        TimeoutLostTestAlarmInMinutes(96, 1680),
        AckPresenceReminderFrequency(98, 5),
        EmergencyAlarmSequenceTimeoutInSeconds(100, 60),
        PlannedVisitReminderDelayMinutes(104, 5),
        PlannedVisitReminderCheckIntervalMinutes(105, 5),
        FireALarmDeviceTypeId(110, 0),
        PositionHistoryCleanIntervalHour(114, 24),
        AlarmTypeUsedForBlockedAlarmsInTesLog(116, 101),
        AutomaticRecallOfAcceptedAlarmsTimeoutMinutes(119, 0);

        private final int id;

        private final int def;

        Int(int id, int def) {
            this.id = id;
            this.def = def;
        }

        public int getParamId() {
            return id;
        }

        public int def() {
            return def;
        }
    }

    /**
     * The enum is named String, so inside this interface the plain name String means this enum;
     * the JDK type therefore has to be written as java.lang.String.
     */
    public enum String {
        DialingParameters(8, "www"),
        RequiredApplicationVersionAndroid(12, "4.2.6"),
        RequiredDm80AppVersionAndroid(79, "1.0.0"),
        RequiredAndroidURL(13, "http://app.vendor.example/download/"),
        sipServerAddress(30, "203.0.113.32"),
        sipRealm(31, "stt"),
        sipUserURI(32, "1234@203.0.113.32"),
        SCAIPcreValue(38, ""),
        SCAIPCallbackNumber(39, ""),
        SCAIPCallbackAcceptedGsmtnuAnswer(52, "gsm:"),
        SCAIPcbNotReqRejectedGsmCreAnswer(54, ""),
        SCAIPcbNotReqRejectedTnuCreAnswer(55, ""),
        SCAIPcbNotReqRejectedSip(56, ""),
        SCAIPcbNotReqRejectedSipCreAnswer(57, ""),
        ScaipCbNotReqRejectedSipTnuAnswer(58, ""),
        LekabSmsServerUserName(102, ""),
        LekabSmsServerPassword(103, ""),
        SmsCountryCode(107, ""),
        SendSmsOnLastAvailableGprsClient(120, ""),
        SendSmsReminderInterval(121, ""),
        EspaHostNames(124, "");

        private final int id;

        private final java.lang.String def;

        String(int id, java.lang.String def) {
            this.id = id;
            this.def = def;
        }

        public int getParamId() {
            return id;
        }

        /**
         * The default is used only when the query throws. A missing row makes the delegate return
         * null instead.
         */
        public java.lang.String def() {
            return def;
        }
    }
}
