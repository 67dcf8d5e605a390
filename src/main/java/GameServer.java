/*
 * Accepts a single client Bluetooth connection, on a thread started by startServer. It makes the
 * device discoverable and publishes an L2CAP service under GameServerUUID, then blocks until one
 * client connects. On success it sets isBTReady and calls connected(true); each setup failure logs
 * and ends the thread. sendLong and receiveLong exchange one 8-byte long per packet, the same
 * format the client uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

class GameServer implements Runnable{
	private L2CAPConnectionNotifier server=null;
	private L2CAPConnection conn =null;
	/**
	 * GameClient searches for this same UUID, so both sides must use this value.
	 */
	public static final UUID GameServerUUID =
		new UUID("FFEEDDCCBBAA99887766554433221100", false);
	private LocalDevice dev=null;
	private boolean isBTReady=false;
	private ArkanoidXMidlet theMidlet;

	public GameServer(ArkanoidXMidlet midlet) {
		this.theMidlet = midlet;
	}

	public void run(){
		theMidlet.serverForm.append("Initializing server... ");
		try { dev = LocalDevice.getLocalDevice();
			dev.setDiscoverable(DiscoveryAgent.GIAC); }
		catch (BluetoothStateException e) {
			System.err.println("BSE caught: " + e.getMessage());
			return;
		}
		// The localhost URL opens a server notifier and registers its service record, so clients
		// can find it.
		try{server=(L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:"+
																	GameServerUUID.toString());}
		catch(IOException e){
			System.err.println("Failed to start service");
			System.err.println("IOException: " + e.getMessage());
			return;
		}
		theMidlet.serverForm.append("Waiting for connection... ");
		// Blocks until one client connects; no further clients are accepted.
		try{conn=server.acceptAndOpen();}
		catch(IOException e){
			System.out.println("IOException: " + e.getMessage());
			// Closing the notifier takes its service record down again.
			try{server.close();}
			catch(IOException ce){}
			return;
		}
		this.isBTReady=true;
		theMidlet.serverForm.append("Connected...");
		theMidlet.connected(true);
	}
	public void startServer() {
		Thread t = new Thread(this);
		t.start();
	}

	public long receiveLong(){

		// Reads at most 32 bytes of one packet, of which only the first 8 form the result; on a
		// failed receive the zeros give 0.
		byte [] data = new byte[32];

		try{
			// busy-wait until a packet is available
			while(!conn.ready()){};
				conn.receive(data);
			}
		catch(IOException ioe){};

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		long ret = 0;
		try{
			ret = dis.readLong();
		}
		catch(IOException e){};

		return ret;
	}

	public void sendLong(long x) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeLong(x);
			conn.send(baos.toByteArray());
		}
		catch (IOException e) {}
   }
}
