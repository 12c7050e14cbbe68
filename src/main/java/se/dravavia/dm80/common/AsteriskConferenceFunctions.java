/*
 * Static helpers that drive an Asterisk server through its manager connection: MeetMe kick, deaf
 * and hearing commands on one conference, and playing a DTMF string on a channel. Each MeetMe
 * helper sends a command line as a CommandAction, waits up to 10000 ms for the reply and logs it.
 * Failures are logged and never thrown, and nothing is returned, so callers cannot tell whether a
 * command worked. The deaf and hearing helpers address conference users 1 and 2 by number.
 */
package se.dravavia.dm80.common;

import java.io.IOException;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.PlayDtmfStringAction;
import org.asteriskjava.manager.response.ManagerResponse;

import se.dravavia.dm80.common.logger.SttLogger;

public class AsteriskConferenceFunctions {


  public static void kickRemoteUserFromConference(ManagerConnection managerConnection,
                                                  String incomingChannelName,
                                                  SttLogger logger)
    {
      logger.info("Kicking called party from conference");
      // For a conference named conf1 this builds "MeetMe kick conf1 2". The channel name argument
      // fills the place where the command takes the conference, and 2 is the user number removed.
      CommandAction ca = new CommandAction("MeetMe kick " + incomingChannelName + " " + 2);
      try {
        // Blocks up to 10000 ms for the manager's reply. A timeout, an I/O error or a connection
        // state error is logged, and the method returns normally.
        ManagerResponse response = managerConnection.sendAction(ca, 10000);
        logger.info("Kickstatus=" + response.getResponse());
      }
      catch(TimeoutException te)
      {
        logger.error("Timeout exception, command failed because: " + te.getMessage());
      }
      catch(IOException ie)
      {
        logger.error("Timeout exception, command failed because: " + ie.getMessage());
      }
      catch(IllegalStateException is)
      {
        logger.error("Error because: " + is.getMessage());
      }
      catch(IllegalArgumentException iae)
      {
        logger.error("Error because: " + iae.getMessage());
      }
    }


  public static void kickAllUsersFromConference(ManagerConnection managerConnection,
                                                String incomingChannelName,
                                                SttLogger logger
  ) {
    logger.info("Kicking all users from conference");
    // Passing all instead of a user number removes every participant of the conference in one
    // command.
    CommandAction ca = new CommandAction("MeetMe kick " + incomingChannelName + " " + "all");
    try {
      ManagerResponse response = managerConnection.sendAction(ca, 10000);
      // Unlike the single-user kick, this method logs the reply at debug level only.
      logger.debug("Kickstatus=" + response.getResponse());
    } catch (TimeoutException te) {
      logger.error("Timeout exception, command failed because: " + te.getMessage());
    } catch (IOException ie) {
      logger.error("Timeout exception, command failed because: " + ie.getMessage());
    } catch (IllegalStateException is) {
      logger.error("Error because: " + is.getMessage());
    } catch (IllegalArgumentException iae) {
      logger.error("Error because: " + iae.getMessage());
    }
  }


  public static void makeDeafForFirstUserInConference(ManagerConnection managerConnection,
                                                      String incomingChannelName,
                                                      SttLogger logger) {
    logger.info("Deafing user 1 in conference of channel " + incomingChannelName);
    // Same command shape as the kicks, with the user number fixed at 1;
    // enableHearingForFirstUserInConference sends the matching hearing command for user 1.
    CommandAction ca = new CommandAction("MeetMe deaf " + incomingChannelName + " " + 1);
    try {
      // The reply is logged at debug level only, so a refused command shows up only when debug
      // logging is on.
      ManagerResponse response = managerConnection.sendAction(ca, 10000);
      logger.debug("DeafStatus=" + response.getResponse());

    } catch (TimeoutException te) {
      logger.error("deaf Timeout exception, command failed because: " + te.getMessage());
    } catch (IOException ie) {
      logger.error("deaf Timeout exception, command failed because: " + ie.getMessage());
    } catch (IllegalStateException is) {
      logger.error("deaf Error because: " + is.getMessage());
    } catch (IllegalArgumentException iae) {
      logger.error("deaf Error because: " + iae.getMessage());
    }
  }


  public static void enableHearingForFirstUserInConference(ManagerConnection managerConnection,
                                                           String incomingChannelName,
                                                           SttLogger logger) {

    logger.info("Enabling hearing for user 1 in conference of channel " + incomingChannelName);
    // Uses the same conference and user number as makeDeafForFirstUserInConference, so the two
    // calls address the same participant.
    CommandAction ca = new CommandAction("MeetMe hearing " + incomingChannelName + " " + 1);

    try {
      ManagerResponse response = managerConnection.sendAction(ca, 10000);
      logger.debug("hearingStatus=" + response.getResponse());

    } catch (TimeoutException te) {
      logger.error("hearing Timeout exception, command failed because: " + te.getMessage());
    } catch (IOException ie) {
      logger.error("hearing Timeout exception, command failed because: " + ie.getMessage());
    } catch (IllegalStateException is) {
      logger.error("hearing Error because: " + is.getMessage());
    } catch (IllegalArgumentException iae) {
      logger.error("hearing Error because: " + iae.getMessage());
    }
  }


  public static void makeDeafForSecondUserInConference(ManagerConnection managerConnection,
                                                       String incomingChannelName,
                                                       SttLogger logger) {
    logger.info("Deafing user 2 in conference of channel " + incomingChannelName);
    // Identical to the user 1 variant except for user number 2, which is also the user removed by
    // kickRemoteUserFromConference.
    CommandAction ca = new CommandAction("MeetMe deaf " + incomingChannelName + " " + 2);

    try {
      ManagerResponse response = managerConnection.sendAction(ca, 10000);
      logger.debug("DeafStatus=" + response.getResponse());

    } catch (TimeoutException te) {
      logger.error("deaf Timeout exception, command failed because: " + te.getMessage());
    } catch (IOException ie) {
      logger.error("deaf Timeout exception, command failed because: " + ie.getMessage());
    } catch (IllegalStateException is) {
      logger.error("deaf Error because: " + is.getMessage());
    } catch (IllegalArgumentException iae) {
      logger.error("deaf Error because: " + iae.getMessage());
    }
  }


  public static void enableHearingForSecondUserInConference(ManagerConnection managerConnection,
                                                            String incomingChannelName,
                                                            SttLogger logger) {
    logger.info("Enabling hearing for user 2 in conference of channel " + incomingChannelName);
    // Addresses user 2, the same participant as makeDeafForSecondUserInConference and
    // kickRemoteUserFromConference.
    CommandAction ca = new CommandAction("MeetMe hearing " + incomingChannelName + " " + 2);

    try {
      ManagerResponse response = managerConnection.sendAction(ca, 10000);
      logger.debug("hearingStatus=" + response.getResponse());

    } catch (TimeoutException te) {
      logger.error("hearing Timeout exception, command failed because: " + te.getMessage());
    } catch (IOException ie) {
      logger.error("hearing Timeout exception, command failed because: " + ie.getMessage());
    } catch (IllegalStateException is) {
      logger.error("hearing Error because: " + is.getMessage());
    } catch (IllegalArgumentException iae) {
      logger.error("hearing Error because: " + iae.getMessage());
    }
  }


  /**
   * Blocks the calling thread until the tones should have finished playing. An interrupt cuts the
   * wait short, is printed and the interrupt flag is restored.
   */
  public static void playDTMFstring(ManagerConnection managerConnection,
                                    SttLogger logger,
                                    String channelString,
                                    String dtmfString,
                                    int toneLengthMs,
                                    int toneSpacingMs) {
    // The action carries the channel, digits, tone length and spacing, so Asterisk times the tones
    // itself. This differs from playDtmfACK in AsteriskAnalogChannel, which sends the digits one
    // by one.
    PlayDtmfStringAction dtmfStringObject = new PlayDtmfStringAction();
    dtmfStringObject.setChannel(channelString);
    dtmfStringObject.setDigitString(dtmfString);
    dtmfStringObject.setToneSpacingMs(toneSpacingMs);
    dtmfStringObject.setToneLengthMs(toneLengthMs);

    logger.debug("playDTMFstring: " + dtmfString);

    try {
      // Do not tell the Asterisk server that we wait for the completion of the
      // dtmfstring action. It will not send a response.
      managerConnection.sendAction(dtmfStringObject, 10000);

      // Wait for the tones to finish playing
      long calculatedWaitingTime = dtmfString.length() * (toneLengthMs + toneSpacingMs);
      // The wait counts one spacing per digit, including after the last one. For example, "123"
      // with 100 ms tones and 50 ms spacing sleeps 3 * 150 = 450 ms, and an empty string does not
      // wait. The sleep is skipped when sendAction throws, because control goes straight to a
      // catch block.
      Thread.sleep(calculatedWaitingTime);

      logger.debug("Played dtmftones, and waited for it to finish");

    }
	catch (IllegalArgumentException e)
	{
        // Argument and state errors from sendAction are logged together with the full action, so
        // the parameters that were sent can be inspected.
        logger.error("managerConnection.sendAction(): " + "parameter object sent=" + dtmfStringObject.toString(), e);
	}
	catch (IllegalStateException e)
	{
        logger.error("managerConnection.sendAction(): " + "parameter object sent=" + dtmfStringObject.toString(), e);
	}
	catch (IOException e)
	{
        logger.error("managerConnection.sendAction(): Illegal state, " + "parameter object sent=" + dtmfStringObject.toString(), e);
	}
	catch (TimeoutException e)
	{
        logger.error("managerConnection.sendAction(): TIMEOUT, " + "parameter object sent=" + dtmfStringObject.toString(), e);
	}
    catch (InterruptedException e) 
    {
      e.printStackTrace();
      // Restoring the flag lets code further up the caller's stack see the interrupt after this
      // method returns.
      Thread.currentThread().interrupt();
    }
  }
  //
  // End of playDTMFstring
  //

} //end of class definition
