/*
 * Turns a received SCAIP message into SMP ping requests. The constructor reads the stage and
 * production URLs and the client-IP flag from SmpSettings once. sendPing then sends the same ping
 * to each configured URL, production first.
 */
package se.dravavia.dm80.callmanager.scaip;

import se.dravavia.dm80.common.decoders.scaip.ScaipMessage;
import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.settings.SmpSettings;
import se.dravavia.dm80.common.smp.SmpInternet;
import se.dravavia.dm80.common.smp.ping.SmpPing;

public class ScaipHeartbeatToSmpPing {
	private static final int STATUS_OK = 0;
	private final SttLogger logger = SttLogger.getLogger(this.getClass());
	private String urlStage = null, urlProduction = null;
	private boolean sendClientIpInPing = false;

	public ScaipHeartbeatToSmpPing(SttLogger logger) {
		SmpSettings smpSettings = SmpSettings.getInstance();
		this.urlStage = smpSettings.get(SmpSettings.SmpString.URLStage);
		this.urlProduction = smpSettings.get(SmpSettings.SmpString.URLProduction);
		this.sendClientIpInPing = smpSettings.get(SmpSettings.SmpBool.SendClientIPInPing);
	}

	/**
	 * Battery level 0, one minute to the next ping and status 0 are fixed for every ping; only the
	 * controller ID and the sender address come from the message.
	 */
	public void sendPing(ScaipMessage msg) {
		SmpPing smpPing = new SmpPing(logger);
		int batteryLevel = 0;
		int minutesToNext = 1;
		String clientIpAddress = "";
		int clientPort = 0;
		int positionOfColon = (msg.receivedFromIpPort).indexOf(":");
		int strLength = msg.receivedFromIpPort.length();
		if (positionOfColon != -1) {

			clientIpAddress = msg.receivedFromIpPort.substring(0, positionOfColon);
			try {
				clientPort = Integer.parseInt(msg.receivedFromIpPort.substring(positionOfColon + 1, strLength));
			} catch (NumberFormatException nfe) {
				clientPort = -1;
			}
		}

		SmpInternet.installCertificateHandler(logger);

		// A null or empty URL skips that target, so either environment can be left unset in
		// settings.
		if (this.urlProduction != null && this.urlProduction.equals("") == false) {
			smpPing.Send(this.urlProduction, msg.controllerID, batteryLevel, minutesToNext, this.sendClientIpInPing, clientIpAddress, clientPort, STATUS_OK);
		}
		if (this.urlStage != null && this.urlStage.equals("") == false) {
			smpPing.Send(this.urlStage, msg.controllerID, batteryLevel, minutesToNext, this.sendClientIpInPing, clientIpAddress, clientPort, STATUS_OK);
		}

	}
}
