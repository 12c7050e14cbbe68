package se.dravavia.dm80.ipacs;

import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Fixed-size ring buffer. head is the last slot read and tail the last slot written. One slot
 * always stays empty, so maxSize 10 holds at most 9 packets.
 */
public class IpacsMessageBuffer{

    private int maxQueueSize;
    SttLogger logger;
    private int timebase;
    private IpacsDataPacket[] array;
    private int head=0, tail=0;
    private String name;


    public IpacsMessageBuffer(SttLogger logger, String name, int maxSize, int timebase){
    	this.logger=logger;
    	this.name=name;
    	maxQueueSize=maxSize;
    	this.timebase=timebase;
    	array=new IpacsDataPacket[maxSize];
    }

    // This function is synchronized - notifyAll() is used to notify waiting threads,
    // whenever a new datagram is available in the queue
    public synchronized boolean putData(IpacsDataPacket packet){
    	boolean stat=false;
    	int tmp=(tail+1)%maxQueueSize;
    	// tmp equal to head means the ring is full; the packet is dropped and false is returned.
    	if(tmp!=head){
	    	array[tmp]=packet;
	    	tail=tmp;
	    	stat=true;
        }
        else{
	    	// The buffer is full...
	    	logger.debug("IpacsMessageBuffer[" + name + "]: Buffer is full!");
    	}
    	notifyAll();
    	return stat;
    }
    
    // Returns null if no data is available, otherwise returns one datagram
    public synchronized IpacsDataPacket getData(){
    	IpacsDataPacket packet=null;
    	int ptr;
    	
    	// Waits at most once, for timebase ms. It can still return null after a timeout, an
    	// interrupt or a wakeup that another reader consumed.
    	if(head==tail){
	    	// No new data is available. Wait for it...
	    	try{
	    		// Don't sleep if "timebase" equals 0
	    		if(timebase>0){
	    			wait(timebase);
	    		}
			}
			catch(InterruptedException e){}
        }	
        if(head!=tail){
	    	// Has new data. Take the next packet from the buffer.
	    	ptr=(head+1)%maxQueueSize;
	    	packet=array[ptr];
            // The slot is cleared so the ring holds no reference to a packet already handed out.
            array[ptr]=null;
            head=ptr;
        }
    	
    	return packet;
    }
}
