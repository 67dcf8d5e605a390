/*
 * Moves the ball either along its angle or pinned to the bar, and tells the stage when it reaches
 * an edge heading outward. Angles are whole degrees; the bounce methods reflect them for wall,
 * brick and corner hits.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

class BallSprite extends Sprite {
	private StageCanvas theStage;
	private int r = 3;
	private int angle = 0;

	/**
	 * speed is in hundredths of a pixel per update and dx, dy carry the remainder: at angle 45
	 * each update adds 141, moves 1 pixel and keeps 41.
	 */
	private int speed = 200;
	private int dx = 0;
	private int dy = 0;	
	
	private BarSprite bs;
	private int glueAngle;
	boolean isGlued;
	
	public boolean isFire = false;

	public BallSprite(Image ballImage, StageCanvas ss) {
		super(ballImage);
		theStage = ss;
		defineReferencePixel(2, 2);
	}

	public int getRadius() {
		return r;
	}
	
	public int getAngle() {
		return angle;
	}

	public void glueTo(BarSprite barSprite, int glueAngle) {
		bs = barSprite;
		this.glueAngle = glueAngle;
		isGlued = true;
		updatePosition();
	}

	public void unGlue() {
		if(isGlued) {
			isGlued = false;
			bs.bounceBall(this);
		}
	}
	
	public void updatePosition() {			
		if(isGlued) {
			int a = bs.getAngle();
			a += glueAngle;
			if(a < 0) a += 360;
			else if(a >= 360) a -= 360;
			
			// keep the ball just inside the bar
			setRefPixelPosition(
				theStage.getCenterX() + ArkanoidXMidlet.cos(a)*81/10000,
				theStage.getCenterY() + ArkanoidXMidlet.sin(a)*81/10000);
		}
		else {
			dx+=speed*ArkanoidXMidlet.cos(angle)/10000;
			dy+=speed*ArkanoidXMidlet.sin(angle)/10000;
			int tickx=dx/100;
			int ticky=dy/100;
			dx%=100;
			dy%=100;
			move(tickx,ticky);
			// dead
			int x = getRefPixelX();
			int y = getRefPixelY();
			// Death needs both an edge and an outward heading, e.g. x <= 2 with an angle between
			// 90 and 270.
			if( (x <= 2 && angle > 90 && angle < 270) || x >= theStage.width-2 && (angle < 90 || angle > 270) )
				theStage.die();
			else if( (y <= 2 && angle > 180) || y >= theStage.height-2 && angle < 180 )
				theStage.die();
		}
	}
	
	public void bounceY() {
		angle = 180 - angle;
		if(angle < 0) angle += 360;
	}
	public void bounceX() {
		angle = 360 - angle;
	}
	/**
	 * Mirrors across a diagonal, sending the ball back toward where it came from: 30 becomes 240.
	 */
	public void bounce135(){
		angle = 270 - angle;
		if(angle < 0) angle += 360;
	}
	public void bounce45(){
		angle = 90 - angle;
		if(angle < 0) angle += 360;
	}
	public void setAngle(int newAngle) {
		angle = newAngle;
	}
}
