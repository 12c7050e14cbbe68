CREATE TABLE IF NOT EXISTS `Actions` (
  `ActionID` INT NOT NULL AUTO_INCREMENT,
  `ActionName` VARCHAR(255) NULL,
  `ActionTypeID` INT NULL,
  `TriggerTelephoneNumber` VARCHAR(64) NULL,
  `TriggerUsername` VARCHAR(255) NULL,
  `TriggerPassword` VARCHAR(255) NULL,
  `TriggerIsTesMobile` INT NOT NULL DEFAULT 0,
  `TESLoggedIn` TINYINT(1) NOT NULL DEFAULT 0,
  `TriggerBeepSilentAlarm` INT NULL,
  `TriggerBeepSpeechAlarm` INT NULL,
  `MobilePhoneNumber` VARCHAR(64) NULL,
  `MobilePhoneBeepSilentAlarm` INT NULL,
  `MobilePhoneBeepSpeechAlarm` INT NULL,
  `Department` VARCHAR(64) NULL,
  `HouseDepartments` VARCHAR(1024) NULL,
  `HouseMobilePhones` VARCHAR(1024) NULL,
  PRIMARY KEY (`ActionID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AdamOutConf` (
  `Id` VARCHAR(64) NULL,
  `Type` VARCHAR(16) NULL,
  `Pos` VARCHAR(16) NULL,
  `IPaddress` VARCHAR(64) NULL,
  `Output` INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `Admin2Department` (
  `AdminId` INT NOT NULL,
  `DepartmentId` VARCHAR(64) NOT NULL,
  PRIMARY KEY (`AdminId`, `DepartmentId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AdminAccount` (
  `Id` INT NOT NULL AUTO_INCREMENT,
  `UserName` VARCHAR(255) NULL,
  `Password` VARCHAR(255) NULL,
  `PersonalId` VARCHAR(64) NULL,
  `Token` VARCHAR(255) NULL,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ALARM_REASON` (
  `ReasonID` VARCHAR(64) NOT NULL,
  `ReasonText` VARCHAR(255) NULL,
  `ReasonType` VARCHAR(64) NULL,
  PRIMARY KEY (`ReasonID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmAccepted` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `AlarmId` VARCHAR(64) NULL,
  `AcceptedBy` VARCHAR(255) NULL,
  `Time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmDepartments` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `PersonnelId` VARCHAR(64) NULL,
  `Department` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmLog` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT,
  `AlarmSerialNumber` VARCHAR(64) NULL,
  `ActionIDs_ACKedAlarm` TEXT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmMonitors` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT,
  `AlarmNr` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmSound` (
  `alarmSoundId` BIGINT NOT NULL AUTO_INCREMENT,
  `sound` TINYINT(1) NOT NULL DEFAULT 0,
  `soundFile` VARCHAR(255) NULL,
  `volume` INT NOT NULL DEFAULT 0,
  `quietHours` TINYINT(1) NOT NULL DEFAULT 0,
  `quietFrom` VARCHAR(16) NULL,
  `quietTo` VARCHAR(16) NULL,
  `vibration` TINYINT(1) NOT NULL DEFAULT 0,
  `volumeInPercent` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`alarmSoundId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmSoundSettings` (
  `userUuid` VARCHAR(64) NOT NULL,
  `priority1id` BIGINT NULL,
  `priority2id` BIGINT NULL,
  `priority3id` BIGINT NULL,
  `priority4id` BIGINT NULL,
  `alarmSignal` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`userUuid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmType2ProtocolScaip` (
  `AlarmType2ProtolcolID` INT NOT NULL AUTO_INCREMENT,
  `AlarmTypeID` INT NULL,
  `DeviceType` INT NULL,
  `StatusCode` INT NULL,
  PRIMARY KEY (`AlarmType2ProtolcolID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmTypesNotShownInAppAlarmLog` (
  `Type` VARCHAR(64) NOT NULL,
  PRIMARY KEY (`Type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AppFeatures` (
  `Feature` VARCHAR(128) NOT NULL,
  `Enabled` TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (`Feature`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AuthToken` (
  `token` VARCHAR(255) NOT NULL,
  `userName` VARCHAR(255) NULL,
  `timeStamp` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`token`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `BeaconInfo` (
  `id` VARCHAR(64) NOT NULL,
  `batteryLevel` VARCHAR(32) NULL,
  `locationName` VARCHAR(255) NULL,
  `updated` DATETIME NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ChatMessage` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FromUserId` VARCHAR(64) NULL,
  `ToUserId` VARCHAR(64) NULL,
  `TimeStamp` DATETIME NULL,
  `Body` TEXT NULL,
  `Seq` INT NOT NULL DEFAULT 0,
  `Seen` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `Department` (
  `DepartmentGUID` VARCHAR(64) NOT NULL,
  `DepartmentName` VARCHAR(255) NULL,
  `DepartmentHasAlarmModule` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`DepartmentGUID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `DM80Client` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Dm80UUID` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `Dm80Info` (
  `Id` INT NOT NULL AUTO_INCREMENT,
  `Description` VARCHAR(255) NULL,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ExternalConnection` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Enable` TINYINT(1) NOT NULL DEFAULT 0,
  `TokenAddress` VARCHAR(255) NULL,
  `ServerAddress` VARCHAR(255) NULL,
  `Token` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `FireAlarmDeviceConf` (
  `IpAddress` VARCHAR(64) NOT NULL,
  `PollMessage` VARCHAR(1024) NULL,
  `PollMessageAnswer` VARCHAR(1024) NULL,
  `PollWithAlarmMessage` VARCHAR(1024) NULL,
  `PollWithAlarmMessageAnswer` VARCHAR(1024) NULL,
  `ResponseTimeInMs` INT NULL,
  PRIMARY KEY (`IpAddress`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `FireAlarmPayload` (
  `Id` INT NOT NULL AUTO_INCREMENT,
  `IpAddress` VARCHAR(64) NULL,
  `Payload` TEXT NULL,
  `AlarmTextConfiguration` VARCHAR(1024) NULL,
  `AlarmCodeConfiguration` VARCHAR(1024) NULL,
  `Charset` VARCHAR(64) NULL,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ForwardAlarm` (
  `Id` INT NOT NULL AUTO_INCREMENT,
  `ParentAlarmId` VARCHAR(64) NULL,
  `ChildAlarmId` VARCHAR(64) NULL,
  `SentBy` VARCHAR(255) NULL,
  `SendToUser` VARCHAR(255) NULL,
  `SendToName` VARCHAR(255) NULL,
  `Timestamp` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `ForwardTimedOut` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `GprsClients` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ActionID` INT NULL,
  `LoggedOn` TINYINT(1) NOT NULL DEFAULT 0,
  `AppVersion` VARCHAR(64) NULL,
  `CallmanagerId` VARCHAR(64) NULL,
  `AlarmNo` VARCHAR(64) NULL,
  `UserName` VARCHAR(255) NULL,
  `Department` VARCHAR(64) NULL,
  `GcmToken` VARCHAR(512) NULL,
  `AuthToken` VARCHAR(255) NULL,
  `Platform` VARCHAR(64) NULL,
  `PhoneNumber` VARCHAR(64) NULL,
  `PersonnelName` VARCHAR(255) NULL,
  `LoggedOnTime` DATETIME NULL,
  `PersonnelId` VARCHAR(64) NULL,
  `DepartmentName` VARCHAR(255) NULL,
  `DeviceId` VARCHAR(255) NULL,
  `HeartBeatTime` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `HealthCheckTes` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `healthy` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `LostTestAlarm` (
  `AlarmCode` VARCHAR(64) NOT NULL,
  `AlarmSerialNr` VARCHAR(64) NULL,
  `LastReported` DATETIME NULL,
  PRIMARY KEY (`AlarmCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `MCUModifier` (
  `alarmCode` VARCHAR(64) NOT NULL,
  `offset` BIGINT NOT NULL DEFAULT 0,
  `prefix` VARCHAR(64) NULL,
  PRIMARY KEY (`alarmCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `MCUprimaryLine` (
  `Line` VARCHAR(64) NOT NULL,
  `Extension` VARCHAR(64) NULL,
  `Aktiv` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`Line`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `NetworkInterface` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `interface` VARCHAR(32) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PatientsInfo` (
  `patientsId` VARCHAR(64) NOT NULL,
  `alarmCode` VARCHAR(1024) NULL,
  `personInfo` MEDIUMTEXT NULL,
  PRIMARY KEY (`patientsId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PersistedActions` (
  `Id` VARCHAR(64) NOT NULL,
  `ClassName` VARCHAR(255) NULL,
  `TimeStamp` BIGINT NULL,
  `Json` MEDIUMTEXT NULL,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PhoneLineAllocations` (
  `PhoneLineID` INT NOT NULL,
  `AlarmCode` VARCHAR(64) NULL,
  `AlarmNo` VARCHAR(64) NULL,
  `AllocationTimeout` BIGINT NULL,
  PRIMARY KEY (`PhoneLineID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PhoneLines` (
  `PhoneLineID` INT NOT NULL,
  `IsIncoming` TINYINT(1) NOT NULL DEFAULT 0,
  `Enabled` TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (`PhoneLineID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PNCAlarmFiltrations` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `alarmCode` VARCHAR(64) NULL,
  `incomingAlarmType` VARCHAR(64) NULL,
  `outgoingAlarmType` VARCHAR(64) NULL,
  `startTime` TIME NULL,
  `endTime` TIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PNCAlarmSuppressions` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `alarmCode` VARCHAR(64) NULL,
  `incomingAlarmType` VARCHAR(64) NULL,
  `outgoingAlarmType` VARCHAR(64) NULL,
  `minutesToSuppress` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PNCOngoingAlarmSuppressions` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `alarmCode` VARCHAR(64) NULL,
  `incomingAlarmType` VARCHAR(64) NULL,
  `outgoingAlarmType` VARCHAR(64) NULL,
  `endTime` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `Presence` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `GprsClientId` VARCHAR(64) NULL,
  `PresenceTime` DATETIME NULL,
  `PersonnelGUID` VARCHAR(64) NULL,
  `PatientId` VARCHAR(64) NULL,
  `AlarmCode` VARCHAR(64) NULL,
  `AlarmCodes` VARCHAR(1024) NULL,
  `AlarmNr` VARCHAR(64) NULL,
  `PersonnelName` VARCHAR(255) NULL,
  `Presence` VARCHAR(255) NULL,
  `PhoneNumber` VARCHAR(64) NULL,
  `IsPaused` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `RestAlarmIdPushedToActionIds` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `alarmId` VARCHAR(64) NULL,
  `gprsClientId` VARCHAR(64) NULL,
  `accepted` TINYINT(1) NOT NULL DEFAULT 0,
  `rejected` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `RestAlarmIdPushedToGprsClientIds` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `alarmId` VARCHAR(64) NULL,
  `gprsClientId` VARCHAR(64) NULL,
  `messageId` VARCHAR(255) NULL,
  `received` TINYINT(1) NOT NULL DEFAULT 0,
  `accepted` TINYINT(1) NOT NULL DEFAULT 0,
  `rejected` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `RestApiClient` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `AuthToken` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `RestLog` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `alarmId` VARCHAR(64) NULL,
  `alarmCode` VARCHAR(64) NULL,
  `alarmTypeDescription` TEXT NULL,
  `voiceAlarm` TINYINT(1) NOT NULL DEFAULT 0,
  `personInfo` MEDIUMTEXT NULL,
  `ipacs` TINYINT(1) NOT NULL DEFAULT 0,
  `priority` INT NOT NULL DEFAULT 0,
  `requiresPresence` TINYINT(1) NOT NULL DEFAULT 0,
  `requiresAction` TINYINT(1) NOT NULL DEFAULT 0,
  `requiresReason` TINYINT(1) NOT NULL DEFAULT 0,
  `revokeTimeout` INT NOT NULL DEFAULT 0,
  `videoURL` VARCHAR(1024) NULL,
  `color` VARCHAR(64) NULL,
  `timestamp` DATETIME NULL,
  `alarmType` VARCHAR(64) NULL,
  `protocol` INT NOT NULL DEFAULT 0,
  `alarmMessage` MEDIUMTEXT NULL,
  `alarmText` TEXT NULL,
  `wlrPositionName` VARCHAR(255) NULL,
  `geoCoordinates` VARCHAR(255) NULL,
  `geoAddress` VARCHAR(1024) NULL,
  `takenBy` VARCHAR(255) NULL,
  `acceptedTime` DATETIME NULL,
  `alarmHandled` TINYINT(1) NOT NULL DEFAULT 0,
  `currentStep` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `alarmId` (`alarmId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `RestLog2Department` (
  `AlarmId` VARCHAR(64) NOT NULL,
  `DepartmentId` VARCHAR(64) NOT NULL,
  PRIMARY KEY (`AlarmId`, `DepartmentId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `RestLog2PhoneNumber` (
  `AlarmId` VARCHAR(64) NOT NULL,
  `PhoneNumber` VARCHAR(64) NOT NULL,
  PRIMARY KEY (`AlarmId`, `PhoneNumber`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `SsnAuthToken` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `uid` VARCHAR(64) NULL,
  `token` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `SystemParameter` (
  `Id` INT NOT NULL,
  `Value` VARCHAR(1024) NULL,
  `Description` VARCHAR(255) NULL,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TapsLightPrefix` (
  `SerialNumber` VARCHAR(64) NOT NULL,
  `Prefix` VARCHAR(64) NULL,
  PRIMARY KEY (`SerialNumber`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesAccounts` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `username` VARCHAR(255) NULL,
  `password` VARCHAR(255) NULL,
  `departments` TEXT NULL,
  `personID` VARCHAR(64) NULL,
  `personnelName` VARCHAR(255) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesAlarmSequenceStep` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SequenceId` VARCHAR(64) NULL,
  `SortOrder` INT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesAlarmSequenceStepDepartments` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SequenceId` VARCHAR(64) NULL,
  `Department` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesAllowedZone` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `AlarmCode` VARCHAR(64) NULL,
  `StartPosition` INT NULL,
  `EndPosition` INT NULL,
  `PersonId` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesExcludedZone` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `AlarmCode` VARCHAR(64) NULL,
  `StartPosition` INT NULL,
  `EndPosition` INT NULL,
  `PersonId` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TestStatistics_GprsClients` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` VARCHAR(64) NULL,
  `AlarmCode` VARCHAR(64) NULL,
  `AlarmSerialNumber` VARCHAR(64) NULL,
  `ActionID` VARCHAR(64) NULL,
  `Status` VARCHAR(64) NULL,
  `MsgType` VARCHAR(64) NULL,
  `CompleteMsg` TEXT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesWLRPositionering` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `TagID` VARCHAR(64) NULL,
  `TagName` VARCHAR(255) NULL,
  `departmentName` VARCHAR(255) NULL,
  `guid` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TranslateAlarmCodes` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `AlarmCode` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `WlrAlarmTypeGroup` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `AlarmTypeInProtocol` INT NULL,
  `TypeGroup` INT NULL,
  `Protocol` INT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wlrAlocation` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `AlarmCode` VARCHAR(64) NULL,
  `AlarmType` INT NULL,
  `protocol` INT NULL,
  `ManualBlock` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wlrConnectedPeripherals` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `alarmCode` VARCHAR(64) NULL,
  `protocol` INT NULL,
  `latest_contact` DATETIME NULL,
  `name` VARCHAR(255) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wlrDisconnectedPeripherals` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `alarmCode` VARCHAR(64) NULL,
  `protocol` INT NULL,
  `latest_contact` DATETIME NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wlrIgnoreAlarmCodePosREST` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `alarmCode` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT IGNORE INTO `SystemParameter` (`Id`, `Value`, `Description`) VALUES
  (1, '480', 'MaxPresenceTESDirect'),
  (2, '1440', 'PhoneNoAndAlarmCodeUpdateInterval'),
  (3, '0', 'ReasonListUpdateInterval'),
  (4, '0', 'UserListUpdateInterval'),
  (7, '5000', 'PatientInfoRequestTimeout'),
  (8, 'www', 'DialingParameters'),
  (9, '4', 'MinutesForCallback'),
  (10, '240', 'MaxSpeechTimeForCallback'),
  (11, 'true', 'AlarmRejectButton'),
  (12, '4.2.6', 'RequiredApplicationVersionAndroid'),
  (13, 'http://127.0.0.1:8080/download/', 'RequiredAndroidURL'),
  (14, '1440', 'UserListReload'),
  (15, 'false', 'LockMessage'),
  (16, 'false', 'ShowPlannedStartStopTime'),
  (17, 'false', 'PINCode'),
  (18, 'false', 'ChangeAlarmSignal'),
  (19, '30', 'MonitorReminderTimeout'),
  (20, '90', 'MaxAllocationTimeGprsIPACS'),
  (21, '1', 'NumberOfRingSignalBeforeAnswer'),
  (22, 'false', 'SendLoggMessageToOnline'),
  (23, '1', 'StartVisitButtonMode'),
  (24, '1', 'UseNotes'),
  (25, 'false', 'SignAlarmRFID'),
  (26, 'false', 'ShowAddressInMap'),
  (27, 'false', 'ExceptionDescription'),
  (28, 'false', 'SendLoggedOnOff'),
  (29, '210', 'ReleaseSIPLine'),
  (30, '127.0.0.1', 'sipServerAddress'),
  (31, 'stt', 'sipRealm'),
  (32, '1234@127.0.0.1', 'sipUserURI'),
  (33, '45', 'sipNoAnswerTimeout'),
  (34, '18', 'sipConnectionTimeout'),
  (35, '60', 'GatewayTonePaus'),
  (36, '60', 'GatewayToneLength'),
  (37, 'true', 'UseTesForMobileLogin'),
  (38, '', 'SCAIPcreValue'),
  (39, '', 'SCAIPCallbackNumber'),
  (40, 'true', 'SplitIpacsProtocol'),
  (41, '90', 'proxyQuestionTES_TIMEOUT'),
  (42, 'false', 'CheckLOnPersonnelIDTesDirect'),
  (43, '0', 'MailLevel'),
  (44, 'false', 'wlrDoorEvent'),
  (50, '0', 'SCAIPcbReqChoice'),
  (51, '3', 'SCAIPcallbackAcceptedGsmcreAnswer'),
  (52, 'gsm:', 'SCAIPCallbackAcceptedGsmtnuAnswer'),
  (53, '1', 'SCAIPcbNotReqRejectedGsmChoice'),
  (54, '', 'SCAIPcbNotReqRejectedGsmCreAnswer'),
  (55, '', 'SCAIPcbNotReqRejectedTnuCreAnswer'),
  (56, '', 'SCAIPcbNotReqRejectedSip'),
  (57, '', 'SCAIPcbNotReqRejectedSipCreAnswer'),
  (58, '', 'ScaipCbNotReqRejectedSipTnuAnswer'),
  (59, 'true', 'SplitSCAIP'),
  (60, '1800', 'PresenceTimeoutSec'),
  (61, 'false', 'DisableReasonInPresence'),
  (62, 'false', 'ShowPresenceInAlarm'),
  (63, 'false', 'DisablePresence'),
  (64, 'false', 'DisableColleagues'),
  (65, 'true', 'DisableAutoPunchClock'),
  (66, 'true', 'DisableSSNinAlarm'),
  (67, 'false', 'DisableAlarmLog'),
  (68, '8', 'TimefetchAlarmLoghistoryinhours'),
  (69, 'true', 'UseWLRLocation'),
  (70, '', 'EspaClientAddresses'),
  (71, 'false', 'RequiresAction'),
  (72, 'false', 'RequiresReason'),
  (75, 'http://127.0.0.1:8095/', 'TesUrl'),
  (77, '', 'TesToken'),
  (78, '20', 'KeepAliveRequestInSeconds'),
  (79, '1.0.0', 'RequiredDm80AppVersionAndroid'),
  (83, '1380', 'PeripheralFailureTimeMinute'),
  (84, '19', 'BeaconBatteryScanInterval'),
  (87, '15', 'PresenceReminderDuration'),
  (88, '5', 'PresenceReminderFrequency'),
  (89, '5', 'PeripheralPollIntervalMinute'),
  (90, 'false', 'BlockWLRAlarmUntilCurrentAlarmFinished'),
  (91, '15', 'TimeoutInMinutesForManuallyBlockedWlr'),
  (92, '1', 'BeepsTesSilentAlarm'),
  (93, '10', 'BeepsTesSpeechAlarm'),
  (94, 'false', 'LogHttpRestCallsToTes'),
  (95, 'true', 'UseAlarmSequencesFromUnifiedInterface'),
  (96, '1680', 'TimeoutLostTestAlarmInMinutes'),
  (97, 'true', 'UseAlarmTextAndAlarmTypeFromUnifiedInterface'),
  (98, '5', 'AckPresenceReminderFrequency'),
  (99, 'false', 'SendEmergencyAlarmToHouse'),
  (100, '60', 'EmergencyAlarmSequenceTimeoutInSeconds'),
  (101, '15', 'PeripheralFailureTimeMinuteTx75'),
  (102, '', 'LekabSmsServerUserName'),
  (103, '', 'LekabSmsServerPassword'),
  (104, '5', 'PlannedVisitReminderDelayMinutes'),
  (105, '5', 'PlannedVisitReminderCheckIntervalMinutes'),
  (106, '0', 'SystemMode'),
  (107, '', 'SmsCountryCode'),
  (108, 'true', 'UseAlarmSequencesFromUnifiedInterfaceForBatteryAlarmTypes'),
  (109, 'false', 'FireAlarmWebConfiguration'),
  (110, '0', 'FireALarmDeviceTypeId'),
  (111, 'false', 'FireAlarmDebugLogging'),
  (112, 'false', 'UseExtendedTT21'),
  (113, 'false', 'TapsLite'),
  (114, '24', 'PositionHistoryCleanIntervalHour'),
  (115, 'false', 'SendBlockedAlarmsToTesLog'),
  (116, '101', 'AlarmTypeUsedForBlockedAlarmsInTesLog'),
  (117, 'false', 'SendMcuMessageOnRedirectToPnc'),
  (118, 'false', 'FireAlarmAsServer'),
  (119, '0', 'AutomaticRecallOfAcceptedAlarmsTimeoutMinutes'),
  (120, '', 'SendSmsOnLastAvailableGprsClient'),
  (121, '', 'SendSmsReminderInterval'),
  (122, 'true', 'UseAdamOutConfigByPosition'),
  (124, '', 'EspaHostNames'),
  (125, 'true', 'AppendWlrNameToAlarmTypeDescription');
