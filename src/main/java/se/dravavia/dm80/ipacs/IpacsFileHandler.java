/*
 * Locates and decodes SFD files on disk. fileIterator picks the single file with a given extension
 * in a directory. readSfd checks a 16-byte header, then XOR-decrypts the following data in 16-byte
 * blocks into the caller's buffer, using the private fread helper for every read. Failures are
 * logged and reported as a null or false result.
 */
package se.dravavia.dm80.ipacs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;

import se.dravavia.dm80.common.logger.SttLogger;

public class IpacsFileHandler{

    // Class for filtering filenames
    private class Filter implements FilenameFilter{
        String ext;
        public Filter(String ext){
            this.ext = ext;
        }
        /**
         * Only the file name is lower-cased, so ext must be given in lower case to match. An ext
         * of ".SFD" would match nothing.
         */
        public boolean accept(File dir, String name){
            String lowercaseName = name.toLowerCase();
            return lowercaseName.endsWith(ext);
        }
    }

    private SttLogger logger;
    private String debugStr;


    public IpacsFileHandler(SttLogger logger, String debugStr){
	this.logger=logger;
	this.debugStr=debugStr;
    }
    
    // Parses files in directory "path" and looks for file with extension: "ext"
    // Returns a file handle or null
    public File fileIterator(File path, String ext){
        File result = null;
        Filter filter = new Filter(ext);
        // listFiles returns null when path is not a readable directory, and the outer else branch
        // reports that case.
        File[] files = path.listFiles(filter);
        if(files!=null){
            // More than one match is treated as an error and yields null, so the caller never
            // receives an arbitrary pick.
            if(files.length>1){
                log(0, "fileIterator(): Error - directory: " + path.getPath() + " contains more than one " + ext + "-file. Only one file is allowed.");
                log(0, "The files below were found: ");
                for(int i=0; i<files.length; i++){
                    log(0, files[i].getName());
                }
            }
            else if(files.length==1){
                log(1, "fileIterator(): Found file: " + files[0].getName() + " in directory: " + path.getPath());
                result = files[0];
            }
            else{
                log(0, "fileIterator(): Error - directory: " + path.getPath() + " contains no " + ext + " file.");
            }
        }
        else{
            log(0, "fileIterator(): Error - directory: " + path.getPath() + " does not exist or does not contain any files.");
        }
        return result;
    }
    
    // Decrypts SFD file and stores the decrypted data in byte buffer
    public boolean readSfd(String fileName, byte[] buff, int maxBuff) {
        // The header is 16 bytes. Bytes 0-1 must decode through btoiBuff to type 1, and bytes 2-3
        // must decode to version 1.
        int SFD_HEADER_SIZE=16;
	int SFD_HEADER_TYPE=1;
	int SFD_HEADER_VER=1;

        boolean err=false;
        byte headerBuff[]=new byte[SFD_HEADER_SIZE];
        byte dBuff[]=new byte[16];
        
        log(1, "Reading SFD file: " + fileName);
        try{
            File file=new File(fileName);
            FileInputStream fstream = new FileInputStream(file);
            BufferedInputStream fp = new BufferedInputStream(fstream);
            log(3, "Successfully opened input file: " + file);
            
            // Read the header and do some validation
	    	int stat= fread(headerBuff, SFD_HEADER_SIZE, fp);
	    	// A file shorter than 16 bytes gives a count below 16 and stops before any decoding.
	    	if(stat!=SFD_HEADER_SIZE){
	    	    log(0, "Error reading SFD file header.");
	    	    err=true;
			}
	    	if(!err){
	    	    int sfdType=IpacsProtocolRoutines.btoiBuff(headerBuff, 0, 2);
                log(4, "SFD header type: " + sfdType);
	    	    if(sfdType!=SFD_HEADER_TYPE){
	    		log(0, "Error: unsupported SFD header type: " + sfdType);
                err=true;
	    	    }
	    	}
	    	if(!err){
	    	    int sfdVer=IpacsProtocolRoutines.btoiBuff(headerBuff, 2, 2);
                log(4, "SFD header version: " + sfdVer);
	    	    if(sfdVer!=SFD_HEADER_VER){
	    		log(0, "Error: unsupported SFD header version: " + sfdVer);
	    		err=true;
	    	    }
	    	}
	    	if(!err){	
	    	    // Run the decryption algorithm
                // The initial seed is derived from header bytes 15 and 8
                char seed=(char)(IpacsProtocolRoutines.btoi(headerBuff[15])^IpacsProtocolRoutines.btoi(headerBuff[8]));
                log(4, "SFD initial seed: " + ((int)seed));
            
                int address=0;
                boolean done=false;
                // Reads block after block until address reaches maxBuff. Each byte is XORed with
                // the current seed, and the seed is then replaced by getNewSTTRandom(3, seed) plus
                // the byte index i, kept within 0-255. The file must therefore hold at least
                // maxBuff bytes after the header.
                while(!done && !err){
                    stat=fread(dBuff, 16, fp);
                    if(stat!=16){
                        log(0, "Error when reading binary input file.");
                        err=true;
                    }
                    String str="";
                    for(int i=0; i<16; i++){
                        // Get it unsigned
                        char tmpChar=(char)(((char)dBuff[i])&0xFF);
                        // Xor with SFD seed      
                        tmpChar=(char)(tmpChar^seed);
                        // Calculate next SFD seed
                        seed=IpacsProtocolRoutines.getNewSTTRandom(3, seed);
                        seed=(char)((seed+i)&0xFF);
            	        
            	        // Bytes past maxBuff are not stored and set err. For example, with maxBuff
            	        // 40 the third block starts at address 32 and index 8 reaches 40, so a
            	        // maxBuff that is not a multiple of 16 makes readSfd return false.
            	        if(address+i<maxBuff){
                            buff[address+i]=(byte)tmpChar;        
                            str = str + " " + IpacsProtocolRoutines.byteToHex((byte)tmpChar);
            	        }
            	        else{
                            log(0, "Error, adress exceeds buffer space when reading binary input file.");
        	                err=true;
            	        }
        	    }
        	    log(5, "Decrypted SFD file data at address: " + address + ": " + str);
    	    	    address+=16;
    	    	    // With a maxBuff that is a multiple of 16, such as 32, the loop ends cleanly
    	    	    // after exactly two blocks.
    	    	    if(address>=maxBuff){
    	    		done=true;
        	    }
    		}
    	    }  
    	    if(fp!=null){
    		fp.close();
    		log(3, "Successfully closed the input file.");
    	    }
    	}
    	catch(Exception e){
    	    // Any exception ends up here, including the one FileInputStream throws for a missing
    	    // file, and makes the method return false.
    	    log(0, "Error opening input file: " + e.getMessage());
    	    err=true;
    	}
    	return !err;
    }
    
    // Reads a block of data from an already opened file and stores it in buff
    // Returns number of successfully read bytes or -1 on error
    private int fread(byte[] buff, int readSize, BufferedInputStream fp){
	// Reads one byte at a time until readSize bytes are read or the stream ends, so a count below
	// readSize means end of file. readSize must not exceed buff.length.
	int ctr=0;
		try{
            boolean done=false;
            while(!done){
                int dat=fp.read();
                if(dat>=0){
                    buff[ctr++]=(byte)dat;
                    if(ctr>=readSize){
                    	done=true;
                    }
                }
                else{
                    done=true;
                }
            }
    	}
    	catch(Exception e){
    	    log(0, "Error reading input file: " + e.getMessage());
    	    // An I/O error returns -1 and discards any count already read.
    	    ctr=-1;
    	}
    	return ctr;
    }
    
    private void log(int level, String str){
    	// Only levels 0 and 1 reach the logger. Higher levels, such as the level-5 dumps of
    	// decrypted blocks, are dropped.
    	if(level<=1){
		    logger.debug(debugStr + " IpacsFileHandler: " + str);
    	}
    }
}
