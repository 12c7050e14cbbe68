/*
 * Pairs a DatagramPacket with an int direction and a socket-or-channel number, and forwards data,
 * length, address and port queries to that datagram.
 */
package se.dravavia.dm80.ipacs;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class IpacsDataPacket{
    
    private int dir;
    private DatagramPacket packet;
    private int socketNoOrChannel;


    public IpacsDataPacket(){
    }

    /**
     * Copies references only, so the new object shares the same DatagramPacket and data array with
     * the source.
     */
    public IpacsDataPacket(IpacsDataPacket packet){
	this.dir=packet.getDir(); 
	this.packet=packet.getDatagramPacket();
	this.socketNoOrChannel=packet.getSocketNoOrChannel();
    }

    public IpacsDataPacket(int dir, DatagramPacket packet, int socketNoOrChannel){
	this.dir=dir; 
	this.packet=packet;
	this.socketNoOrChannel=socketNoOrChannel; 
    }

    public int getDir(){ return dir;}
    /**
     * Returns the whole backing array, which can be longer than getLength().
     */
    public byte[] getData(){ return packet.getData(); }
    public int getLength(){ return packet.getLength(); }
    /**
     * Packet length minus 15. For example, a 55-byte datagram gives 40, and a datagram shorter
     * than 15 bytes gives a negative value.
     */
    public int getDataLength(){ return packet.getLength()-15; }
    public InetAddress getAddress(){ return packet.getAddress(); }
    public int getPort(){ return packet.getPort(); }
    public int getSocketNoOrChannel(){ return socketNoOrChannel;}
    public DatagramPacket getDatagramPacket(){return packet;}
}
