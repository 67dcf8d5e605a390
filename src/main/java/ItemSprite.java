import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class  ItemSprite extends Sprite {
	private StageCanvas theStage;

	private int r=4; //Radius of this item.
	private int angle=0; //0-359
	private int speed=150; //1.5
	public int mode=1;
	//fractional part of the moved distance.
	private int dx=0; //-99-99
	private int dy=0; //Need *100, for speed. (/100)
	
	/**
	 * The reference pixel (3,3) is the centre used for position, with radius 4.
	 */
	public ItemSprite(Image itemImage,StageCanvas stage){
		super(itemImage);
		theStage=stage;
		this.defineReferencePixel(3,3);
	}
	public int getRadius(){return this.r;}
	public int getAngle(){return this.angle;}
	/**
	 * Same fixed-point step as the bullet: speed 150 moves half as fast as the bullet's 300.
	 */
	public void updatePosition(){
		this.dx+=this.speed*ArkanoidXMidlet.cos(this.angle)/10000;
		this.dy+=this.speed*ArkanoidXMidlet.sin(this.angle)/10000;
		//Adjustment of the position.
		int tickx=this.dx/100;
		int ticky=this.dy/100;
		// The remainders keep their sign and stay in -99..99, e.g. dy=-250 moves -2 and keeps -50.
		this.dx=this.dx%100;
		this.dy=this.dy%100;
		//Update the Sprite position..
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
