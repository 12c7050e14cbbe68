/*
 * Writes timestamped lines to two optional files: a general log filtered by debugLevel and an AUD
 * log written without any filtering. Each file is opened for appending only when
 * setLogToFileMode(true) or audLogStart enables it, and is closed by the matching disable call.
 * Until a file is enabled, its messages are formatted and then discarded. Write failures are
 * silently ignored.
 */
package se.dravavia.dm80.ipacs;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IpacsLogger{
    
    /**
     * A message passes when its level is at or below this value, so with the default 0 only level
     * 0 and lower are written.
     */
    private int debugLevel=0;
    private boolean logToFile=false;
    private FileWriter fstream;
    private BufferedWriter out;
    private String logFile;

    private String audLogFile;
    private boolean audLogToFile=false;
    private BufferedWriter audOut;
    private FileWriter audFstream;
  

    public IpacsLogger(String logFile, String audLogFile){
	this.logFile=logFile;
	this.audLogFile=audLogFile;
    }


    public void log(int level, String str){
	Calendar cal;
	SimpleDateFormat sdf;
	String totStr;
  	
	if(level<=debugLevel){
	    cal=Calendar.getInstance(); 
	    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    totStr=sdf.format(cal.getTime());
	    // General lines take the form yyyy-MM-dd HH:mm:ss followed by ": " and the text.
	    totStr+=": ";
	    totStr+=str;
	    if(logToFile){
		try{
		    out.write(totStr + "\r\n");
		    out.flush();
		}
		catch(Exception e){}
	    }
	}
    }

    public void audLog(String str){
	Calendar cal;
	SimpleDateFormat sdf;
	String totStr;

	cal=Calendar.getInstance(); 
	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	totStr=sdf.format(cal.getTime());
	// AUD lines put a comma after the timestamp instead of a colon.
	totStr+=",";
	totStr+=str;

	if(audLogToFile){
	    try{
		audOut.write(totStr + "\r\n");
		audOut.flush();
	    }
	    catch(Exception e){}
	}
    }
  
    public void setDebugLevel(int level){
	debugLevel=level;
    }

    public void setLogToFileMode(boolean logstat){
	if(logstat!=logToFile){ 
	    if(logstat){
		try{
		    fstream = new FileWriter(logFile, true);
		    out = new BufferedWriter(fstream);
		    // The flag is set before logging, so the start message itself goes to the new file.
		    logToFile=true;
		    log(0, "Started logging to file...");
		}
		catch(Exception e){
		    log(0, "Error creating log file: " + e.getMessage());
		} 
	    }
	    else{
		// This is logged before the flag is cleared, so the stop message still reaches the file.
		log(0, "Stopping logging to file...");
		logToFile=false;
		try{
		    out.close();
		}
		catch(Exception e){
		    log(0, "Error closing log file: " + e.getMessage());
		}
	    }
	}
    }

    /**
     * Does nothing if AUD logging is already on, so repeated calls never reopen the file. Its
     * status messages go to the general log, not the AUD file.
     */
    public void audLogStart(){
	if(!audLogToFile){
	    try{
		audFstream = new FileWriter(audLogFile, true);
		audOut = new BufferedWriter(audFstream);
		audLogToFile=true;
		log(0, "Started AUD logging...");
	    }
	    catch(Exception e){
		log(0, "Error creating AUD log file: " + audLogFile +". Error info:" + e.getMessage());
	    } 
	}
    }

    public void audLogStop(){
	if(audLogToFile){ 
	    log(0, "Stopping AUD logging...");
	    audLogToFile=false;
	    try{
		audOut.close();
	    }
	    catch(Exception e){
		log(0, "Error closing AUD log file: " + e.getMessage());
	    }
	}
    }
}
