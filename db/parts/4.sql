CREATE TABLE IF NOT EXISTS `ScaipAlarmCodeBehaviour` (
  `CidPattern` VARCHAR(64) NOT NULL,
  `callbackAccepted_gsm_choice` VARCHAR(8) NOT NULL DEFAULT '0',
  `callbackAccepted_gsm_creAnswerMin` VARCHAR(64) NULL,
  `callbackAccepted_gsm_tnuAnswerMediaTypeOnly` VARCHAR(64) NULL,
  `callbackNotrequestedOrRejected_gsm_choice` VARCHAR(8) NOT NULL DEFAULT '1',
  `callbackNotrequestedOrRejected_gsm_creAnswer` VARCHAR(64) NULL,
  `callbackNotrequestedOrRejected_gsm_tnuAnswer` VARCHAR(64) NULL,
  `callbackNotrequestedOrRejected_sip_choice` VARCHAR(8) NOT NULL DEFAULT '0',
  `callbackNotrequestedOrRejected_sip_creAnswer` VARCHAR(64) NULL,
  `callbackNotrequestedOrRejected_sip_tnuAnswer` VARCHAR(64) NULL,
  `UseSipOverGsm` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`CidPattern`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ScaipAlarms` (
  `Id` INT NOT NULL AUTO_INCREMENT,
  `FromUri` VARCHAR(255) NULL,
  `FromUsername` VARCHAR(255) NULL,
  `ToUri` VARCHAR(255) NULL,
  `ReqUrl` VARCHAR(255) NULL,
  `ReceivedFromIpPort` VARCHAR(64) NULL,
  `RawBody` TEXT NULL,
  `DecodedBody` TEXT NULL,
  `MessageHasError` TINYINT(1) NOT NULL DEFAULT 0,
  `MessageErrorNumber` INT NOT NULL DEFAULT 0,
  `Reference` VARCHAR(64) NULL,
  `ControllerId` VARCHAR(64) NULL,
  `DeviceType` VARCHAR(64) NULL,
  `MessageType` VARCHAR(64) NULL,
  `StatusCode` VARCHAR(64) NULL,
  `GeoCoordinates` VARCHAR(255) NULL,
  `StatusNumber` INT NOT NULL DEFAULT 0,
  `MediaReplyNumber` INT NOT NULL DEFAULT 0,
  `CallHandling` VARCHAR(255) NULL,
  `CallerIds` VARCHAR(1024) NULL,
  `IsVoice` TINYINT(1) NOT NULL DEFAULT 0,
  `AlarmReceiverPhoneNumber` VARCHAR(64) NULL,
  `CallhandlingReply` VARCHAR(64) NULL,
  `TransferedNumber` VARCHAR(255) NULL,
  `Meetme` VARCHAR(64) NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AlarmType2ProtocolScaip` (
  `AlarmType2ProtolcolID` INT NOT NULL AUTO_INCREMENT,
  `AlarmTypeID` INT NULL,
  `DeviceType` INT NULL,
  `StatusCode` INT NULL,
  PRIMARY KEY (`AlarmType2ProtolcolID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PhoneLines` (
  `PhoneLineID` INT NOT NULL,
  `IsIncoming` TINYINT(1) NOT NULL DEFAULT 0,
  `Enabled` TINYINT(1) NOT NULL DEFAULT 1,
  `TestResult` INT NULL,
  `TestResultTime` DATETIME NULL,
  PRIMARY KEY (`PhoneLineID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PhoneLineAllocations` (
  `PhoneLineID` INT NOT NULL,
  `AlarmCode` VARCHAR(64) NULL,
  `AlarmNo` VARCHAR(64) NULL,
  `AllocationTimeout` BIGINT NULL,
  PRIMARY KEY (`PhoneLineID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ChannelUsage` (
  `PhoneLineID` INT NOT NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`PhoneLineID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `LineUsage` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT,
  `PhoneLineID` INT NULL,
  `SystemState` INT NULL,
  `AlarmCode` VARCHAR(64) NULL,
  `CallerWaitingTime` BIGINT NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `Stopped` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PTAllocations` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ActionID` VARCHAR(64) NULL,
  `AlarmCode` VARCHAR(64) NULL,
  `AlarmNr` VARCHAR(64) NULL,
  `AllocationTimeout` BIGINT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `SystemStatus` (
  `Id` INT NOT NULL,
  `SystemState` INT NOT NULL DEFAULT 0,
  `RestartFlag` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `CobsStatus` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Online` TINYINT(1) NOT NULL DEFAULT 0,
  `Updated` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `DebugLog` (
  `Id` BIGINT NOT NULL AUTO_INCREMENT,
  `Message` TEXT NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `UnhandledAlarms` (
  `Id` INT NOT NULL AUTO_INCREMENT,
  `AlarmCode` VARCHAR(64) NULL,
  `AlarmSerialNumber` VARCHAR(64) NULL,
  `GeneralAlarmType` INT NULL,
  `ProtocolID` INT NULL,
  `AlarmTypeInProtocol` VARCHAR(64) NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TimeCorrection` (
  `Id` INT NOT NULL,
  `TesDiffSeconds` BIGINT NOT NULL DEFAULT 0,
  `SmpUtcCorrectionSeconds` BIGINT NOT NULL DEFAULT 0,
  `Updated` DATETIME NULL,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `GprsClients` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ActionID` VARCHAR(64) NULL,
  `Department` VARCHAR(64) NULL,
  `GcmToken` VARCHAR(1024) NULL,
  `GcmTokenValid` TINYINT(1) NOT NULL DEFAULT 0,
  `GcmKeepAlive` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `Presence` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `GprsClientId` VARCHAR(64) NULL,
  `PersonnelGUID` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `RestAlarmIdPushedToGprsClientIds` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `alarmId` VARCHAR(64) NULL,
  `gprsClientId` VARCHAR(64) NULL,
  `received` TINYINT(1) NOT NULL DEFAULT 0,
  `accepted` TINYINT(1) NOT NULL DEFAULT 0,
  `rejected` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `SmpAudDirective` (
  `SerialNo` VARCHAR(64) NOT NULL,
  `SuperCapTestMode` INT NOT NULL DEFAULT 0,
  `RedirectionAddress` VARCHAR(48) NULL,
  `FirmwareUpgrade` TINYINT(1) NOT NULL DEFAULT 0,
  `CustomerId` INT NULL,
  `CustomerName` VARCHAR(255) NULL,
  `DistrictId` INT NULL,
  `DistrictName` VARCHAR(255) NULL,
  `Updated` DATETIME NULL,
  PRIMARY KEY (`SerialNo`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `SmpBufferedPings` (
  `Id` BIGINT NOT NULL AUTO_INCREMENT,
  `PingData` TEXT NULL,
  `ServerUrl` VARCHAR(255) NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `SmpPingStatistics` (
  `Id` BIGINT NOT NULL AUTO_INCREMENT,
  `UtcEndTime` BIGINT NULL,
  `ServerUrl` VARCHAR(255) NULL,
  `SerialNumber` VARCHAR(64) NULL,
  `ResponseTime` FLOAT NULL,
  `Success` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `SmpPingStatisticsBackup` (
  `Id` BIGINT NOT NULL AUTO_INCREMENT,
  `UtcEndTime` BIGINT NULL,
  `ServerUrl` VARCHAR(255) NULL,
  `SerialNumber` VARCHAR(64) NULL,
  `ResponseTime` FLOAT NULL,
  `Success` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesAlarmSequenceStep` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SequenceId` VARCHAR(64) NULL,
  `SortOrder` INT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TranslateAlarmTypes` (
  `ProtocolID` INT NOT NULL,
  `AlarmType` INT NOT NULL,
  `TranslatedAlarmType` INT NOT NULL,
  PRIMARY KEY (`ProtocolID`, `AlarmType`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PatientsInfo` (
  `patientsId` VARCHAR(64) NOT NULL,
  `alarmCode` VARCHAR(1024) NULL,
  `personInfo` MEDIUMTEXT NULL,
  PRIMARY KEY (`patientsId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `BatteryAlarmTypes` (
  `ProtocolID` INT NOT NULL,
  `AlarmTypeInProtocol` VARCHAR(64) NOT NULL,
  PRIMARY KEY (`ProtocolID`, `AlarmTypeInProtocol`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `SystemParameter` (
  `Id` INT NOT NULL,
  `value` VARCHAR(1024) NULL,
  `Description` VARCHAR(255) NULL,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `CallbackRetries` (
  `AlarmCode` VARCHAR(64) NOT NULL,
  `Retries` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`AlarmCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `LoggedOnIpClients` (
  `ChannelNumber` INT NOT NULL,
  PRIMARY KEY (`ChannelNumber`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesDirektCommonMessages` (
  `Id` BIGINT NOT NULL AUTO_INCREMENT,
  `MessageFilename` VARCHAR(255) NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `ValidUntil` DATETIME NULL,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesDirektCommonMessagesRead` (
  `MessageId` BIGINT NOT NULL,
  `PersonalCode` VARCHAR(16) NOT NULL,
  `ReadTime` DATETIME NULL,
  PRIMARY KEY (`MessageId`, `PersonalCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesDirektPatientMessages` (
  `Id` BIGINT NOT NULL AUTO_INCREMENT,
  `MessageFilename` VARCHAR(255) NULL,
  `AlarmCode` VARCHAR(64) NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesDirektPrivateMessages` (
  `Id` BIGINT NOT NULL AUTO_INCREMENT,
  `MessageFilename` VARCHAR(255) NULL,
  `PersonalCode` VARCHAR(16) NULL,
  `Created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`Id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TesDirektPresenceIndication` (
  `PersonalCode` VARCHAR(16) NOT NULL,
  `AlarmCode` VARCHAR(64) NOT NULL,
  `AlarmSerialNumber` VARCHAR(64) NULL,
  `PresenceDateTime` DATETIME NULL,
  PRIMARY KEY (`PersonalCode`, `AlarmCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PersonInfoList` (
  `AlarmCode` VARCHAR(64) NOT NULL,
  `PhoneNumber` VARCHAR(64) NULL,
  `FirstName` VARCHAR(255) NULL,
  `LastName` VARCHAR(255) NULL,
  PRIMARY KEY (`AlarmCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `PersonCallBack` (
  `AlarmCode` VARCHAR(64) NOT NULL,
  `CallBackNumber` VARCHAR(64) NULL,
  PRIMARY KEY (`AlarmCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `OfflineData` (
  `AlarmCode` VARCHAR(64) NOT NULL,
  `PersonInfo` MEDIUMTEXT NULL,
  `Updated` DATETIME NULL,
  PRIMARY KEY (`AlarmCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `AuthenticationInfo` (
  `UserName` VARCHAR(255) NOT NULL,
  `Password` VARCHAR(255) NULL,
  `PersonnelID` VARCHAR(64) NULL,
  `PersonnelName` VARCHAR(255) NULL,
  `PersonnelGUID` VARCHAR(64) NULL,
  PRIMARY KEY (`UserName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ALARM_REASON` (
  `ReasonID` VARCHAR(64) NOT NULL,
  `ReasonText` VARCHAR(255) NULL,
  `ReasonType` VARCHAR(64) NULL,
  PRIMARY KEY (`ReasonID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT IGNORE INTO `AlarmType2ProtocolScaip` (`AlarmType2ProtolcolID`, `AlarmTypeID`, `DeviceType`, `StatusCode`) VALUES
  (1, 1, 3, 10), (2, 1, 2, 10), (3, 6, 2, 87), (4, 6, 2, 88), (5, 7, 2, 93), (6, 7, 2, 111), (7, 8, 3, 110),
  (8, 11, 2, 10), (9, 13, 2, 49), (10, 13, 10, 9), (11, 14, 2, 102), (12, 16, 2, 16), (13, 17, 2, 85),
  (14, 17, 41, 85), (15, 18, 2, 86), (16, 18, 41, 86), (17, 19, 3, 16), (18, 19, 50, 16), (19, 22, 23, 9), (20, 41, 14, 9),
  (21, 41, 14, 6), (22, 42, 12, 9), (23, 42, 12, 6), (24, 43, 13, 6), (25, 43, 13, 9), (26, 46, 5, 9), (27, 51, 2, 123),
  (28, 51, 50, 123), (29, 52, 2, 123), (30, 53, 2, 123), (31, 54, 2, 123), (32, 55, 2, 123), (33, 56, 2, 123), (34, 57, 2, 123),
  (35, 58, 2, 123), (36, 61, 2, 124), (37, 62, 2, 124), (38, 63, 2, 124), (39, 64, 2, 124), (40, 65, 2, 124), (41, 66, 2, 124),
  (42, 67, 2, 124), (43, 68, 2, 124);
