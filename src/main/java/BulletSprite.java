import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class BulletSprite extends Sprite{
	private StageCanvas theStage;
	private BarSprite theBar;

	private int r=2; //Radius of this item.
	private int angle=0; //0-359
	private int speed=300; //300->3.00
	//fractional part of the moved distance.
	private int dx=0; //-99-99
	private int dy=0; //Need *100, for speed. (/100)
	

	/**
	 * Starts moving opposite to the bar's angle, from a point offset from the stage centre along
	 * the bar's angle.
	 */
	public BulletSprite(Image bulletImage,StageCanvas stage,BarSprite bar){super(bulletImage);
		this.theStage=stage;
		this.theBar=bar;
		this.defineReferencePixel(1,1); //Center of this sprite.
		int ba=theBar.getAngle();
		// Wraps the angle back into 0-359, e.g. a bar angle of 270 gives 450, stored as 90.
		this.angle=ba+180; if(this.angle>=360){this.angle-=360;}
		//Set the first position as a slightly separated location from the bar.
		this.setRefPixelPosition(
			theStage.getCenterX()+9*9*ArkanoidXMidlet.cos(ba)/10000
		,		theStage.getCenterY()+9*9*ArkanoidXMidlet.sin(ba)/10000
		);
	}
	public int getRadius(){return this.r;}
	public int getAngle(){return this.angle;}
	/**
	 * Adds this frame's movement to the remainders and moves by whole pixels only, so speeds below
	 * one pixel per frame still add up.
	 */
	public void updatePosition(){
		this.dx+=this.speed*ArkanoidXMidlet.cos(this.angle)/10000;
		this.dy+=this.speed*ArkanoidXMidlet.sin(this.angle)/10000;
		//Adjustment of the position.
		int tickx=this.dx/100;
		int ticky=this.dy/100;
		// Java's % keeps the sign, so the remainders stay in -99..99. For example, dx=250 moves 2
		// and keeps 50, and dx=-130 moves -1 and keeps -30.
		this.dx=this.dx%100;
		this.dy=this.dy%100;
		//Update the Sprite position.
		this.move(tickx,ticky);
		//Collision check with the wall.
		int x=this.getRefPixelX();
		int y=this.getRefPixelY();
		if((x<=2 && this.angle>90 && this.angle<270)||
				x<theStage.getCenterX()*2-2 || this.angle<90 || this.angle>270){
		}
		if((y<=2 && this.angle>180)||
				y<theStage.getCenterY()*2-2 || this.angle<180){
		}
		return;
	}
	public void setAngle(int newAngle){
		this.angle=newAngle;
	}
}
