import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.EmulatorTestsHelper;

import static org.junit.Assert.*;

// Two phones in one JVM: each has its own copy of the game's classes and its own emulated radio.
public class TwoPlayersTest {
	// The game's classes, loaded again for one phone, so that statics such as ran are its own.
	static class Phone extends URLClassLoader {
		Phone() throws Exception {
			super(new URL[] {new File("target/classes").toURI().toURL()}, Phone.class.getClassLoader());
		}
		protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Names with a dot, such as platform and library classes, come from the shared parent;
			// the game's classes, in the default package, are defined again here.
			if(name.indexOf('.') >= 0) return super.loadClass(name, resolve);
			// Takes the same lock as the parent loader's loadClass, so one class is never defined
			// twice by this loader.
			synchronized(getClassLoadingLock(name)) {
				Class c = findLoadedClass(name);
				return c != null ? c : findClass(name);
			}
		}
	}

	static Object get(Object o, String name) throws Exception {
		return GameTest.field(o.getClass(), o, name);
	}

	static Object call(Object o, String name) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	// The phone's midlet with a fresh GameServer or GameClient set as it is on Host or Join.
	static MIDlet phone(String role, String field) throws Exception {
		Phone loader = new Phone();
		Class mc = loader.loadClass("ArkanoidXMidlet");
		MIDlet midlet = (MIDlet)mc.newInstance();
		Constructor c = loader.loadClass(role).getDeclaredConstructor(mc);
		c.setAccessible(true);
		// server and client are public fields of the midlet; each role's constructor takes the
		// midlet.
		mc.getField(field).set(midlet, c.newInstance(midlet));
		return midlet;
	}

	// The phone's stage, once its two-player game runs; the phones may share one Display here.
	static GameCanvas stage(MIDlet midlet) throws Exception {
		GameCanvas stage = (GameCanvas)get(midlet, "stageCanvas");
		// loop is set only by start(), so this waits until the game runs.
		GameTest.await("connected", () -> get(stage, "loop") != null);
		return stage;
	}

	MIDlet host;
	MIDlet joiner;
	Thread hosting;

	// Both phones, the host waiting in acceptAndOpen, where its record is up
	@Before
	public void hostWaits() throws Exception {
		GameTest.boot();
		EmulatorTestsHelper.startInProcessServer();
		host = phone("GameServer", "server");
		joiner = phone("GameClient", "client");
		hosting = EmulatorTestsHelper.runNewEmulatorStack((Runnable)get(host, "server"));
		Form serverForm = (Form)get(host, "serverForm");
		// The form must have both of its lines and the hosting thread must be blocked.
		GameTest.await("host waits", () -> serverForm.size() == 2 && hosting.getState() == Thread.State.WAITING);
	}

	@Test
	public void joinerFindsHostAndBothPlayTheSameGame() throws Exception {
		EmulatorTestsHelper.runNewEmulatorStack((Runnable)get(joiner, "client"));
		GameCanvas hostStage = stage(host);
		GameCanvas joinerStage = stage(joiner);
		assertEquals("1 Arkanoid-X servers were discovered... ", ((StringItem)((Form)get(joiner, "clientForm")).get(3)).getText());

		// player 2 turns on the joiner's phone; both phones see player 2's bar move
		MIDletBridge.getGameCanvasKeyAccess(joinerStage).recordKeyPressed(joinerStage, Canvas.LEFT);
		// Player 2 starts at 180, so any other angle means the joiner's keys reached the host.
		GameTest.await("host sees player 2", () -> !call(get(hostStage, "bar2"), "getAngle").equals(180));
		MIDletBridge.getGameCanvasKeyAccess(joinerStage).recordKeyReleased(joinerStage, Canvas.LEFT);
		// The host stops after a tick; the joiner then ends the same tick and waits for the next.
		call(hostStage, "stop");
		Thread.sleep(500);
		assertEquals(call(get(hostStage, "bar2"), "getAngle"), call(get(joinerStage, "bar2"), "getAngle"));
		// Player 1 pressed nothing, so its bar stays at 0 on both phones.
		assertEquals(0, call(get(joinerStage, "bar"), "getAngle"));
		// the same seed, and as many draws on both phones
		assertEquals(((Random)GameTest.field(host.getClass(), null, "ran")).nextLong(),
			((Random)GameTest.field(joiner.getClass(), null, "ran")).nextLong());
	}

	// The joiner's radio, which runs one service search at a time (bluecove.emulator.properties),
	// is busy with another when the joiner's own should start; the joiner goes on to the end.
	@Test
	public void joinerGetsToTheEndWhenItsRadioIsBusy() throws Exception {
		String hostAddress = ((LocalDevice)get(get(host, "server"), "dev")).getBluetoothAddress();
		CountDownLatch busy = new CountDownLatch(1);
		DiscoveryListener holder = new DiscoveryListener() {
			public void servicesDiscovered(int transID, ServiceRecord[] records) {
				try {
					// Blocks the callback until the test ends, so this search keeps the radio
					// busy.
					busy.await();
				} catch(InterruptedException e) {}
			}
			public void serviceSearchCompleted(int transID, int respCode) {}
			public void deviceDiscovered(RemoteDevice device, DeviceClass type) {}
			public void inquiryCompleted(int discType) {}
		};
		Runnable client = (Runnable)get(joiner, "client");
		Thread joining = EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				// 0x0100 is the L2CAP protocol UUID.
				LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, new UUID[] {new UUID(0x0100)},
					new RemoteDevice(hostAddress) {}, holder);
			} catch(BluetoothStateException e) {
				throw new RuntimeException(e);
			}
			client.run();
		});
		// The joiner has at most 20 s to finish while the radio is still held.
		joining.join(20000);
		busy.countDown();
		((L2CAPConnectionNotifier)get(get(host, "server"), "server")).close();
		Form clientForm = (Form)get(joiner, "clientForm");
		// On failure, the message shows the last line the joiner wrote to its form.
		assertFalse(((StringItem)clientForm.get(clientForm.size() - 1)).getText(), joining.isAlive());
		assertEquals("0 Arkanoid-X servers were discovered... ", ((StringItem)clientForm.get(3)).getText());
	}
}
