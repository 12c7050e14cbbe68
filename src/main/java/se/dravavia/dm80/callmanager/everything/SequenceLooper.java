package se.dravavia.dm80.callmanager.everything;

import java.util.List;

import se.dravavia.dm80.common.actions.ActionGeneric;
import se.dravavia.dm80.common.actions.ActionSequenceLooper;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Decides whether a step sequence should run again. The decision rests on the first
 * ActionSequenceLooper in the step list.
 */
public class SequenceLooper {
    SttLogger logger;

    ActionSequenceLooper loopAction = null;
    boolean useContinousLooping = false;
    long loopingMinuteTimeoutPoint = 0;  // if looping in timeout mode, this is the point in system time when we have reached timeout and should stop looping
    long counter = 0;



    List<ActionGeneric> stepList = null;

    public SequenceLooper(SttLogger logger, List<ActionGeneric> stepList) {
        this.logger = logger;
        this.stepList = stepList;

        this.loopAction = findLooperInStepList(stepList);
        if ( loopAction != null ) {
            logger.info ( "SequenceLooper exists. should be looped some way.");
            useContinousLooping = loopAction.getContinousLoopingEnabled();
            if ( useContinousLooping ) {
                logger.info ( "Looping continous until all alarms have been cleared.");
            } else {
                logger.info ( "Looping timeout (minutes): " + loopAction.getLooperTimeoutMinutes());
                // The deadline is fixed once, at construction. For example, 5 minutes gives now +
                // 300000 ms.
                loopingMinuteTimeoutPoint = System.currentTimeMillis () + (loopAction.getLooperTimeoutMinutes() * 60 * 1000);
            }
        }
    }

    /**
     * Only the first looper action counts. Returns null when the list has none.
     */
    private ActionSequenceLooper findLooperInStepList(List<ActionGeneric> stepList) {
        for ( int n = 0; n<stepList.size(); n++ ) {
            ActionGeneric action = stepList.get(n);
            if ( action instanceof ActionSequenceLooper ) {
                return (ActionSequenceLooper) action;
            }
        }
        return null;
    }

    /**
     * Called once per pass. Returns false when there is no looper, when no pocket trigger is
     * logged on for these steps, or after the deadline in timeout mode. Continuous mode repeats
     * until no pocket trigger is logged on.
     */
    public boolean stillLooping() {
        counter++;

        if ( loopAction == null ) {
            logger.info ( "No sequence looping in this step");
            return false;
        }

        // If nobody is logged on to the PT anymore there is no need for looping.
        try (DbApi dbApi = new DbApi()) {
            PocketTrigger pocketTrigger = new PocketTrigger(logger, dbApi);
            if (counter > 0) {
                List<String> gprsClientIdList = pocketTrigger.getLoggedOnPtGprsClientIds(stepList, dbApi);
                if (gprsClientIdList.size() == 0) {
                    // no loggedOn pocketTrigger - return false to stop looping
                    return false;
                }
            }
        } catch (Exception e) {
            // A database error does not stop looping; the mode checks below still decide.
            logger.error ( e.getMessage() );
        }

        logger.info( "Sequence looping enabled in this step");

        // if the flag useContinousLooping is set we always continue to loop
       if ( useContinousLooping ) {
            logger.info ("Sequence looping in continous mode");
            return true;
        }

        // We get here if the loop is supposed to be timeout based and not continous (flag: useContinousLooping)
        logger.info ("Sequence looping in timeout mode");
        if ( System.currentTimeMillis() < loopingMinuteTimeoutPoint ) {
            return true;
        }

        logger.info( "Sequence looping timeout occurred, breaking looping.") ;
        return false;
    }
}
