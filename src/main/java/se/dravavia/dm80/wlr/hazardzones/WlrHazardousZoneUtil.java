/*
 * Finds the hazard-zone settings for one alarm code and position by querying RestApiUtility for
 * the person info tied to that code. The result is empty when there is no person info or no
 * configured position matches. When a match is found, it is wrapped in a HazardousZone carrying
 * the queried alarm code.
 */
package se.dravavia.dm80.wlr.hazardzones;

import java.util.Optional;

import se.dravavia.dm80.callmanager.everything.RestApiUtility;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.rest.tes.models.HazardousPositionDto;
import se.dravavia.dm80.rest.tes.models.PersonInfo;

public class WlrHazardousZoneUtil {
    private static final SttLogger logger = SttLogger.getLogger(WlrHazardousZoneUtil.class.getName());

    public static Optional<HazardousZone> getHazardousZone(int position, String alarmCode) {
        final Optional<PersonInfo> personInfoByAlarmCode =
                RestApiUtility.getPersonInfo(alarmCode);

        if (personInfoByAlarmCode.isPresent()) {
            final PersonInfo personInfo = personInfoByAlarmCode.get();

            // Keeps only the alarm-code DTOs whose code equals the argument, flattens their
            // hazardous positions and takes the first one at the given position. For example, a
            // code with positions 3 and 7 queried with 7 yields the entry for 7.
            final Optional<HazardousPositionDto> hazardousPosition =
                    personInfo
                            .getAlarmCodeDTOs()
                            .stream()
                            .filter(alarmCodeDTO -> alarmCodeDTO.alarmCode.equals(alarmCode))
                            .flatMap(alarmCodeDTO -> alarmCodeDTO.hazardousPositions.stream())
                            .filter(hazardousPositionDto -> hazardousPositionDto.position == position)
                            .findFirst();

            return hazardousPosition.map(hazardousPositionDto ->
                                                 new HazardousZone(hazardousPositionDto, alarmCode));
        }

        return Optional.empty();
    }
}
