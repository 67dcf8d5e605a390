/*
 * Runs the game's screens and shared maths: a main list leads to the one-player stage, a host/join
 * list for two players, and info forms for high scores and help, all routed through one
 * commandAction that branches on which screen raised the command. One StageCanvas is reused for
 * every game. "1 Player" resets and starts it and adds a "Continue" entry that later resumes it
 * without a reset; showOriginalMenu removes that entry. The static sin, cos and getAngle work in
 * whole degrees with results scaled by 10000, and the static Random feeds item drops in BricksMap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class ArkanoidXMidlet extends MIDlet implements CommandListener {
	// menu
	private List gameMenu;
	private Command cmdSelect;
	private Command cmdExit;
	// stage
	private StageCanvas stageCanvas;
	private Command cmdMenu;
	// high scores and how to play
	private Form infoForm;
	private Command cmdBack;
	
	public GameServer server = null;
	public GameClient client = null;
	
	private List serverClientMenu;
	public Form serverForm = new Form("Arkanoid-X");
	public Form clientForm = new Form("Arkanoid-X");
	// global random
	public static Random ran; 
	
	// lookup tables for fast trigonomic functions
	private static int sinTable[] = {
		0, 174, 348, 523, 697, 871, 1045, 1218, 1391, 1564, 
		1736, 1908, 2079, 2249, 2419, 2588, 2756, 2923, 3090, 3255, 
		3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 
		4999, 5150, 5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 
		6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313, 7431, 7547, 
		7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 
		8660, 8746, 8829, 8910, 8987, 9063, 9135, 9205, 9271, 9335, 
		9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816, 
		9848, 9876, 9902, 9925, 9945, 9961, 9975, 9986, 9993, 9998, 
		10000			
	};
	/**
	 * tanTable[d] is the tangent of d degrees times 10000 for d from 0 to 45; that range is enough
	 * because getAngle always divides the smaller component by the larger.
	 */
	private static int tanTable[] = {
		0, 174, 349, 524, 699, 874, 1051, 1227, 1405, 1583, 
		1763, 1943, 2125, 2308, 2493, 2679, 2867, 3057, 3249, 3443,
		3639, 3838, 4040, 4244, 4452, 4663, 4877, 5095, 5317, 5543, 
		5773, 6008, 6248, 6494, 6745, 7002, 7265, 7535, 7812, 8097, 
		8390, 8692, 9004, 9325, 9656, 10000
	};
	
	/**
	 * sinTable[d] is the sine of d degrees times 10000 for d from 0 to 90; any angle in 0..359 is
	 * folded onto it by symmetry, e.g. sin(200) = -sinTable[20] = -3420.
	 */
	public static int sin(int angle)
	{
		if(angle < 90)return  sinTable[angle];
		if(angle < 180)return  sinTable[180-angle];
		if(angle < 270)return -sinTable[angle-180];
		return -sinTable[360-angle];
	}
	/**
	 * Same table shifted by a quarter turn: cos(120) = -sinTable[30] = -4999, cos(300) =
	 * sinTable[30] = 4999.
	 */
	public static int cos(int angle)
	{
		if(angle < 90)return  sinTable[90-angle];
		if(angle < 180)return -sinTable[angle-90];
		if(angle < 270)return -sinTable[270-angle];
		return  sinTable[angle-270];
	}
	
	/**
	 * Inverse of sin and cos: returns the direction 0..359 of (rx, ry), with 90 toward positive y;
	 * rx and ry must not both be zero, or the integer division throws ArithmeticException.
	 */
	public static int getAngle(int rx, int ry)
	{
		int ax = rx >= 0 ? rx : -rx;
		int ay = ry >= 0 ? ry : -ry;
		int tan = ax > ay ? (ay*10000/ax) : (ax*10000/ay);
		// Finds the first entry not below tan, then keeps whichever of it and its lower neighbour
		// is nearer; rx = 10, ry = 10 gives tan 10000, i stops at 45 and the angle is 45.
		int i=1;
		while(i <= 44 && tan > tanTable[i])i++;
		int angle = (tan - tanTable[i-1] < tanTable[i] - tan) ? i-1 : i;
		
		// When |ry| is larger the angle was measured from the y axis, so it is taken from 90 or
		// 270; rx = 0, ry = 5 gives tan 0 and returns 90.
		if(rx >= 0 && ry >= 0)			// right  top
			return ax >= ay ? angle : 90-angle;
		if(rx <= 0 && ry >= 0)			// left   top
			return ax >= ay ? 180-angle : 90+angle;
		if(rx <= 0 && ry <= 0)			// left   bottom
			return ax >= ay ? 180+angle : 270-angle;
		return                 ax >= ay ? 360-angle : 270+angle;
	}
	
	// constructor
	public ArkanoidXMidlet() {
		// Start menu
		gameMenu = new List("Arkanoid-X", List.IMPLICIT, new String[] {"1 Player","2 Players","High Scores","How To Play"},null);
		// cmdSelect and cmdExit are shared by both lists, and cmdBack by every info form.
		cmdSelect = new Command("Select", Command.ITEM, 1);
		cmdExit = new Command("Exit", Command.EXIT, 1);
		cmdBack = new Command("Back", Command.BACK, 1);
		gameMenu.setSelectCommand(cmdSelect);
		gameMenu.addCommand(cmdExit);
		gameMenu.setCommandListener(this);
		// Stage canvas		
		stageCanvas = new StageCanvas(this);
		stageCanvas.setCommandListener(this);

	    cmdMenu = new Command("Menu", Command.ITEM, 1);
	    stageCanvas.addCommand(cmdMenu);

		// serverclientpage
		serverClientMenu = new List("Arkanoid-X", List.IMPLICIT, new String[] {"Host","Join"},null);
		serverClientMenu.setSelectCommand(cmdSelect);
		serverClientMenu.addCommand(cmdExit);
		serverClientMenu.setCommandListener(this);
	    
		ran = new Random();
	}

	protected void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(gameMenu);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void commandAction(Command command, Displayable displayable) {
		try {
			String label;
			// Dispatch is by screen first, then by command; on both lists any command other than
			// Select is the Exit command.
			if( displayable == gameMenu )
			{
				List gm = (List)displayable;
				if(command == cmdSelect) {
					label = gm.getString(gm.getSelectedIndex());
					// Starts a fresh game and inserts Continue only when it is not already at the
					// top, so repeated new games do not stack entries.
					if(label == "1 Player") {
						Display.getDisplay(this).setCurrent(stageCanvas);
						stageCanvas.newGame();
						stageCanvas.start();
						String str = gm.getString(0);
						if(str != "Continue")
							gameMenu.insert(0,"Continue",null);
					}
					else if(label == "Continue") {
						// Continue starts the canvas without newGame, resuming where Menu stopped
						// it.
						Display.getDisplay(this).setCurrent(stageCanvas);
						stageCanvas.start();
					}
					else if(label == "2 Players") {
						Display.getDisplay(this).setCurrent(serverClientMenu);
					}
					else if(label == "High Scores") {
						// One line per stored score, e.g. "1. 120\n2. 80\n", or a fallback text
						// when nothing is stored.
						int best[] = readHighScores();
						String text = best.length == 0 ? "No high scores yet." : "";
						for(int i = 0; i < best.length; i++)
							text += (i+1) + ". " + best[i] + "\n";
						showInfo("High Scores", text);
					}
					else if(label == "How To Play") {
						showInfo("How To Play", "Left and right turn the bar around the ring. Fire "
							+ "releases the ball, and shoots while the gun is on. Each brick scores 10. "
							+ "A lost ball costs a life.\nPower-ups: glue holds the ball on the bar, gun "
							+ "shoots bullets, fire ball goes through bricks.");
					}
				}
				else {
					destroyApp(true);
					notifyDestroyed();
				}
			}
			else if( displayable == stageCanvas )
			{
				if(command == cmdMenu) {
					// Stopping before switching screens is what lets Continue resume the same
					// game.
					stageCanvas.stop();
					Display.getDisplay(this).setCurrent(gameMenu);
				}
				
			}		
			else if( displayable == infoForm )
			{
				// Back keeps the menu as it was, Continue included.
				if(command == cmdBack)
					Display.getDisplay(this).setCurrent(gameMenu);
			}
			else if( displayable == serverClientMenu){
				List scm = (List)displayable;
				if(command == cmdSelect) {
					label = scm.getString(scm.getSelectedIndex());
					if(label == "Host") {
						// Each selection makes a new server or client, replacing any earlier one
						// in the public field; the form is shown before hosting or discovery
						// begins.
						server = new GameServer(this);
						Display.getDisplay(this).setCurrent(serverForm);
						server.startServer();
					}
					else if(label == "Join") {
						client = new GameClient(this);
						Display.getDisplay(this).setCurrent(clientForm);
						client.DiscoverServer();
					}
				}
				else {
					destroyApp(true);
					notifyDestroyed();
				}
			}
		} catch(MIDletStateChangeException me) {
			System.out.println(me + " caught.");
		}
	}

	/**
	 * A new Form is built on every call and kept in infoForm so commandAction can recognise it;
	 * Back always returns to the main menu.
	 */
	private void showInfo(String title, String text) {
		infoForm = new Form(title);
		infoForm.append(text);
		infoForm.addCommand(cmdBack);
		infoForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(infoForm);
	}

	/**
	 * The best five single-player scores, best first, kept in one record so they survive a
	 * restart.
	 */
	private int[] readHighScores() {
		// Record 1 holds a count followed by that many ints; an empty store or any failure while
		// reading yields an empty array instead of an exception.
		int best[] = new int[0];
		try {
			RecordStore rs = RecordStore.openRecordStore("HighScores", true);
			if(rs.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				best = new int[dis.readInt()];
				for(int i = 0; i < best.length; i++)
					best[i] = dis.readInt();
			}
			rs.closeRecordStore();
		} catch(Exception e) {
			System.out.println(e + " caught.");
		}
		return best;
	}

	/**
	 * Puts the score of a finished single-player game in its place among the best five.
	 */
	public void addHighScore(int score) {
		// Merges the new score in and writes back at most five, so a score below a full list of
		// five is dropped. Example: stored 50, 30, 20 and score 40 give n = 4; i = 0 writes 50, i
		// = 1 writes 40 because 40 > 30, then 30 and 20 follow as j trails by one.
		int best[] = readHighScores();
		int n = best.length < 5 ? best.length+1 : 5;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(n);
			// j runs one behind i once the score is placed
			for(int i = 0, j = 0; i < n; i++) {
				// Strict greater-than puts a score equal to a stored one after it; j ==
				// best.length places the score at the end of a short list.
				if(j == i && (j == best.length || score > best[j]))
					dos.writeInt(score);
				else
					dos.writeInt(best[j++]);
			}
			byte data[] = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("HighScores", true);
			// The first save adds record 1 and later saves overwrite it, the same id
			// readHighScores reads.
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch(Exception e) {
			System.out.println(e + " caught.");
		}
	}

	/**
	 * Removes Continue, if present, so the current game can no longer be resumed.
	 */
	public void showOriginalMenu() {
		String temp = gameMenu.getString(0);
		if(temp ==  "Continue") {
			gameMenu.delete(0);
		}
		Display.getDisplay(this).setCurrent(gameMenu);
	}
	
	/**
	 * Sets up the shared canvas for two players with the host flag, then shows and starts it.
	 */
	public void connected(boolean isHost){
		stageCanvas.new2PlayersGame(isHost);
		Display.getDisplay(this).setCurrent(stageCanvas);
		stageCanvas.start();
	}
}
