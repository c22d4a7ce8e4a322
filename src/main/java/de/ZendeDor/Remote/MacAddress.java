/*
 * Looks up the hardware address for an IP in the kernel's neighbor table: from Android Q on by
 * running "ip neighbor", before that by reading /proc/net/arp. Returns the matched address, a
 * fixed fallback when the command fails or the ARP entry is malformed, or null when ip is null, no
 * line matches or an exception is thrown.
 */
package de.ZendeDor.Remote;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MacAddress {

    private static final String IP_CMD = "ip neighbor";
    private static final String NEIGHBOR_FAILED = "FAILED";
    private static final String NEIGHBOR_INCOMPLETE = "INCOMPLETE";

    public static String getMacFromArpCache(String ip) {
        if (ip == null)
            return null;
        BufferedReader br = null;
        Process sh = null;
        try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				sh = Runtime.getRuntime().exec(IP_CMD);
				sh.waitFor();
				int ret = sh.exitValue();
				if (ret != 0) {
					// generate an anonymous MAC because was unable to get an answer from the "ip neighbor" CMD
					return "00:00:00:00:00:02";
				}

				br = new BufferedReader(new InputStreamReader(sh.getInputStream(), "UTF-8"));
				String line;
				while ((line = br.readLine()) != null) {
					String[] info = line.split("\\s+");
					if (info != null && info.length > 4) {
						String ipAddress = info[0];
						if (ip.equals(ipAddress)) {
							return info[4];
						}
					}
				}
			} else {
				br = new BufferedReader(new FileReader("/proc/net/arp"));
				String line;
				while ((line = br.readLine()) != null) {
					// Columns are IP address, HW type, Flags and HW address, so index 3 holds the
					// address; the header line never equals an IP.
					String[] splitted = line.split(" +");
					if (splitted != null && splitted.length >= 4) {
						String ipAddress = splitted[0];
						if (ip.equals(ipAddress)) {
							String mac = splitted[3];
							if (mac.matches("..:..:..:..:..:..")) {
								return mac;
							} else {
								// generate an anonymous MAC because the ARP entry holds no valid MAC
								return "00:00:00:00:00:02";
							}
						}
					}
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // also closes the command's streams, on every path out
            if (sh != null) sh.destroy();
        }
        return null;
    }

}
