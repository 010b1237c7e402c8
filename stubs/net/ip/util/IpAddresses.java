/*
 * Stand-in for outside code that no registry serves: turns a dotted IPv4 address into the int
 * that the sharing key carries. Written from its callers, SendDialog and FileDownloader.
 */
package net.ip.util;

public final class IpAddresses {

    private IpAddresses() {
    }

    /** The first part goes in the lowest byte: 192.168.0.1 gives 0x0100A8C0. */
    public static int toInt(String address) {
        String[] parts = address.split("\\.");
        int result = 0;
        for (int i = 0; i < 4; i++)
            result |= Integer.parseInt(parts[i]) << (8 * i);
        return result;
    }
}
