/*
 * Hands out the pooled SttLogger named by an alarm code and keeps the last one fetched in
 * testLogger.
 */
package se.dravavia.dm80.common.logger;

import java.io.IOException;

public class CustomLogger{


	SttLogger testLogger;
	int backupFiles=20;
	long maxFileSize=1024*1024; //1MB
	public CustomLogger(){;}
	public CustomLogger(int maxFiles, long maxFileSize){
		backupFiles=maxFiles;
		this.maxFileSize=maxFileSize;
	}
	
	
	/**
	 * The same alarm code returns the same pooled instance.
	 */
	public SttLogger createLogger(String pathAndFilename,String alarmcode) throws IOException{
		testLogger=SttLogger.getLogger(alarmcode);
		return testLogger;
	} 
	
	/**
	 * Does nothing; pooled loggers stay registered.
	 */
	public void shutDownLogger(){
	}
	
	
}
