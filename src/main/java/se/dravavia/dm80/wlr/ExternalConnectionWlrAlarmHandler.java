/*
 * Reports one alarm to a REST service as a Runnable task. run calls handleAlarm, which opens a
 * DbApi connection only to obtain the TESRest client. It then builds an ExternalConnectionDTO from
 * the alarm fields and a formatted timestamp, and enqueues the call asynchronously. The connection
 * is shut down in finally, before any response arrives, so the callback can only log the outcome.
 * Any exception from the setup path is caught and logged in run.
 */
package se.dravavia.dm80.wlr;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.dravavia.dm80.common.SttException;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.rest.tes.REST;
import se.dravavia.dm80.rest.tes.TESRest;
import se.dravavia.dm80.rest.tes.models.ExternalConnectionDTO;

public class ExternalConnectionWlrAlarmHandler implements Runnable {
    private SttLogger logger;
    private final int position;
    private String alarmCode;
    private final short alarmType;
    private final int protocol;

    public ExternalConnectionWlrAlarmHandler(String alarmCode, short alarmType, int protocol, int position, SttLogger logger) {
        this.logger = logger;
        this.position = position;
        this.alarmCode = alarmCode;
        this.alarmType = alarmType;
        this.protocol = protocol;
    }

    /**
     * Returns true whenever no exception escapes, including when REST.getInstance gives null and
     * nothing is sent; the value says nothing about the HTTP result.
     */
    private boolean handleAlarm() throws SQLException, IOException, SttException {
        DbApi dbApi = null;

        try {
            dbApi = new DbApi();

            TESRest instance = REST.getInstance(dbApi.con);
            if (instance != null) {
                Date date = Calendar.getInstance().getTime();
                // HH is the 24-hour hour field and the month name follows the default locale.
                String time = (new SimpleDateFormat("MMM dd,yyyy HH:mm:ss")).format(date);
                ExternalConnectionDTO wlr = new ExternalConnectionDTO(alarmCode, alarmType, protocol, position, time);
                Call<Void> call = instance.wlrLoging(wlr);
                // enqueue returns at once and the callbacks run later, after handleAlarm has
                // already returned.
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // A non-success status is logged the same way as a transport failure in
                        // onFailure.
                        if(response.isSuccessful()) {
                            logger.info("wlr was sent");
                        } else {
                            logger.error("wlr failed to send");
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        logger.error("wlr failed to send");
                    }
                });
            }
        } catch (SQLException se1) {
            throw se1;
        } finally {
            if (dbApi != null) {
                dbApi.shutdown();
            }
            dbApi = null;
        }

        return true;
    }

    public void run() {
        try {
            handleAlarm();
        } catch (Exception e) {
            logger.error("ExternalConnection handle alarm failed: " + e.getMessage(), e);
        }
    }

}
