/*
 * Stand-in for the phone's own btl2cap: connector; not part of the game and not in the suite jar.
 * MicroEmulator's Connector tries this class first for btl2cap: URLs, and it hands them on to
 * BlueCove. BlueCove's emulated stack (bluecove-emu 2.1.0) leaves a connection accepted from a
 * server URL that names no TransmitMTU with a transmit MTU of -1, so every send on the host's side
 * throws; such a server URL gets L2CAP's default MTU, 672, here. Client URLs pass unchanged.
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {
	public javax.microedition.io.Connection open(String name) throws IOException {
		if(name.startsWith("btl2cap://localhost:") && name.indexOf(";TransmitMTU=") < 0)
			name += ";TransmitMTU=672";
		return MicroeditionConnector.open(name);
	}
}
