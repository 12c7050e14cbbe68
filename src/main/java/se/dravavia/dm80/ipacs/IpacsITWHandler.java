/*
 * Maintains two text lists of device serial numbers, itw-main.txt and itw-aux.txt under
 * params.audFilesParentDir, plus a counter of active AUD sessions. handleList rewrites a list by
 * copying every line except those for the given serial number into a .tmp file. In add mode it
 * then appends the serial with its info, and finally it replaces the .txt file with the .tmp file.
 * The private helpers return RES_ codes and share the reader and writer fields. Both public
 * methods are synchronized, so list rewrites and counter changes on one instance never interleave.
 */
package se.dravavia.dm80.ipacs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsITWHandler{

    private SttLogger logger;
    private IpacsServerParameters params;
    private BufferedReader itwInputBufferedStream;
    private BufferedWriter itwOutputBufferedStream;
    // Packet serial number when request was received
    private int pos;
    /**
     * Number of AUD sessions currently counted, kept between 0 and params.maxAudHandlers by
     * handleAudCounter.
     */
    private int audCounter=0;

    /**
     * Result codes used by the private helpers. openInputFile returns the same values written as
     * the literals 0, 1 and 2.
     */
    private final int RES_OK=0;
    private final int RES_ERROR=1;
    private final int RES_FILE_MISSING=2;
    
    
    public IpacsITWHandler(SttLogger logger, IpacsServerParameters params){
	this.logger=logger;
	this.params=params;
    }
    
    /*
     * Handles ITW file
     * Input parameters:
     *	pos:		Serial number of message that comes from device
     *  mode:		1 = add to list, otherwise remove from list
     *  list:   	1 = main file, otherwise aux file
     *	serialNo:	Serial number of device, that wants to be added/removed to/from ITW file
     * 	info:		Information stored on the list together with the serial number
     * 
     */
    public synchronized int handleList(int pos, int mode, int list, String serialNo, String info) {
		boolean done, itemFound, listIsFull;
		String itwFile;
		File itwOutputFile, itwInputFile;
		String str;
		int itwCounter, result, retVal;
	
		done=itemFound=listIsFull=false;
		itwCounter=0;
		// The value 4 is returned for any failure, and it is replaced only when every file step
		// succeeds. The other results are 0 for added, re-added or removed, 2 for list full, and 3
		// for a serial not found on removal.
		retVal=4;
		
		this.pos=pos;
		if(list==1){
		    if(mode==1){
		    	log(1, "Attempting to add device to main FW list: " + serialNo + "," + info);
		    }
		    else{
		    	log(1, "Attempting to remove device from main FW list: " + serialNo + "," + info);
		    }
		}
		else{
		    if(mode==1){
		    	log(1, "Attempting to add device to aux FW list: " + serialNo + "," + info);
		    }
		    else{
		    	log(1, "Attempting to remove device from aux FW list: " + serialNo + "," + info);
		    }
		}

		// Open input and output files
		if(list==1){
		    itwFile="itw-main";
		}
		else{
		    itwFile="itw-aux";
		}
		
		// Lines are written to a .tmp file first, so the .txt file is replaced only after the
		// whole new list has been written and closed.
		itwOutputFile=new File(params.audFilesParentDir, itwFile + ".tmp");
		itwInputFile=new File(params.audFilesParentDir, itwFile + ".txt");
		
		// The output file is created, truncating any old .tmp, before the input is opened. If
		// creation fails, no later step runs.
		result=createOutputFile(itwOutputFile);
		if(result!=RES_OK){
		    log(0, "Failed to create ITW output file: " + itwOutputFile.getPath() + ". Bailing out.");
		}
		if(result==RES_OK){
		    result=openInputFile(itwInputFile);
		    if(result==RES_ERROR){
			log(0, "Failed to open ITW input file: " + itwInputFile.getPath() + ". Bailing out.");
		    }
		    else if(result==RES_FILE_MISSING){
			log(0, "ITW input file: " + itwInputFile.getPath() + " does not exist. Creating file.");
		    }
		}

		if(result==RES_OK){
		    done=false;
		    while(!done && result==RES_OK){
			// readInputFile returns null on an I/O error and an empty string at end of file, so an
			// empty line in the file ends reading just as end of file does.
			str=readInputFile(itwInputFile, itwInputBufferedStream);
			if(str==null){
			    log(0, "Error - reading input file failed. Bailing out.");
			    result=RES_ERROR;
			}
			else if(str.length()>0){
			    log(5, "Read line: " + str + " from ITW file.");
			    // Splits at the first comma only, so info may itself contain commas. A line
			    // without a comma aborts the whole update.
			    String[] parts=str.split(",", 2);
			    if(parts.length!=2){
				log(0, "Error - invalid ITW file contents: " + str + ". Bailing out.");
				result=RES_ERROR;
			    }
			    else if(parts[0].compareTo(serialNo)==0){
			    	itemFound=true;
				    log(1, "Device with serial number: " + serialNo + ", info: " + parts[1] + " found at pos: " + itwCounter + " in ITW list.");
			    }	
			    else{
				itwCounter++;
				// Write it back to the output file
				result=writeOutputFile(itwOutputFile, itwOutputBufferedStream, str);
				if(result!=RES_OK){
				    log(0, "Error - writing output file failed. Bailing out.");
				}
			    }
			}
			else{
			    // End of file
			    log(5, "End of file. Bailing out.");
			    done=true;
			}
		    }
		}
		if(result==RES_OK){
		    result=closeInputFile(itwInputFile, itwInputBufferedStream);
		    if(result!=RES_OK){
			log(0, "Error - closing input file failed. Bailing out.");
		    }
		}
		// itwCounter now holds the number of kept lines, so in add mode the new entry fits only
		// while that number is below params.itwCount. For example, with itwCount 5 and five other
		// devices listed, the add is refused and listIsFull is set.
		if(result==RES_OK || result==RES_FILE_MISSING){
		    // If the input file did not exist, there is no error, just initialize the counter to zero (already done) and continue
		    result=RES_OK;
		    if(mode==1){
			// Append the item to the output file
			if(itwCounter<params.itwCount){
			    result=writeOutputFile(itwOutputFile, itwOutputBufferedStream, serialNo + "," + info);
			    if(result!=RES_OK){
			    	log(0, "Error - writing output file failed. Bailing out.");
			    }
			    else{
					itwCounter++;
			    }
			}
			else{
			    log(0, "ITW list is full. Max number of concurrent updates: " + params.itwCount + ". Bailing out.");
			    // result stays OK here, so the rewritten file without this serial is still closed
			    // and renamed, and retVal becomes 2.
			    listIsFull=true;
			}
		    }
		}
		if(result==RES_OK){
		    result=closeOutputFile(itwOutputFile, itwOutputBufferedStream);
		    if(result!=RES_OK){
			log(0, "Error - closing output file failed. Bailing out.");
		    }
		}
		if(result==RES_OK){
		    // renameFile deletes the old .txt before renaming, so a failure between those two
		    // steps leaves only the .tmp file.
		    result=renameFile(itwOutputFile, itwInputFile);
		    if(result!=RES_OK){
			log(0, "Error - renaming output file from: " + itwOutputFile.getPath() + " to " + itwInputFile.getPath() + " failed. Bailing out.");
		    }
		}

		// In case of failure, try to close both the input and output file
		closeInputFile(itwInputFile, itwInputBufferedStream);
		closeOutputFile(itwOutputFile, itwOutputBufferedStream);	
		if(result==RES_OK){
		    // Determine the return value and log the outcome
		    retVal=0;
		    // In remove mode, meaning any mode other than 1, an absent serial gives 3, while the
		    // rewritten file still replaces the original.
		    if(mode==1){
			if(listIsFull){
			    retVal=2;
			}
			else if(itemFound){
			    if(list==1){
			    	log(0, "Successfully re-added device: " + serialNo + " to main FW list. Number of items currently on the list: " + itwCounter);
			    }
			    else{
			    	log(0, "Successfully re-added device: " + serialNo + " to aux FW list. Number of items currently on the list: " + itwCounter);
			    }
			}
			else{
			    if(list==1){
				log(0, "Successfully added device: " + serialNo + " to main FW list. Number of items currently on the list: " + itwCounter);
			    }
			    else{
				log(0, "Successfully added device: " + serialNo + " to aux FW list. Number of items currently on the list: " + itwCounter);
			    }
			}
		    }
		    else{
			if(itemFound==false){
			    if(list==1){
					log(1, "Device with serial no: " + serialNo + " was not found on existing main FW list.");
			    }
			    else{
		 		log(1, "Device with serial no: " + serialNo + " was not found on existing aux FW list.");
			    }
			    retVal=3;
			}
			else{
	 		   if(list==1){
			    	log(0, "Successfully removed device: " + serialNo + " from main FW list. Number of items currently on the list: " + itwCounter);
	 		   }
			   else{
				log(0, "Successfully removed device: " + serialNo + " from aux FW list. Number of items currently on the list: " + itwCounter);
			   }
			}
	 	    }	
		}
	
		return retVal;
	}

	/**
	 * In mode 1 this reserves a session slot and returns 2 when params.maxAudHandlers slots are
	 * already in use, for example with max 3 and counter 3. Any other mode releases one slot,
	 * never going below zero, and returns 0.
	 */
	public synchronized int handleAudCounter(int pos, int mode) {
		int result=0;
	
		this.pos=pos;

		// Increase/decrease AUD counter
		// Bail out if the counter has already reached its max value
		if(mode==1){
	    	// Increase
		    if(audCounter<params.maxAudHandlers){
		    	audCounter++;
		    	log(1, "Successfully increased AUD counter. Number of currently active AUD sessions: " + audCounter);
		    }
		    else{
		    	log(0, "Number of concurrent AUD sessions has reached its maximum: " + params.maxAudHandlers + ". Bailing out.");
		    	result=2;
		    }
		}
		else{
	    	// Decrease		
	    	if(audCounter>0){
		    	audCounter--;
		    }
	    	log(1, "Successfully decreased AUD counter. Number of currently active AUD sessions: " + audCounter);
		}	
	    
		return result;
	}

    private int openInputFile(File file) {
		int result=1;
		try{
	    	// Existence is checked first, so a missing file is reported as 2 rather than as the
	    	// exception FileReader would throw.
	    	if(file.exists()){
				itwInputBufferedStream = new BufferedReader(new FileReader(file));
				result=0;
				log(1, "Successfully opened input file: " + file.getPath());
	    	}
	    	else{
	    		result=2;
	    		log(1, "Input file: " + file.getPath() + " does not exist.");
	    	}
			
		}
		catch(Exception e){
			log(0, "Error opening input file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

    private int createOutputFile(File file){
		int result=1;
		try{
			// Passing append false truncates any .tmp file left by an earlier run.
			itwOutputBufferedStream = new BufferedWriter(new FileWriter(file, false));
	    	result=0;
	    	log(1, "Successfully created output file: " + file.getPath());
		}
		catch(Exception e){
			log(0, "Error creating output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
    }

    private String readInputFile(File file, BufferedReader inStream){
		String str=null;
		try{
	    	// readLine returns null at end of stream. That is mapped to an empty string, so a null
	    	// result from this method means only an I/O error.
	    	str=inStream.readLine();
	    	if(str==null){
				str="";
	    	}
		}
		catch(IOException e){
			log(0, "Error reading input file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return str;
	}

    private int writeOutputFile(File file, BufferedWriter outStream, String outStr){
		int result=1;
		try{
	    	// Each line ends with CRLF and is flushed immediately.
	    	outStream.write(outStr + "\r\n");
	    	outStream.flush();
	    	result=0;
		}
		catch(IOException e){
			log(0, "Error writing output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

    private int closeInputFile(File file, BufferedReader inStream){
		int result=1;
		try{
	    	// A null stream counts as success, which lets the cleanup calls run when the file was
	    	// never opened.
	    	if(inStream!=null){
				inStream.close();
				log(2, "Successfully closed the input file: " + file.getPath());
	    	}
	    	result=0;
		}
		catch(Exception e){
			log(0, "Error closing input file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int closeOutputFile(File file, BufferedWriter outStream){
		int result=1;
		try{
	    	if(outStream!=null){
	    		outStream.close();
				log(2, "Successfully closed the output file: " + file.getPath());
	    	}
	    	result=0;
		}
		catch(Exception e){
			log(0, "Error closing output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

    private int renameFile(File fromFile, File toFile){
		boolean stat;
		int result=0;
		try{
	    	// The target is deleted first because File.renameTo onto an existing file is
	    	// platform-dependent and does not succeed everywhere.
	    	if(toFile.exists()){
				stat=toFile.delete();
				if(!stat){
					result=1;
					log(0, "Error erasing file: " + toFile.getPath());
		    	}
	    	}
	
	    	if(result==0){
				stat=fromFile.renameTo(toFile);
				if(!stat){
					result=1;
					log(0, "Renaming file: " + fromFile.getPath() + " to: " + toFile.getPath() + " Failed.");
		    	}
	    	}
		}	
		catch(Exception e){
			log(0, "Error renaming file: " + fromFile.getPath() + " to: " + toFile.getPath() + ". Error message: " + e.getMessage());
			result=1;
		}
		return result;
	}

    private void log(int level, String str){
		// level is ignored. Every message is sent at debug level, prefixed with the class name.
		logger.debug("IpacsITWHandler " + str);
	}
}
