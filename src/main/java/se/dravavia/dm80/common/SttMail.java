/*
 * Sends HTML notification emails, either to the configured service address or with a file attached
 * to addresses the caller gives. The constructor reads the service and sender addresses once from
 * the database. getDate fetches the database's corrected time for each mail and falls back to the
 * local clock. Both send methods return true without sending when either configured address is
 * empty, and return false if sending throws MessagingException. The SMTP settings come from the
 * JVM system properties through the JavaMail Session.
 */
package se.dravavia.dm80.common;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.logger.SttLogger;

public class SttMail {
	private SttLogger logger = null;

    /**
     * These connection settings are used by both the constructor and getDate, and each opens and
     * shuts down its own DbApi.
     */
    private final String dbPwd = "<DB_PASSWORD>";
    private final String dbUrl = "jdbc:mariadb://localhost:3306/stt";
    private final String dbUser = "sttdbuser";
    /**
     * Line breaks are HTML tags because bodies are sent as text/html.
     */
    private final String NEWLINE = "<br>";
    
    

  private final String serviceManEmail;
  private final String systemFromEmail;

  
  /**
   * The final address fields are set inside the try; a SQLException is rethrown after the
   * connection is shut down, so no instance is created.
   */
  public SttMail(SttLogger mylogger) throws SQLException {
    DbApi dbApi = null;
    logger = mylogger;
    
    try {
        dbApi = new DbApi(dbUrl, dbUser, dbPwd);
		serviceManEmail = dbApi.getServiceEmail();
        systemFromEmail = dbApi.getSystemFromEmail();
    }
    catch (SQLException e) {
    	throw e;
    }
    finally {
    	if (dbApi != null) {
    		dbApi.shutdown();
    	}
    	dbApi = null;
    }
  }

  
  private boolean isServiceEmailsValid() {
	  boolean success = true;
	  
	  if(serviceManEmail.equals("")) {
		  success = false;
	  }

	  if(systemFromEmail.equals("")) {
		  success = false;
	  }
	  
	  if ( !success ) {
	      logger.info("Inga service-epostadress detaljer konfigurerade, mail kan ej skickas.");
	  }

	  return success;
  }
  
  
  private Date getDate() {
	  DbApi dbApi = null;
	  // The local time is set first so that a failed or swallowed database call still yields a
	  // usable date.
	  Date now = new Date();
	  
      try {
          dbApi = new DbApi(dbUrl, dbUser, dbPwd);
    	  now = dbApi.getCorrectedCurrentDate();
      }
	  catch (SQLException e) {
	  }
	  finally {
		  if (dbApi != null) {
			  dbApi.shutdown();
		  }
		   dbApi = null;
	   }
  	return now;
  }
    
  
  /**
   * Builds the time, sender and reason lines, then the description on its own line, each ending in
   * an HTML break, with two more breaks at the end.
   */
  private String makeContent(Date dateTime, String subsystem, String shortReason, String longDescription) {
	  SimpleDateFormat sdf;
	  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  String formattedDate = sdf.format(dateTime);
      String content = "<b>Tidpunkt:</b> " + formattedDate + NEWLINE;
      content = content.concat("<b>Avsändare:</b> " + subsystem + NEWLINE);
      content = content.concat("<b>Orsak:</b> " + shortReason + NEWLINE);
      content = content.concat("<b>Detaljerad beskrivning:</b> " + NEWLINE + longDescription + NEWLINE);
      content = content.concat(NEWLINE + NEWLINE);

      return content;
  }
  
  public boolean sendMailToServicePersonel(String subsystem, String shortReason, String longDescription) {
	  boolean success = false;
	  
	  // Returning true when addresses are missing means callers cannot tell a skipped mail from a
	  // sent one.
	  if(!isServiceEmailsValid()) {
		  return true;
	  }
  
	  Date now = getDate();
	  String newContent = makeContent(now, subsystem, shortReason, longDescription);
	  // For example, subsystem "Serial" and reason "Timeout" give the subject "Serial: Timeout".
	  String subject = subsystem + ": " + shortReason;

	  logger.info("Mail:" + "\n" + subject + "\n" + newContent);

      String from=systemFromEmail;
      String to=serviceManEmail;
      boolean debug = false;
      
	  Properties props = System.getProperties();
	  // The null authenticator means no login is supplied; host and port must already be set as
	  // system properties.
	  Session session = Session.getInstance(props, null);

      MimeMessage msg = new MimeMessage(session);
      try {
	      msg.setFrom(new InternetAddress(from));
	      msg.setRecipients(Message.RecipientType.TO,
	                        InternetAddress.parse(to, false));
	      msg.setSubject(subject, "UTF-8");
	      msg.setContent(newContent, "text/html;charset=UTF-8");
	      msg.setSentDate(now);
	      
	      Transport.send(msg);
	      success = true;
	      if(logger != null) {
	    	  logger.debug("\nMail was sent successfully.");
	      }
      }
      catch (MessagingException me) {
    	  if(logger != null) {
    		  logger.error("Error sending mail(subject: " + subject + ", content: " + newContent + ", Reason: ", me);
    	  }
      }
      
      session = null;
      return success;
  }

  
  
  /**
   * The check below still requires both configured addresses, even though the recipients come from
   * destEmailAddresses.
   */
  public boolean sendEmailWithAttachment(String subsystem, String shortReason, String longDescription, String destEmailAddresses, String attachmentFilename) {
	  boolean success = false;
	  
	  if(!isServiceEmailsValid()) {
		  return true;
	  }
  
	  Date now = getDate();
	  String newContent = makeContent(now, subsystem, shortReason, longDescription);
	  String subject = subsystem + ": " + shortReason;

	  logger.info("Mail:" + "\n" + subject + "\n" + newContent);

      String mailer=subsystem;
      String from=systemFromEmail;
      String to=destEmailAddresses;
      boolean debug = false;
      
	  Properties props = System.getProperties();
	  Session session = Session.getInstance(props, null);

      Message msg = new MimeMessage(session);
      try {
	      msg.setFrom(new InternetAddress(from));
	      msg.setRecipients(Message.
	        RecipientType.TO,
	        InternetAddress.parse(to, false));
	      // The X-Mailer header carries the subsystem name.
	      msg.setHeader("X-Mailer", mailer);
	      msg.setSubject(subject);

	      BodyPart messageBodyPart = new MimeBodyPart();

	      messageBodyPart.setContent(newContent, "text/html;charset=UTF-8");
	      
	      // The first part is the HTML body and the second is the file, whose name shown to
	      // recipients is only the last part of attachmentFilename.
	      Multipart multipart = new MimeMultipart();

	      multipart.addBodyPart(messageBodyPart);

	      messageBodyPart = new MimeBodyPart();
	      DataSource source = new FileDataSource(attachmentFilename);
	      messageBodyPart.setDataHandler(new DataHandler(source));
	      messageBodyPart.setFileName(source.getName());
	      multipart.addBodyPart(messageBodyPart);

	      msg.setContent(multipart);

	      msg.setSentDate(now);
	      
	      Transport.send(msg);
	      success = true;
	      if(logger != null) {
	    	  logger.debug("\nMail was sent successfully.");
	      }
      }
      catch (MessagingException me) {
    	  if(logger != null) {
    		  logger.error("Error sending mail (subject: " + subject + ", content: " + newContent + ", Reason: ", me);
    	  }
      }
      
      session = null;
      return success;
  }

  

}
