/**
 * Each move drifts the cloud down and left by random steps, and respawns it at random above and to
 * the right once x drops below -10 or y passes 320.
 */
public class Cloud{
	int height=GraphicsUtil.nextRandomInt(GameCanvas.random, 6);
	int offsetX=GraphicsUtil.nextRandomInt(GameCanvas.random, 120)+160;
	int offsetY=-GraphicsUtil.nextRandomInt(GameCanvas.random, 100);
	
	void move(){
		offsetY+=(GraphicsUtil.nextRandomInt(GameCanvas.random, 3)+2);
		offsetX-=(GraphicsUtil.nextRandomInt(GameCanvas.random, 4)+1);
		if(offsetX<-10||offsetY>320){
			offsetX=GraphicsUtil.nextRandomInt(GameCanvas.random, 120)+160;
			offsetY=-GraphicsUtil.nextRandomInt(GameCanvas.random, 100);
		}
	}
}
