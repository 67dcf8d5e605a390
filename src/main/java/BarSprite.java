/*
 * Moves the bar around a ring of radius 85 about the stage centre in 6-degree steps, picks its
 * rotated frame, and tests whether the ball or an item touches it. A ball hit either glues the
 * ball at its angle relative to the bar or sends it back toward the centre, deflected by how far
 * from the bar's middle it struck. A countdown, stepped by the ball test, limits how often fire
 * creates bullets.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The bar; frames are 25x25
class BarSprite extends Sprite {
	private int angle = 0;
	private int length = 13;
	private int thickness = 2;
	private StageCanvas theStage;
	private int r = 85;
	public boolean glue = false;
	public boolean gun = false;
	/**
	 * After each shot fire is refused until testCollide(BallSprite) has been called bulletDelay
	 * times.
	 */
	private int bulletDelay = 10;
	private int lastBullet = 0;
	
	public BarSprite(Image barFrames, StageCanvas ss) {
		super(barFrames, 25 , 25);
		theStage = ss;
		defineReferencePixel(length-1, length-1);
		setRefPixelPosition(theStage.getCenterX()+r,theStage.getCenterY());
	}

	public void fire(int p) {
		if(lastBullet > 0)return;
		lastBullet = bulletDelay;
	
		if (p == 1) {
			theStage.createBullet();
		}
		else {
			theStage.createBullet2();
		}
	}
	
	public void bounceBall(BallSprite ball) {
		// test position ball
		int x = ball.getRefPixelX();
		int y = ball.getRefPixelY();
		int rx = x-theStage.getCenterX();
		int ry = y-theStage.getCenterY();
		// criticalRadius is 85 - 2 - 3 = 80, where the ball's centre meets the inner face; (bx,
		// by) is the bar's middle at that radius and dr2 the squared offset from it.
		int criticalRadius = r-thickness-ball.getRadius();
		int bx = criticalRadius*ArkanoidXMidlet.cos(angle)/10000;
		int by = criticalRadius*ArkanoidXMidlet.sin(angle)/10000;
		int dx = rx-bx;
		int dy = ry-by;
		int dr2 = dx*dx+dy*dy;		
		
		int da = 0;
		// The sign depends on which side of the bar's middle the ball lies, read along the bar for
		// the bar's quadrant.
		if( ( ( angle > 45 && angle < 315 ) || dy >= 0 )
			&& ( angle < 45 || angle > 135 || dx <= 0 )
			&& ( angle < 135 || angle > 225 || dy <= 0 )
			&& ( angle < 225 || angle > 315 || dx >= 0 )
		  )da = -1;
		else da = 1;
		
		// reflect back toward the center, deflected by the hit offset
		int ballAngle = angle+180;
		
		// Offsets deflect in 6-degree steps up to 30: bar at 0, ball 4 pixels along positive y
		// gives dr2 = 16, da = -6 and a new angle of 174.
		if(dr2 < 9)da=0;
		else if(dr2 < 25)da*=6;
		else if(dr2 < 49)da*=12;
		else if(dr2 < 81)da*=18;
		else if(dr2 < 121)da*=24;
		else da*=30;
		
		ballAngle += da ;
		if(ballAngle >= 360)ballAngle -=360;
		if(ballAngle < 0)ballAngle +=360;
		
		ball.setAngle(ballAngle);
	}
	
	public boolean testCollide(BallSprite ball) {
		if(lastBullet > 0)lastBullet--;
		
		// test position ball
		int x = ball.getRefPixelX();
		int y = ball.getRefPixelY();
		int rx = x-theStage.getCenterX();
		int ry = y-theStage.getCenterY();
		
		// test distance of ball
		int r2 = rx*rx+ry*ry;

		// radius at which the ball touches the bar
		int criticalRadius = r-thickness-ball.getRadius();

		// test blocks on bar
		int ia = ball.getAngle()-angle;
		if(ia <= -180)ia +=360;
		else if(ia >= 180)ia -=360;
		// A hit needs a free ball between radius 80 and 85, heading within 90 degrees of the bar's
		// angle, and within 13 pixels of the bar's middle.
		if(!ball.isGlued && r2 >= criticalRadius*criticalRadius && 
		   r2 < r*r && 
		   ia > -90 && ia < 90) {
			// distance from the bar's center
			int bx = criticalRadius*ArkanoidXMidlet.cos(angle)/10000;
			int by = criticalRadius*ArkanoidXMidlet.sin(angle)/10000;
			int dx = rx-bx;
			int dy = ry-by;
			int dr2 = dx*dx+dy*dy;
			if(dr2 <= length*length) {
				// glue ball on bar
				if(glue) {
					// absolute angle of collision - angle of bar = relative angle
					int da = ArkanoidXMidlet.getAngle(rx,ry) - angle;
					// The offset may fall outside 0..359; BallSprite.updatePosition wraps the sum
					// once.
					ball.glueTo(this,da);
				}
				else {
					bounceBall(ball);
				}				
				return true;
			}
		}
		return false;
	}
	
	public boolean testCollide(ItemSprite item) {
		// test position item
		int x = item.getRefPixelX();
		int y = item.getRefPixelY();
		int rx = x-theStage.getCenterX();
		int ry = y-theStage.getCenterY();
		
		// test distance of item
		int r2 = rx*rx+ry*ry;

		// length of radius
		int criticalRadius = r-thickness-item.getRadius();
		// Items are caught anywhere between the inner and outer face, whatever their direction.
		int criticalRadius2 = r+thickness+item.getRadius();

		// test blocks on bar
		if(r2 >= criticalRadius*criticalRadius && r2 <= criticalRadius2*criticalRadius2) {
			// distance from the bar's center
			int bx = criticalRadius*ArkanoidXMidlet.cos(angle)/10000;
			int by = criticalRadius*ArkanoidXMidlet.sin(angle)/10000;
			int dx = rx-bx;
			int dy = ry-by;
			int dr2 = dx*dx+dy*dy;
			if(dr2 <= length*length) {
				return true;
			}
		}
		return false;
	}
	
	private void updatePosition() {
		// Frames cover one quarter turn at 6 degrees each and the transforms for none, 90, 180 and
		// 270 rotation supply the rest; angle 100 uses the 90-degree rotation and frame 1.
		if(angle < 90) {
			setTransform(0);
			setFrame(angle/6);
		}
		else if(angle < 180){
			setTransform(5);
			setFrame((angle-90)/6);
		}
		else if(angle < 270){
			setTransform(3);
			setFrame((angle-180)/6);
		}
		else{
			setTransform(6);
			setFrame((angle-270)/6);
		}
		setRefPixelPosition(
			theStage.getCenterX() + ArkanoidXMidlet.cos(angle)*r/10000,
			theStage.getCenterY() + ArkanoidXMidlet.sin(angle)*r/10000);
	}
	
	public void rotCW() {
		angle+=6;
		if(angle >= 360) angle-=360;
		updatePosition();
	}
	public void rotCCW() {
		angle-=6;
		if(angle < 0) angle+=360;
		updatePosition();
	}
	
	public void setAngle(int newAngle) {
		angle = newAngle;
		updatePosition();
	}
	
	public int getAngle() {
		return angle;
	}
}
