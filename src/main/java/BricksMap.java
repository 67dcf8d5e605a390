/*
 * Keeps a 20 by 20 grid of 5-pixel bricks centred on the stage, draws it, and tests ball and
 * bullet hits against the up to four cells under their corners. A positive cell is a brick whose
 * value picks its image, zero is empty, and a broken brick becomes -1 and flashes white for one
 * paint before returning to zero. Breaking scores for player p, may drop an item and clears the
 * stage when no brick is left.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

class BricksMap {
    private int map[];
	private StageCanvas theStage;
	private int bricksWidth = 5;
	private int bricksHeight = 5;
	private int numOfRow = 20;
	private int numOfCol = 20;
	private int itemDropRate = 15;
	private int numOfSkin = 6;
	/**
	 * Images brick0 to brick6 are added in order, so a cell value indexes its image directly.
	 */
	Vector bricks;
	
	public BricksMap(StageCanvas ss) {
		theStage = ss;
		map=new int[400];
		bricks = new Vector();
		try {
			for (int i = 0; i <= numOfSkin; i++) {
			   bricks.addElement(Image.createImage("/brick" + i + ".png"));   
			}
		} catch (IOException ioe) {
			System.out.println("Unable to load image.");
		}
	}
	
	public void breakBrick(int i, int j, int p) {
		if(i < 0 || i >= numOfCol || j < 0 || j >= numOfRow) return;
		int index = j*numOfCol+i;
		if(map[index] <= 0)return;
		if(p == 1) {
			theStage.addScore(10);
		}
		else {
			theStage.addScore2(10);
		}
		// -1 rather than 0 lets paint flash the cell; it still counts as solid in the ball tests,
		// but breaking it again does nothing.
		map[index] = -1;
		
		// drop power up
		int r = ArkanoidXMidlet.ran.nextInt();
		if(r < 0)r=-r;
		// r%100 lies in 0..99, so about 15 breaks in 100 drop an item at the cell's centre.
		if(r%100 < itemDropRate) {
			theStage.createItem(
				i*bricksWidth+2+theStage.getCenterX()-numOfCol*bricksWidth/2,
				j*bricksHeight+2+theStage.getCenterY()-numOfRow*bricksHeight/2);
		}
		
		int x;
		// Any positive cell ends the scan; reaching the end means the stage is clear.
		for(x = 0; x < numOfRow*numOfCol ;x++) {
			if(map[x] > 0)break;
		}
		if(x==numOfRow*numOfCol)theStage.stageClear();
	}
	
	public void testCollide(BallSprite ball, int p){
		// bx and by are the ball's top-left corner in pixels from the map's top-left.
		int bx = ball.getX()-theStage.getCenterX()+numOfCol*bricksWidth/2;
		int by = ball.getY()-theStage.getCenterY()+numOfRow*bricksHeight/2;
		int ba = ball.getAngle();

		// make division round down for negative coordinates
		if(bx < 0)bx-=bricksWidth;
		// Example: bx = -3 becomes -8 and divides to cell -1 rather than 0.
		if(by < 0)by-=bricksHeight;
		
		// 4 possible collidable bricks
		int x1=bx/bricksWidth;
		int y1=by/bricksHeight;
		// Cells 1 and 2 lie under the top corners of a 5-pixel square, 3 and 4 under the bottom
		// ones; bx = 7 gives x1 = 1 and x2 = 2.
		int x2=(bx+bricksWidth-1)/bricksWidth;
		int y2=y1;
		int x3=x1;
		int y3=(by+bricksHeight-1)/bricksHeight;
		int x4=x2;
		int y4=y3;
		int i1=y1*numOfCol+x1;
		int i2=y2*numOfCol+x2;
		int i3=y3*numOfCol+x3;
		int i4=y4*numOfCol+x4;		
		int m1 = 0;
		int m2 = 0;
		int m3 = 0;
		int m4 = 0;
		
		// only read cells inside the map
		if(x1 >= 0 && x1 < numOfCol && y1 >= 0 && y1 < numOfRow)
			m1 = map[i1];
		if(x2 >= 0 && x2 < numOfCol && y2 >= 0 && y2 < numOfRow)
			m2 = map[i2];
		if(x3 >= 0 && x3 < numOfCol && y3 >= 0 && y3 < numOfRow)
			m3 = map[i3];
		if(x4 >= 0 && x4 < numOfCol && y4 >= 0 && y4 < numOfRow)
			m4 = map[i4];
		
		// fire ball breaks through without bouncing
		if(ball.isFire) {
			breakBrick(x1,y1,p);
			breakBrick(x2,y2,p);
			breakBrick(x3,y3,p);
			breakBrick(x4,y4,p);
		}		
		else {
		
		// collision detection. Bouncing if all empty, else special bricks
		if(ba < 90) {
			// The trailing cell for the direction must be empty; a brick ahead horizontally flips
			// x motion, one ahead vertically flips y motion, both apply when both are solid, and
			// only a lone diagonal brick sends the ball back diagonally.
			if(m1 == 0) {
				if(m2 != 0) {
					ball.bounceY();
					breakBrick(x2,y2,p);
				}
				if(m3 != 0) {
					ball.bounceX();
					breakBrick(x3,y3,p);
				}
				if(m2 == 0 && m3 == 0 && m4!=0) {
					ball.bounce135();
					breakBrick(x4,y4,p);
				}
			}
		}
		else if(ba < 180) {
			if(m2 == 0) {
				if(m1 != 0) {
					ball.bounceY();
					breakBrick(x1,y1,p);
				}
				if(m4 != 0) {
					ball.bounceX();
					breakBrick(x4,y4,p);
				}
				if(m1 == 0 && m4 == 0 && m3!=0) {
					ball.bounce45();
					breakBrick(x3,y3,p);
				}
			}
		}
		else if(ba < 270) {
			if(m4 == 0) {
				if(m2 != 0) {
					ball.bounceX();
					breakBrick(x2,y2,p);
				}
				if(m3 != 0) {
					ball.bounceY();
					breakBrick(x3,y3,p);
				}
				if(m2 == 0 && m3 == 0 && m1!=0) {
					ball.bounce135();
					breakBrick(x1,y1,p);
				}
			}
		}
		else {
			if(m3 == 0) {
				if(m1 != 0) {
					ball.bounceX();
					breakBrick(x1,y1,p);
				}
				if(m4 != 0) {
					ball.bounceY();
					breakBrick(x4,y4,p);
				}
				if(m1 == 0 && m4 == 0 && m2!=0) {
					ball.bounce45();
					breakBrick(x2,y2,p);
				}
			}
		}
		}
	}
	
	public boolean testCollide(BulletSprite bullet, int p){
		int bx = bullet.getX()-theStage.getCenterX()+numOfCol*bricksWidth/2;
		int by = bullet.getY()-theStage.getCenterY()+numOfRow*bricksHeight/2;

		// make division round down for negative coordinates
		if(bx < 0)bx-=bricksWidth;
		if(by < 0)by-=bricksHeight;
		
		// 4 possible collidable bricks
		int x1=bx/bricksWidth;
		int y1=by/bricksHeight;
		// A bullet spans 3 pixels, so its far corner is 2 pixels on.
		int x2=(bx+2)/bricksWidth;
		int y2=y1;
		int x3=x1;
		int y3=(by+2)/bricksHeight;
		int x4=x2;
		int y4=y3;
		int i1=y1*numOfCol+x1;
		int i2=y2*numOfCol+x2;
		int i3=y3*numOfCol+x3;
		int i4=y4*numOfCol+x4;		
		int m1 = 0;
		int m2 = 0;
		int m3 = 0;
		int m4 = 0;
		
		// only read cells inside the map
		if(x1 >= 0 && x1 < numOfCol && y1 >= 0 && y1 < numOfRow)
			m1 = map[i1];
		if(x2 >= 0 && x2 < numOfCol && y2 >= 0 && y2 < numOfRow)
			m2 = map[i2];
		if(x3 >= 0 && x3 < numOfCol && y3 >= 0 && y3 < numOfRow)
			m3 = map[i3];
		if(x4 >= 0 && x4 < numOfCol && y4 >= 0 && y4 < numOfRow)
			m4 = map[i4];
		
		// nothing hit
		if(m1 == 0 && m2 == 0 && m3 == 0 && m4 == 0)
			return false;

		// Reached when any cell is nonzero, a flashing one included; breakBrick skips empty,
		// flashing and off-map cells.
		breakBrick(x1,y1,p);
		breakBrick(x2,y2,p);
		breakBrick(x3,y3,p);
		breakBrick(x4,y4,p);
				
		return true;
	}
	
	public void loadMap(int[] argMap) {
		// argMap must hold at least 400 values, copied in row order.
		System.arraycopy(argMap, 0, map, 0, 400);
	}
	
	public void paint(Graphics g) {
		int mLeft = theStage.getCenterX()-numOfCol*bricksWidth/2; 
		int mTop = theStage.getCenterY()-numOfRow*bricksHeight/2; 
		for(int j = 0;j<numOfRow;j++)
			for(int i  = 0;i<numOfCol;i++) {
				int index = j*numOfCol+i;
				int m = map[index];
				if(m != 0) {
					int left = mLeft+i*bricksWidth;
					int top = mTop+j*bricksHeight; 
					if(m > 0){
						g.drawImage((Image)bricks.elementAt(m),left,top,g.TOP | g.LEFT);
					}
					else {
						g.setColor(0xffffff);
						g.fillRect(left,top,bricksWidth,bricksHeight);
						// Counting up each paint returns a broken cell from -1 to empty after one
						// white frame.
						map[index]++;
					}
				}
			}
	}	
}
