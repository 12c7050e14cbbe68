/*
 * Every 30 minutes, fetches peripheral health records from the repository kept in the servlet
 * context. Each record goes to a PeripheralHandler that runs on its own thread with a code and a
 * callback. Peripherals that are back to life are handled first with code 0x3D, and their callback
 * removes the disconnected record. The two not-alive lists are then handled with code 0x33, and
 * their callback moves each record from health into disconnected. The job never joins the threads,
 * so callbacks may run after doRun has returned.
 */
package se.dravavia.dm80.rest.jobs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.knowm.sundial.Job;
import org.knowm.sundial.SundialJobScheduler;
import org.knowm.sundial.annotations.SimpleTrigger;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.dravavia.dm80.common.database.PeripheralHealth;
import se.dravavia.dm80.rest.repositories.DiverseRepository;

@SimpleTrigger(repeatInterval = 30, timeUnit = TimeUnit.MINUTES)
public class PollForPeripheralsThatAreNotAlive extends Job {

    private final Logger logger = LoggerFactory.getLogger(PollForPeripheralsThatAreNotAlive.class);

    @Override
    public void doRun() throws JobInterruptException {
        logger.debug("Polling for peripherals that are not alive");

        // The repository is shared through the servlet context attribute "DiverseRepository"; if
        // it is not registered the cast gives null and the first call below throws.
        DiverseRepository diverseRepository = (DiverseRepository) SundialJobScheduler.getServletContext().getAttribute("DiverseRepository");

        // Reconnected peripherals are read and dispatched before the not-alive lists, but because
        // each handler runs on its own thread the database updates themselves can finish in any
        // order.
        handleReConnected(diverseRepository);

        List<PeripheralHealth> peripheralListNotTx75 = diverseRepository.getPeripheralsThatAreNotAliveAndNotTx75();
        deleteList(diverseRepository, peripheralListNotTx75);

        // Both not-alive lists, with and without Tx75, get the same code and the same callback;
        // they are only fetched by separate queries.
        List<PeripheralHealth> onlyTx75 = diverseRepository.getPeripheralsThatAreNotAliveTx75();
        deleteList(diverseRepository, onlyTx75);

    }

    private void handleReConnected(DiverseRepository diverseRepository) {
        List<PeripheralHealth> peripheralHealths = diverseRepository.peripheralsBackToLife();
        for (PeripheralHealth peripheralHealth : peripheralHealths) {
            // One thread is started per record, so a list of N peripherals starts N threads at
            // once.
            PeripheralHandler peripheralHandler = new PeripheralHandler(
                    peripheralHealth, 0x3D, () -> {
                        diverseRepository.deletePeripheralsDisconnected(peripheralHealth);
                        logger.info("backToLifeSent for " + peripheralHealth.alarmCode);
                    }
            );
            new Thread(peripheralHandler).start();
        }
    }

    private void deleteList(DiverseRepository diverseRepository, List<PeripheralHealth> peripheralList) {
        logger.debug("delete PeripheralsThatAreNotAlive count: " + peripheralList.size());
        for (PeripheralHealth peripheralHealth : peripheralList) {
            PeripheralHandler peripheralHandler = new PeripheralHandler(
                    peripheralHealth, 0x33, () -> {
                        // The health row is deleted before the disconnected row is inserted;
                        // latestContact is copied so the disconnected entry keeps the time the
                        // peripheral was last heard from.
                        diverseRepository.deletePeripheralHealth(peripheralHealth);
                        diverseRepository.insertPeripheralsDisconnected(peripheralHealth.protocol, peripheralHealth.alarmCode, peripheralHealth.latestContact);
                        logger.info("NotAlive sent for " + peripheralHealth.alarmCode);
                    }
            );
            new Thread(peripheralHandler).start();
        }
    }
}
