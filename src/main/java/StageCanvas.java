/*
 * Runs the game as a loop on its own thread: each pass reads the key states, calls tick to steer
 * the bars, move the balls, bullets and items and test their collisions, then paints into the
 * off-screen buffer and flushes it. In a two-player game each pass first swaps key states with the
 * other phone over the midlet's server or client link, and tick always takes player 1's keys
 * first, so both phones apply the same input in the same order. Scores, lives, the item and bullet
 * lists and the shared random generator are state that both players' steps touch. die restarts
 * whichever ball tick last stored in movingBall, and a stage change waits for the cleared flag at
 * the end of tick.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

// The stage: runs the game loop on its own thread, moving, testing and painting every sprite.
class StageCanvas extends GameCanvas implements Runnable {
	/**
	 * Gives access to the two-player links, the high-score list and the menu.
	 */
	private ArkanoidXMidlet theMidlet;
	/**
	 * Width and height are read once, in the constructor, and bound isOut and the painted area.
	 */
	public int width;
	public int height;
	private Image ballImage;
	private Image bulletImage;
	private Image itemImage;
	BricksMap bricksMap;
	// player 1's bar and ball; player 2's are used only in a two-player game
	BarSprite bar;
	BallSprite ball;
	BarSprite bar2;
	BallSprite ball2;
	/**
	 * Falling items; each is removed from the list once caught or fully off-screen.
	 */
	Vector items = new Vector();
	Vector bullets = new Vector();
	private Vector bullets2 = new Vector();
	/**
	 * Lives is a single count, so a ball lost by either player costs the same lives.
	 */
	int score;
	int score2;
	int lives;
	/**
	 * Index into stages, advanced by tick and wrapped with modulo.
	 */
	private int stage;
	// set by stageClear; the next map comes at the end of the tick, once its hits are done
	private boolean cleared;
	private boolean twoPlayers;
	private boolean isHost;
	// The ball being moved, so die() knows which one went out.
	private BallSprite movingBall;
	// The loop runs while this is its own thread; stop() clears it.
	private Thread loop;

	// 20 by 20 cells row-major, 0 empty, 1..6 a brick image; taken in turn.
	private static int stages[][] = {
		{
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0,
			0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0,
			0,0,0,0,2,2,2,2,2,2,2,2,2,2,2,2,0,0,0,0,
			0,0,0,0,2,2,2,2,2,2,2,2,2,2,2,2,0,0,0,0,
			0,0,0,0,3,3,3,3,3,3,3,3,3,3,3,3,0,0,0,0,
			0,0,0,0,3,3,3,3,3,3,3,3,3,3,3,3,0,0,0,0,
			0,0,0,0,4,4,4,4,4,4,4,4,4,4,4,4,0,0,0,0,
			0,0,0,0,4,4,4,4,4,4,4,4,4,4,4,4,0,0,0,0,
			0,0,0,0,5,5,5,5,5,5,5,5,5,5,5,5,0,0,0,0,
			0,0,0,0,5,5,5,5,5,5,5,5,5,5,5,5,0,0,0,0,
			0,0,0,0,6,6,6,6,6,6,6,6,6,6,6,6,0,0,0,0,
			0,0,0,0,6,6,6,6,6,6,6,6,6,6,6,6,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		},
		{
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,3,3,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,3,2,2,3,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,3,2,1,1,2,3,0,0,0,0,0,0,0,
			0,0,0,0,0,0,3,2,1,6,6,1,2,3,0,0,0,0,0,0,
			0,0,0,0,0,3,2,1,6,0,0,6,1,2,3,0,0,0,0,0,
			0,0,0,0,3,2,1,6,0,4,4,0,6,1,2,3,0,0,0,0,
			0,0,0,3,2,1,6,0,4,3,3,4,0,6,1,2,3,0,0,0,
			0,0,3,2,1,6,0,4,3,2,2,3,4,0,6,1,2,3,0,0,
			0,3,2,1,6,0,4,3,2,1,1,2,3,4,0,6,1,2,3,0,
			0,3,2,1,6,0,4,3,2,1,1,2,3,4,0,6,1,2,3,0,
			0,0,3,2,1,6,0,4,3,2,2,3,4,0,6,1,2,3,0,0,
			0,0,0,3,2,1,6,0,4,3,3,4,0,6,1,2,3,0,0,0,
			0,0,0,0,3,2,1,6,0,4,4,0,6,1,2,3,0,0,0,0,
			0,0,0,0,0,3,2,1,6,0,0,6,1,2,3,0,0,0,0,0,
			0,0,0,0,0,0,3,2,1,6,6,1,2,3,0,0,0,0,0,0,
			0,0,0,0,0,0,0,3,2,1,1,2,3,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,3,2,2,3,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,3,3,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		}
	};

	/**
	 * GameCanvas(true) turns off key events, so keys are read only through getKeyStates in run.
	 * The four images load in order, so a failure leaves that image and every later one null.
	 */
	public StageCanvas(ArkanoidXMidlet midlet) {
		super(true);
		theMidlet = midlet;
		width = getWidth();
		height = getHeight();
		bricksMap = new BricksMap(this);
		Image barImage = null;
		try {
			barImage = Image.createImage("/bar.png");
			ballImage = Image.createImage("/ball.png");
			bulletImage = Image.createImage("/bullet.png");
			itemImage = Image.createImage("/item.png");
		} catch (IOException ioe) {
			System.out.println("Unable to load image.");
		}
		bar = new BarSprite(barImage, this);
		ball = new BallSprite(ballImage, this);
		// Player 2's bar and ball are built even for a one-player game and share player 1's bar
		// and ball images.
		bar2 = new BarSprite(barImage, this);
		ball2 = new BallSprite(ballImage, this);
	}

	public int getCenterX() {
		// The centre of the ring the bars turn on; integer halving, so a width of 176 gives 88 and
		// 175 gives 87.
		return width/2;
	}

	public int getCenterY() {
		return height/2;
	}

	/**
	 * Called before new2PlayersGame sets twoPlayers, so it always begins a one-player game with 3
	 * lives and stage 0.
	 */
	public void newGame() {
		twoPlayers = false;
		score = 0;
		score2 = 0;
		lives = 3;
		cleared = false;
		bar.setAngle(0);
		// restart clears the power-ups as well as gluing, which loadStage alone does not.
		restart(bar, ball);
		// player 2 starts opposite player 1
		bar2.setAngle(180);
		restart(bar2, ball2);
		loadStage(0);
	}

	// the stage's map, the balls back on their bars, no items or bullets
	private void loadStage(int n) {
		stage = n;
		// n must lie within 0 to stages.length-1.
		bricksMap.loadMap(stages[n]);
		ball.glueTo(bar, 0);
		ball2.glueTo(bar2, 0);
		items.removeAllElements();
		bullets.removeAllElements();
		bullets2.removeAllElements();
	}

	/**
	 * The host is player 1 and draws the seed; the joiner is player 2 and reads it, so both
	 * phones drop the same items.
	 */
	public void new2PlayersGame(boolean isHost) {
		// newGame comes first because it resets twoPlayers, which is then set to true.
		newGame();
		twoPlayers = true;
		this.isHost = isHost;
		long seed;
		if(isHost) {
			seed = ArkanoidXMidlet.ran.nextLong();
			theMidlet.server.sendLong(seed);
		}
		else {
			seed = theMidlet.client.receiveLong();
		}
		// Both phones seed the same generator, so createItem's draws match only while both make
		// the same number of draws in the same order.
		ArkanoidXMidlet.ran.setSeed(seed);
	}

	public void start() {
		// Each call makes a new thread; an older loop sees loop replaced and leaves after its
		// current pass.
		loop = new Thread(this);
		loop.start();
	}

	public void stop() {
		// No interrupt: a running pass finishes its tick, paint and 40 ms sleep before the loop
		// condition fails.
		loop = null;
	}

	public void run() {
		Graphics g = getGraphics();
		while(loop == Thread.currentThread()) {
			int keys = getKeyStates();
			// Each phone sends its own keys and reads the other's, so both run the same tick.
			if(!twoPlayers) {
				tick(keys, 0);
			}
			else if(isHost) {
				theMidlet.server.sendLong(keys);
				// The peer's keys arrive as a long and are cast back to the int bit mask that
				// getKeyStates gives.
				tick(keys, (int)theMidlet.server.receiveLong());
			}
			else {
				theMidlet.client.sendLong(keys);
				tick((int)theMidlet.client.receiveLong(), keys);
			}
			paintStage(g);
			flushGraphics();
			try {
				// Caps the loop at about 25 passes a second, plus the time tick and paint take.
				Thread.sleep(40);
			} catch(InterruptedException e) {}
		}
	}

	/**
	 * Player 1 always moves and collides before player 2, then bullets, then items, so a brick
	 * broken by ball 1 is already gone when ball 2 is tested.
	 */
	private void tick(int keys1, int keys2) {
		steer(bar, ball, keys1, 1);
		// Set before the move so that a die during this ball's move or collision tests restarts
		// this ball and not the other.
		movingBall = ball;
		ball.updatePosition();
		bar.testCollide(ball);
		bricksMap.testCollide(ball, 1);
		if(twoPlayers) {
			steer(bar2, ball2, keys2, 2);
			movingBall = ball2;
			ball2.updatePosition();
			bar2.testCollide(ball2);
			bricksMap.testCollide(ball2, 2);
		}
		moveBullets(bullets, 1);
		moveBullets(bullets2, 2);
		// The index advances only when nothing is removed, because removeElementAt shifts later
		// items down one place.
		for(int i = 0; i < items.size(); ) {
			ItemSprite item = (ItemSprite)items.elementAt(i);
			item.updatePosition();
			// The checks short-circuit, so an item caught by player 1 is never tested against
			// player 2, and in a one-player game bar2 is never tested.
			if(catchItem(bar, ball, item) || (twoPlayers && catchItem(bar2, ball2, item)) || isOut(item))
				items.removeElementAt(i);
			else
				i++;
		}
		if(cleared) {
			cleared = false;
			// Wraps to the first map: with two stages, stage 1 is followed by stage 0.
			loadStage((stage+1) % stages.length);
		}
	}

	private void steer(BarSprite b, BallSprite bl, int keys, int p) {
		if((keys & LEFT_PRESSED) != 0) b.rotCCW();
		if((keys & RIGHT_PRESSED) != 0) b.rotCW();
		// Holding FIRE calls unGlue on every pass and, with a gun, fire with the player number p.
		if((keys & FIRE_PRESSED) != 0) {
			bl.unGlue();
			if(b.gun) b.fire(p);
		}
	}

	private void moveBullets(Vector v, int p) {
		for(int i = 0; i < v.size(); ) {
			BulletSprite bullet = (BulletSprite)v.elementAt(i);
			bullet.updatePosition();
			// p tells the brick map which player scores a hit.
			if(bricksMap.testCollide(bullet, p) || isOut(bullet))
				v.removeElementAt(i);
			else
				i++;
		}
	}

	// Item modes: 1 glue, 2 gun, 3 fire ball.
	private boolean catchItem(BarSprite b, BallSprite bl, ItemSprite item) {
		if(!b.testCollide(item)) return false;
		// Any mode other than 1 or 2 gives the fire ball.
		if(item.mode == 1) b.glue = true;
		else if(item.mode == 2) b.gun = true;
		else bl.isFire = true;
		return true;
	}

	private boolean isOut(Sprite s) {
		// True only once the sprite lies wholly past an edge; on the right edge x equal to width
		// still counts as in, and width+1 is out.
		return s.getX()+s.getWidth() < 0 || s.getX() > width || s.getY()+s.getHeight() < 0 || s.getY() > height;
	}

	// power-ups off, the ball glued back onto its bar
	private void restart(BarSprite b, BallSprite bl) {
		b.glue = false;
		b.gun = false;
		bl.isFire = false;
		bl.glueTo(b, 0);
	}

	private void paintStage(Graphics g) {
		g.setColor(0x000000);
		// Clearing first lets each pass repaint the whole buffer; bars, balls, items, bullets and
		// text are then drawn over the bricks in that order.
		g.fillRect(0, 0, width, height);
		// the ring the bars turn on
		g.setColor(0x404040);
		// A bounding box of 170 by 170 centred on the ring centre draws a circle of radius 85.
		g.drawArc(getCenterX()-85, getCenterY()-85, 170, 170, 0, 360);
		bricksMap.paint(g);
		bar.paint(g);
		ball.paint(g);
		if(twoPlayers) {
			bar2.paint(g);
			ball2.paint(g);
		}
		paintAll(items, g);
		paintAll(bullets, g);
		paintAll(bullets2, g);
		g.setColor(0xffffff);
		g.drawString(twoPlayers ? "P1 " + score + " P2 " + score2 : "" + score, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString("Lives " + lives, width, 0, Graphics.TOP | Graphics.RIGHT);
	}

	private void paintAll(Vector sprites, Graphics g) {
		for(int i = 0; i < sprites.size(); i++)
			((Sprite)sprites.elementAt(i)).paint(g);
	}

	public void createItem(int x, int y) {
		ItemSprite item = new ItemSprite(itemImage, this);
		// nextInt(3)+1 gives a mode of 1, 2 or 3.
		item.mode = ArkanoidXMidlet.ran.nextInt(3) + 1;
		item.setRefPixelPosition(x, y);
		// outward from the centre
		item.setAngle(ArkanoidXMidlet.getAngle(x-getCenterX(), y-getCenterY()));
		items.addElement(item);
	}

	public void createBullet() {
		// The new bullet is tied to player 1's bar; createBullet2 does the same for player 2.
		bullets.addElement(new BulletSprite(bulletImage, this, bar));
	}

	public void createBullet2() {
		bullets2.addElement(new BulletSprite(bulletImage, this, bar2));
	}

	public void addScore(int n) {
		score += n;
	}

	public void addScore2(int n) {
		score2 += n;
	}

	public void die() {
		// When lives reach 0 the loop stops after this pass, and only a one-player score goes to
		// the high scores.
		lives--;
		if(movingBall == ball) restart(bar, ball);
		else restart(bar2, ball2);
		if(lives <= 0) {
			// game over
			stop();
			if(!twoPlayers)
				theMidlet.addHighScore(score);
			theMidlet.showOriginalMenu();
		}
	}

	public void stageClear() {
		cleared = true;
	}
}
