/*
 * Builds a Wake-on-LAN magic packet and sends it over UDP to port 9. The packet is six 0xFF bytes
 * followed by the six-byte MAC repeated sixteen times. It is sent both to the given host and to
 * the limited broadcast address 255.255.255.255.
 */
package de.ZendeDor.Remote;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan
{

    public static final int PORT = 9;

    /**
     * 
     * This methods provides the functionality to send the magic wol packet.
     * 
     * @param ipStr - the IP address of the device
     * @param macStr - the MAC address of the device
     * 
     */
    public static void sendMagicPacket(String ipStr, String macStr)
    {
		
		// Only a 17-character MAC such as "00:11:22:33:44:55" is accepted. Any exception is
		// swallowed, so the caller gets no sign of failure.
		if ((ipStr != null) && (macStr != null) && (macStr.length() == 17))
		{
				
	        try {
	            byte[] macBytes = getMacBytes(macStr);
	            // With a six-byte MAC: 6 + 16 * 6 = 102 bytes. The loop below fills offsets 6, 12,
	            // and so on up to 96.
	            byte[] bytes = new byte[6 + 16 * macBytes.length];
	            for (int i = 0; i < 6; i++) {
	                bytes[i] = (byte) 0xff;
	            }
	            for (int i = 6; i < bytes.length; i += macBytes.length) {
	                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
	            }
	
	            InetAddress address = InetAddress.getByName(ipStr.replaceFirst(":\\d+$", "")); // a stored "host:port" names the host
	            InetAddress broadcast = InetAddress.getByAddress(new byte[]{
	                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
	            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, PORT);
	            DatagramPacket broadcastPacket = new DatagramPacket(bytes, bytes.length, broadcast, PORT);
	
	            // try-with-resources closes the socket after both sends, or if a send throws.
	            try (DatagramSocket socket = new DatagramSocket()) {
	                socket.send(packet);
	                socket.send(broadcastPacket);
	            }
	        }
	        catch (Exception e) {}
		}
	}

    private static byte[] getMacBytes(String macStr) 
    {
        byte[] bytes = new byte[6];
        // Groups may be separated by colons or hyphens.
        String[] hex = macStr.split("(\\:|\\-)");
        if (hex.length != 6) 
        {
            
            for (int i = 0; i < 6; i++)
            {
            	bytes[i] = 0;
            }
        }
        try 
        {
            for (int i = 0; i < 6; i++) 
            {
                // Each group is parsed as base 16, so "ff" gives 255, stored as byte -1. An
                // invalid group zeroes the whole address.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        }
        catch (NumberFormatException e) 
        {
            for (int i = 0; i < 6; i++)
            {
            	bytes[i] = 0;
            }
        }
        return bytes;
    }
}
