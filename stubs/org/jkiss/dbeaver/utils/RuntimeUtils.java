/* Stand-in for the host application's API (not the real host code): operating system and network helpers. */
package org.jkiss.dbeaver.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.List;

public final class RuntimeUtils {

    private RuntimeUtils() {
    }

    /** Sleeps; an interrupt ends the pause early and stays flagged on the thread. */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static InetAddress getLocalHostOrLoopback() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * The hardware address of the local host's interface, else of the first running non-loopback
     * interface (by index); an IOException when no interface has one.
     */
    public static byte[] getLocalMacAddress() throws IOException {
        NetworkInterface local = NetworkInterface.getByInetAddress(getLocalHostOrLoopback());
        byte[] address = local == null ? null : local.getHardwareAddress();
        if (address != null && address.length > 0) {
            return address;
        }
        List<NetworkInterface> interfaces = NetworkInterface.networkInterfaces()
            .sorted(Comparator.comparingInt(NetworkInterface::getIndex))
            .toList();
        for (NetworkInterface networkInterface : interfaces) {
            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                address = networkInterface.getHardwareAddress();
                if (address != null && address.length > 0) {
                    return address;
                }
            }
        }
        throw new IOException("No network interface with a hardware address found");
    }
}
