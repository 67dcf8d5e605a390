/*
 * Tests the one-player game inside MicroEmulator's headless device: before each test a new midlet
 * starts, "1 Player" is chosen from its list and the running StageCanvas is captured. Key presses
 * go into the canvas's key state, where the game thread reads them through getKeyStates, and
 * because that thread runs on its own the tests poll conditions with await and never read results
 * right away. Tests that set sprites or maps directly first pause the loop so no tick races them,
 * then start it again. Commands and fields the midlet keeps private are read through reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

// One player, started from the menu as on the phone, with MicroEmulator's device and no window.
public class GameTest {
	/**
	 * Static because JUnit builds a new instance for each test, yet the device must start only
	 * once per JVM.
	 */
	static boolean booted;
	ArkanoidXMidlet midlet;
	StageCanvas stage;

	// MicroEmulator's device, without a window and with record stores in memory
	static synchronized void boot() {
		if(!booted) Headless.main(new String[0]);
		booted = true;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls every 10 ms and fails with the given message after 30 s; the check runs before the
	 * deadline test, so it gets one last try.
	 */
	static void await(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while(!check.ok()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static Object field(Class c, Object o, String name) throws Exception {
		// getDeclaredField searches only class c, not its superclasses, so callers pass the class
		// that declares the field; o may be null for a static field.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	Command command(String name) throws Exception {
		return (Command)field(ArkanoidXMidlet.class, midlet, name);
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	// chooses a list entry as the Select key does
	void select(String label) throws Exception {
		// If no entry matches, the selection stays as it is and that entry is chosen.
		List list = (List)current();
		for(int i = 0; i < list.size(); i++)
			if(list.getString(i).equals(label)) list.setSelectedIndex(i, true);
		midlet.commandAction(command("cmdSelect"), list);
	}

	String text() throws Exception {
		await("form", () -> current() instanceof Form);
		return ((StringItem)((Form)current()).get(0)).getText();
	}

	void back() throws Exception {
		midlet.commandAction(command("cmdBack"), current());
		await("menu", () -> current() instanceof List);
	}

	void key(int action, boolean down) {
		// A press stays recorded until released, so each test releases every key it presses or the
		// loop keeps reading it.
		GameCanvasKeyAccess keys = MIDletBridge.getGameCanvasKeyAccess(stage);
		if(down) keys.recordKeyPressed(stage, action);
		else keys.recordKeyReleased(stage, action);
	}

	// stops the loop and lets its last tick end
	void pause() throws Exception {
		stage.stop();
		// 100 ms is longer than the loop's 40 ms sleep plus a tick, so the old thread has exited
		// before the test changes sprites.
		Thread.sleep(100);
	}

	@Before
	public void onePlayer() throws Exception {
		boot();
		midlet = new ArkanoidXMidlet();
		midlet.startApp();
		await("menu", () -> current() instanceof List);
		select("1 Player");
		await("stage", () -> current() instanceof StageCanvas);
		stage = (StageCanvas)current();
	}

	@After
	public void stop() {
		// Ends the game thread so it does not keep running into the next test's midlet.
		stage.stop();
	}

	@Test
	public void barTurnsBallLeavesOnFireAndBreaksBricks() throws Exception {
		key(Canvas.LEFT, true);
		// newGame sets the bar's angle to 0, so any other angle shows that LEFT was read.
		await("bar turns", () -> stage.bar.getAngle() != 0);
		key(Canvas.LEFT, false);
		assertTrue(stage.ball.isGlued);
		key(Canvas.FIRE, true);
		await("ball leaves", () -> !stage.ball.isGlued);
		key(Canvas.FIRE, false);
		await("a brick breaks", () -> stage.score > 0);
	}

	// the ball at the right edge heading out, the bar on the far side
	void loseBall() throws Exception {
		pause();
		stage.bar.setAngle(180);
		stage.ball.isGlued = false;
		// Angle 0 heads toward growing x, so from 3 px inside the right edge the ball leaves at
		// once while the bar waits on the opposite side at 180.
		stage.ball.setRefPixelPosition(stage.width-3, stage.getCenterY());
		stage.ball.setAngle(0);
		stage.start();
	}

	@Test
	public void lostBallCostsALifeAndTheLastEndsTheGameAtTheMenu() throws Exception {
		// Two lives, so the second lost ball ends the game; 970 is the score expected to head the
		// high scores.
		stage.lives = 2;
		stage.score = 970;
		stage.bar.gun = true;
		loseBall();
		await("life lost", () -> stage.lives == 1);
		assertTrue(stage.ball.isGlued);
		assertFalse(stage.bar.gun);
		loseBall();
		await("menu", () -> current() instanceof List);
		// After game over the menu starts with "1 Player", whereas while paused it starts with
		// "Continue".
		assertEquals("1 Player", ((List)current()).getString(0));
		select("High Scores");
		assertTrue(text().startsWith("1. 970\n"));
	}

	@Test
	public void menuPausesAndContinueResumes() throws Exception {
		key(Canvas.FIRE, true);
		await("ball leaves", () -> !stage.ball.isGlued);
		key(Canvas.FIRE, false);
		midlet.commandAction(command("cmdMenu"), stage);
		await("menu", () -> current() instanceof List);
		// Waits for a pass already under way to end before sampling x, then checks that x stays
		// put for 200 ms.
		Thread.sleep(100);
		int x = stage.ball.getX();
		Thread.sleep(200);
		assertEquals(x, stage.ball.getX());
		select("Continue");
		await("ball moves", () -> stage.ball.getX() != x);
	}

	@Test
	public void caughtItemsTurnOnPowerUpsAndTheGunShoots() throws Exception {
		pause();
		for(int mode = 1; mode <= 3; mode++) {
			// Each item 60 px right of the centre, in player 1's bar's path; the drawn random mode
			// is overwritten with 1, 2 and 3.
			stage.createItem(stage.getCenterX()+60, stage.getCenterY());
			((ItemSprite)stage.items.lastElement()).mode = mode;
		}
		// one the bar misses leaves the screen
		stage.createItem(stage.getCenterX()-60, stage.getCenterY());
		stage.start();
		await("items gone", () -> stage.items.isEmpty());
		assertTrue(stage.bar.glue && stage.bar.gun && stage.ball.isFire);
		key(Canvas.FIRE, true);
		await("bullet", () -> !stage.bullets.isEmpty());
		key(Canvas.FIRE, false);
		// Only a bullet that hits a brick explains both an empty bullet list and a score.
		await("bullet breaks bricks", () -> stage.bullets.isEmpty() && stage.score > 0);
	}

	@Test
	public void bricksBounceTheBallScoreOnceAndTheLastClearsTheStage() throws Exception {
		pause();
		int map[] = new int[400];
		// The map is 20 by 20, row-major, so index 10*20+10 is column 10 of row 10; bricks sit at
		// columns 10, 12 and 14 of row 10.
		map[10*20+10] = 1;
		map[10*20+12] = 2;
		map[10*20+14] = 3;
		stage.bricksMap.loadMap(map);
		BallSprite ball = stage.ball;
		ball.isGlued = false;
		// touching brick (10, 10) from the left, heading right and down
		ball.setPosition(stage.getCenterX()-4, stage.getCenterY());
		ball.setAngle(45);
		stage.bricksMap.testCollide(ball, 1);
		// The hit reflects 45 to 135 and scores 10.
		assertEquals(135, ball.getAngle());
		assertEquals(10, stage.score);
		stage.bricksMap.breakBrick(10, 10, 1);
		// Breaking a brick that is already gone adds nothing.
		assertEquals(10, stage.score);
		// a fire ball goes through
		ball.isFire = true;
		ball.setPosition(stage.getCenterX()+6, stage.getCenterY());
		stage.bricksMap.testCollide(ball, 1);
		// A fire ball keeps its 135 angle while the next brick still scores 10, making 20.
		assertEquals(135, ball.getAngle());
		assertEquals(20, stage.score);
		// player 2 breaks the last brick: the next stage's map, the ball back on the bar
		stage.bricksMap.breakBrick(14, 10, 2);
		assertEquals(10, stage.score2);
		stage.start();
		await("next stage", () -> ball.isGlued);
		pause();
		// Stage 1's map has a brick at column 9 of row 1, so breaking it adds 10, giving 30.
		stage.bricksMap.breakBrick(9, 1, 1);
		assertEquals(30, stage.score);
	}

	@Test
	public void barReturnsTheBallByWhereItHitsOrHoldsItWithGlue() throws Exception {
		pause();
		BallSprite ball = stage.ball;
		ball.isGlued = false;
		// 80 px right of the centre, on the side where the bar at angle 0 sits.
		ball.setRefPixelPosition(stage.getCenterX()+80, stage.getCenterY());
		ball.setAngle(180);
		assertFalse(stage.bar.testCollide(ball));
		ball.setAngle(0);
		assertTrue(stage.bar.testCollide(ball));
		assertEquals(180, ball.getAngle());
		ball.setRefPixelPosition(stage.getCenterX()+80, stage.getCenterY()+8);
		ball.setAngle(0);
		stage.bar.testCollide(ball);
		// Hitting 8 px below the bar's centre returns 162 rather than the straight 180.
		assertEquals(162, ball.getAngle());
		stage.bar.glue = true;
		ball.setAngle(0);
		stage.bar.testCollide(ball);
		assertTrue(ball.isGlued);
	}

	@Test
	public void anglesRoundToTheNearestDegreeInEveryQuadrant() {
		// A 3-4-5 triangle: atan(4/3) is about 53.13 degrees, rounded to 53; the other quadrants
		// give 180-53, 180+37 and 360-37.
		assertEquals(53, ArkanoidXMidlet.getAngle(3, 4));
		assertEquals(127, ArkanoidXMidlet.getAngle(-3, 4));
		assertEquals(217, ArkanoidXMidlet.getAngle(-4, -3));
		assertEquals(323, ArkanoidXMidlet.getAngle(4, -3));
		assertEquals(90, ArkanoidXMidlet.getAngle(0, 7));
		assertEquals(-10000, ArkanoidXMidlet.sin(270));
		assertEquals(-10000, ArkanoidXMidlet.cos(180));
		// sin and cos are scaled by 10000, so cos 210, about -0.8660, comes back as -8660.
		assertEquals(-8660, ArkanoidXMidlet.cos(210));
	}

	@Test
	public void highScoresKeepTheBestFiveAndHowToPlayGoesBack() throws Exception {
		try {
			// Fails when no store exists yet, which is why the exception is ignored.
			RecordStore.deleteRecordStore("HighScores");
		} catch(Exception e) {}
		midlet.commandAction(command("cmdMenu"), stage);
		await("menu", () -> current() instanceof List);
		select("High Scores");
		assertEquals("No high scores yet.", text());
		back();
		assertEquals("Continue", ((List)current()).getString(0));
		int scores[] = {30, 10, 60, 20, 50, 40};
		for(int i = 0; i < scores.length; i++)
			midlet.addHighScore(scores[i]);
		select("High Scores");
		// Six scores go in, the five best come back in descending order and 10 is dropped.
		assertEquals("1. 60\n2. 50\n3. 40\n4. 30\n5. 20\n", text());
		back();
		select("How To Play");
		assertTrue(text().indexOf("glue holds the ball") > 0);
		back();
	}

	@Test
	public void exitOnTheHostJoinListExits() throws Exception {
		midlet.commandAction(command("cmdMenu"), stage);
		await("menu", () -> current() instanceof List);
		select("2 Players");
		await("host or join", () -> ((List)current()).getString(0) == "Host");
		midlet.commandAction(command("cmdExit"), current());
		// The destroyed flag is declared on MIDlet, not on the game's midlet class, hence
		// MIDlet.class.
		assertTrue(((Boolean)field(MIDlet.class, midlet, "destroyed")).booleanValue());
	}
}
