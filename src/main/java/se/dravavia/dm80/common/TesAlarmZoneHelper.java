/*
 * Keeps the TesWLRPositionering table in step with alarm-zone DTOs and resolves a position to the
 * tag name stored for it. A zone whose zoneNumberSpanEnd parses to a number above zoneNumber
 * becomes one row per zone number in that inclusive range; any other zone becomes a single row.
 * saveTesAlarmZoneList rebuilds the whole table, while saveOrUpdateTesAlarmZone upserts rows keyed
 * by tag ID and department name. Lookups go from alarm code to person info, then to the zone
 * covering the position and its department, and finally query the table by position and
 * department. SQL errors are logged and swallowed, so callers get null, false or no effect instead
 * of an exception.
 */
package se.dravavia.dm80.common;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.rest.tes.models.AlarmCodeDTO;
import se.dravavia.dm80.rest.tes.models.PersonInfo;
import se.dravavia.dm80.rest.tes.models.TesAlarmZoneDTO;

/**
 * Class for saving TesAlarmZones
 *
 */

public class TesAlarmZoneHelper {
    private static final SttLogger logger = SttLogger.getLogger(TesAlarmZoneHelper.class);

    /**
     * Inclusive on both ends: 3 and 6 give [3, 4, 5, 6]. Callers only pass an end greater than the
     * start.
     */
    private List<Integer> getAlarmZoneSpanList(int zoneNumber, int zoneNumberSpanEnd) {
        return IntStream.rangeClosed(zoneNumber, zoneNumberSpanEnd).boxed().collect(Collectors.toList());
    }

    /**
     * Every row is deleted before any insert, so afterwards the table holds only this list. An
     * insert that fails is logged, and that zone is simply missing. Example: zoneNumber "10" with
     * span end "12" writes tags "10", "11" and "12", all with the same name, department and guid;
     * a span end of "10" or "x" writes only "10".
     */
    public void saveTesAlarmZoneList(List<TesAlarmZoneDTO> tesAlarmZoneList, DbApi dbApi) {
        deleteTesWanderingAlarmZones(dbApi);
        tesAlarmZoneList.forEach(alarmZone -> {
            if (alarmZone.zoneNumberSpanEnd != null){
                OptionalInt zoneNumber = parseToInt(alarmZone.zoneNumber);
                OptionalInt zoneNumberSpanEnd = parseToInt(alarmZone.zoneNumberSpanEnd);
                // A span needs both values to be numeric and the end to be strictly greater.
                // Otherwise the raw zoneNumber text is written as a single tag, even when it is
                // not a number.
                if ((zoneNumberSpanEnd.isPresent() && zoneNumber.isPresent()) &&
                        (zoneNumberSpanEnd.getAsInt() > zoneNumber.getAsInt())) {
                    List<Integer> spanList = getAlarmZoneSpanList(zoneNumber.getAsInt(), zoneNumberSpanEnd.getAsInt());
                    spanList.forEach(zoneNr-> saveTesAlarmZone(String.valueOf(zoneNr),alarmZone,dbApi));
                }
                else{
                    saveTesAlarmZone(alarmZone.zoneNumber,alarmZone,dbApi);
                }
            }
            else {
                saveTesAlarmZone(alarmZone.zoneNumber,alarmZone,dbApi);
            }
        });
    }

    private void saveTesAlarmZone(String zoneNumber, TesAlarmZoneDTO tesAlarmZoneDTO, DbApi dbApi) {
        // The tag ID is stored as text. Span rows use the plain decimal form, so a lookup must
        // send positions in the same form, such as "7" and not "07".
        String insertSql = "INSERT INTO TesWLRPositionering  (TagID, TagName, departmentName, guid) VALUES (?, ?, ?, ?);";
        try (PreparedStatement preparedStatement = dbApi.testConAndPrepareStatement(insertSql)){
            preparedStatement.setString(1,zoneNumber);
            preparedStatement.setString(2,tesAlarmZoneDTO.name);
            preparedStatement.setString(3, tesAlarmZoneDTO.departmentName);
            preparedStatement.setString(4, tesAlarmZoneDTO.guid);
            preparedStatement.execute();
        }catch (SQLException e){
            logger.error(e);
        }
    }

    private void deleteTesWanderingAlarmZones(DbApi dbApi) {
        String deleteSql = "DELETE FROM TesWLRPositionering;";
        try (PreparedStatement preparedStatement = dbApi.testConAndPrepareStatement(deleteSql)){
            preparedStatement.execute();
        }catch (SQLException e){
            logger.error(e);
        }
    }

    /**
     * pos must be integer text, because Integer.parseInt throws NumberFormatException otherwise,
     * and neither this method nor getTesWlrPosName catches it. The result is null when no person
     * has this alarm code or none of its zones covers the position.
     */
    private String getDepartmentNameByAlarmCodeAndPostion(String alarmCode, String pos, DbApi dbApi) {
        PersonInfo personInfo = dbApi.getPatientInfoByAlarmCode(alarmCode);
        if (personInfo!=null) {

            Optional<TesAlarmZoneDTO> tesAlarmZone = getTesAlarmZoneFromPersonInfo(personInfo, alarmCode, Integer.parseInt(pos));
            if (tesAlarmZone.isPresent()) {
                return tesAlarmZone.get().departmentName;
            }
        }
        return null;
    }

    /**
     * The department comes from the person's zone configuration, so a position stored under
     * another department is not found. Only the first matching row's TagName is returned. The
     * result is null when the department is unknown, no row matches, or SQL fails.
     */
    public String getTesWlrPosName(String alarmCode, String pos, DbApi dbApi) {
        String selectSql = "SELECT * FROM TesWLRPositionering WHERE tagId = ? AND departmentName = ?;";
        String departmentName = getDepartmentNameByAlarmCodeAndPostion(alarmCode, pos, dbApi);
        if (departmentName != null) {
            try (PreparedStatement preparedStatement = dbApi.testConAndPrepareStatement(selectSql)){
                preparedStatement.setString(1,pos);
                preparedStatement.setString(2, departmentName);
                try (ResultSet resultSet = preparedStatement.executeQuery()){
                    if (resultSet.next()) {
                        return resultSet.getString("TagName");
                    }
                    else{
                        return null;
                    }
                }

            }catch (SQLException e){
                logger.error(e);
                return null;
            }
        } else {
            logger.info("Error getting departmentName");
            return null;
        }
    }

    /**
     * An SQL error counts as "not found", so saveOrUpdateIfAlarmZoneExist then tries an insert.
     */
    private boolean alarmZoneEntryExists(String tagId, String departmentName, DbApi dbApi){
        String selectSql = "SELECT * FROM TesWLRPositionering WHERE TagId = ? AND departmentName = ?;";
        try (PreparedStatement preparedStatement = dbApi.testConAndPrepareStatement(selectSql)){
            preparedStatement.setString(1,tagId);
            preparedStatement.setString(2,departmentName);
            try (ResultSet resultSet = preparedStatement.executeQuery()){
                return (resultSet.next());
            }
        }catch (SQLException e){
            logger.error(e);
            return false;
        }
    }

    /**
     * Only tagName and guid change. TagId and departmentName form the match key and stay as they
     * are.
     */
    private void updateTesAlarmZone(String tagId,String name, String departmentName, String guid, DbApi dbApi) {
        String updateSql = "UPDATE TesWLRPositionering SET tagName = ?,guid = ? WHERE TagId = ? AND departmentName = ?;";
        try (PreparedStatement stmt = dbApi.con.prepareStatement(updateSql)) {
            stmt.setString(1, name);
            stmt.setString(2, guid);
            stmt.setString(3, tagId);
            stmt.setString(4, departmentName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * The existence check and the write are separate statements. Existence is judged by TagId
     * together with departmentName, so one tag ID may have rows in several departments.
     */
    private void saveOrUpdateIfAlarmZoneExist(String tagId, TesAlarmZoneDTO tesAlarmZoneDTO, DbApi dbApi) {
        if(alarmZoneEntryExists(tagId,tesAlarmZoneDTO.departmentName,dbApi)){
            updateTesAlarmZone(tagId, tesAlarmZoneDTO.name, tesAlarmZoneDTO.departmentName, tesAlarmZoneDTO.guid,dbApi);
        }
        else{
            saveTesAlarmZone(tagId,tesAlarmZoneDTO,dbApi);
        }
    }

    /**
     * Nothing is deleted here, unlike saveTesAlarmZoneList. In the single-zone case the tag ID is
     * the pos argument, not the DTO's zoneNumber. In the span case pos is ignored, and every
     * number in the range is upserted.
     */
    public void saveOrUpdateTesAlarmZone(String pos, TesAlarmZoneDTO tesAlarmZoneDTO, DbApi dbApi) {
        if (tesAlarmZoneDTO.zoneNumberSpanEnd != null){
            OptionalInt zoneNumber = parseToInt(tesAlarmZoneDTO.zoneNumber);
            OptionalInt zoneNumberSpanEnd = parseToInt(tesAlarmZoneDTO.zoneNumberSpanEnd);
            if ((zoneNumberSpanEnd.isPresent() && zoneNumber.isPresent()) &&
                  (zoneNumberSpanEnd.getAsInt() > zoneNumber.getAsInt())) {
                List<Integer> spanList = getAlarmZoneSpanList(zoneNumber.getAsInt(), zoneNumberSpanEnd.getAsInt());
                spanList.forEach(spanPosition-> saveOrUpdateIfAlarmZoneExist(String.valueOf(spanPosition),tesAlarmZoneDTO,dbApi));
            }
            else{
                saveOrUpdateIfAlarmZoneExist(pos,tesAlarmZoneDTO,dbApi);
            }
        }
        else {
            saveOrUpdateIfAlarmZoneExist(pos,tesAlarmZoneDTO,dbApi);
        }
    }

    /**
     * The stream picks an alarm-code entry whose alarmCode equals the argument, then a wandering
     * zone of that entry that covers pos. findAny gives no fixed choice among several matches. The
     * result is empty when the code list or zone list is null, or when nothing matches.
     */
    public static Optional<TesAlarmZoneDTO> getTesAlarmZoneFromPersonInfo(PersonInfo personInfo, String alarmCode, int pos) {
        List<AlarmCodeDTO> alarmCodeDTOList = personInfo.getAlarmCodeDTOs();
        if (alarmCodeDTOList != null) {
            Optional<AlarmCodeDTO> alarmCodeDTO = alarmCodeDTOList.stream()
                    .filter(alarmInfos -> alarmInfos.alarmCode.equals(alarmCode))
                    .findAny();
            if (alarmCodeDTO.isPresent()) {
                Optional<List<TesAlarmZoneDTO>> tesAlarmZoneList = Optional.ofNullable(alarmCodeDTO.get().wanderingAlarmZones);
                if (tesAlarmZoneList.isPresent()) {
                    Optional<TesAlarmZoneDTO> tesAlarmZone = tesAlarmZoneList.get().stream()
                            .filter(alarmZone -> isAlarmZoneFound(alarmZone, pos))
                            .findAny();
                    if (tesAlarmZone.isPresent()) {
                        return tesAlarmZone;
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Null, empty and non-numeric text all give an empty result, and only non-numeric text is
     * logged. Text with spaces, such as " 5", counts as non-numeric.
     */
    private static OptionalInt parseToInt(String value) {
        try {
            if (value == null || value.isEmpty()) {
                return OptionalInt.empty();
            }

            return OptionalInt.of(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            logger.error(e);
            return OptionalInt.empty();
        }
    }

    /**
     * Example: zone "10" with span end "12" matches positions 10, 11 and 12. With span end "10",
     * null or "x", it matches only 10. An unparseable zoneNumber matches nothing.
     */
    private static boolean isAlarmZoneFound(TesAlarmZoneDTO tesAlarmZoneDTO, int position) {
        boolean isfound = false;
        OptionalInt zoneNumber = parseToInt(tesAlarmZoneDTO.zoneNumber);
        OptionalInt spanEnd = parseToInt(tesAlarmZoneDTO.zoneNumberSpanEnd);

        if ((tesAlarmZoneDTO.zoneNumberSpanEnd != null) &&
                (zoneNumber.isPresent() && spanEnd.isPresent()) &&
                (spanEnd.getAsInt() > zoneNumber.getAsInt())) {
            isfound = (position >= zoneNumber.getAsInt() &&
                    position <= spanEnd.getAsInt());
        } else if (zoneNumber.isPresent()) {
            isfound = (zoneNumber.getAsInt() == position);
        }
        return isfound;
    }
}
