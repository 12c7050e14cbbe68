package se.dravavia.dm80.ipacs;

/**
 * Single-slot handoff. A putData before the previous packet was read overwrites it.
 */
public class IpacsPacketInterface{

    private IpacsDataPacket packet=null;
    private int timebase;


    public IpacsPacketInterface(int timebase){
	this.timebase=timebase;
    }

    public int getTimebase(){ return timebase;}
    
    // This function is synchronized - notifyAll() is used to notify waiting threads,
    // whenever a new datagram is available
    public synchronized void putData(IpacsDataPacket packet){
	this.packet=packet;
	notifyAll();
    }
    
    // Returns null if no data is available, otherwise returns one datagram
    // Wait for the packet if it is not immediately available
    public synchronized IpacsDataPacket getData(){
	IpacsDataPacket retPacket;

	if(packet==null){
	    // Wait...
	    try{
		// A timebase of 0 waits until putData notifies.
		wait(timebase);
	    }
	    catch(InterruptedException e){
		Thread.currentThread().interrupt();
	    }
	}
	retPacket=packet;
	// The slot is cleared so each packet is returned only once.
	packet=null;
	return retPacket;
    }
}
