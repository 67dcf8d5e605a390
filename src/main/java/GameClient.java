/*
 * Finds an Arkanoid-X server over Bluetooth and connects to it, on its own thread started by
 * DiscoverServer. First an inquiry collects nearby devices through deviceDiscovered. Then each
 * device is searched in turn for a service carrying both UUIDs, and servicesDiscovered collects
 * the matching records. The run thread waits on this object's monitor until inquiryCompleted or
 * serviceSearchCompleted sets completed, so only one search runs at a time. If any record was
 * found, it opens an L2CAP link to the first one and calls connected(false), after which sendLong
 * and receiveLong exchange single 8-byte longs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

class GameClient implements DiscoveryListener,Runnable{
	private Vector devices=new Vector();
	private  Vector services=new Vector();
	private L2CAPConnection conn;
	private ArkanoidXMidlet theMidlet;
	// Set by inquiryCompleted and serviceSearchCompleted, so that a wait begun after the callback
	// does not miss it.
	private boolean completed;

	public GameClient(ArkanoidXMidlet midlet) {
		this.theMidlet = midlet;
	}

	public void run(){
		theMidlet.clientForm.append("Device discovering... ");
		// If getLocalDevice throws, agent stays null, but devices also stays empty, so the loop
		// below never reaches agent.
		DiscoveryAgent agent=null;
		LocalDevice local=null;
		try{local = LocalDevice.getLocalDevice();
			agent=local.getDiscoveryAgent();
			// Reset before startInquiry, so a completion callback that fires before the wait
			// begins still ends the wait.
			completed=false;
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			// Blocks until inquiryCompleted has run, so that devices is filled before it is read.
			synchronized(this){
				try{while(!completed)this.wait();}
				catch(Exception e){}
			}
		}
		catch(BluetoothStateException e){
			System.err.println("BSE caught in DiscoverServer(): "+e.getMessage());
		}
		theMidlet.clientForm.append(""+devices.size()+" devices were discovered... ");
		//
		theMidlet.clientForm.append("Services discovering... ");
		UUID [] uuidSet=new UUID[2];
		// A device's service is reported only if its record contains both of these UUIDs.
		uuidSet[0] = new UUID(0x0100); // L2CAP
		uuidSet[1] = GameServer.GameServerUUID;
		Enumeration en = devices.elements();
		while(en.hasMoreElements()){
			RemoteDevice device=(RemoteDevice)(en.nextElement());
			completed=false;
			try{
				// A null attribute set asks for the default attributes only, which include what
				// getConnectionURL needs.
				agent.searchServices(
					null
				,		uuidSet
				,		device
				,		this);   // objects that implements interface
									  // 'discoveryListener'
			}
			catch(BluetoothStateException e){
				 System.err.println("BSE caught in DiscoverServer(): "+e.getMessage());
				 completed=true; // this search never started, so nothing will complete it
			}
			synchronized(this){
				try{
					while(!completed)this.wait(); // wait for the result of this search.
					}
				catch(Exception e){}
			}
		}
		//
		theMidlet.clientForm.append(""+services.size()+
												" Arkanoid-X servers were discovered... ");
		for (int i = 0; i < services.size(); i++){
			ServiceRecord service=(ServiceRecord)services.elementAt(i);
			theMidlet.clientForm.append(""+
				service.getHostDevice().getBluetoothAddress() + " ");
		}
		theMidlet.clientForm.append("Connecting... ");
		//
		if(services.size()>0 &&
			connectToServer(((ServiceRecord)services.elementAt(0)).getConnectionURL(0, false))){
			theMidlet.connected(false);
		}
	}

	public void DiscoverServer() {
		// Discovery and its waits would otherwise block the caller, such as the UI thread.
		Thread t = new Thread(this);
		t.start();
	}

   public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		devices.addElement(btDevice);
	}
    public void inquiryCompleted(int discType) {
        synchronized(this){
            completed=true;
            try{this.notifyAll();}
            catch(Exception e){}
        }
	 }

	public void servicesDiscovered(int transID, ServiceRecord[] servRec) {
		for (int i = 0; i < servRec.length; i++) {
			services.addElement(servRec[i]);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode){
		synchronized(this){completed=true; try{this.notifyAll();} catch(Exception e){}}
	}

	public Vector getServiceRecord(){
		return services;
	}

	public boolean connectToServer(String serverUrl) {
		try {
			// conn is set only on success, and sendLong and receiveLong need it to be set.
			conn = (L2CAPConnection)Connector.open(serverUrl);
		}
		catch (IOException e) {
			System.err.println("IOE caught in connectToServer(): "+e.getMessage());
			return false;
		}
		return true;
  	}

	public long receiveLong(){

		// Up to 32 bytes of one packet are taken, but only the first 8 are read. If receive fails,
		// the buffer stays all zeros and 0 is returned.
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
			// Reads 8 bytes big-endian, so a packet from sendLong(5) yields 5.
			ret = dis.readLong();
		}
		catch(IOException e){};

		return ret;
	}

	public void sendLong(long x) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// One call sends one 8-byte packet.
			dos.writeLong(x);
			conn.send(baos.toByteArray());
		}
		catch (IOException e) {}
	}

}
