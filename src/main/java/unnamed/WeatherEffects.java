/*
 * Animates one falling particle for a weather overlay: a white streak, a raindrop with occasional
 * lightning, or a flower. Each draw method first advances the shared x, y, resetY, fallSpeed and
 * step fields, respawning the particle once it passes resetY and wrapping it horizontally, and
 * then paints it. The images are static and loaded once for all instances. All three init methods
 * overwrite the same position fields, so after construction they hold initFlower's values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WeatherEffects {

	private int x, y, resetY, fallSpeed, step;
	
	/**
	 * Horizontal drift is step * speedScale / 10 in integer math: with the default of 1 and a step
	 * of at most 4 it is 0, while speedScale 3 with step 4 gives 1 pixel per frame.
	 */
	public static int speedScale = 1;

	public WeatherEffects() {
		randomizeStreak();
		initRain();
		initFlower();
	}

	public void randomizeStreak() {
		x = Math.abs(GameCanvas.random.nextInt()) % iApp.screenWidth + 2;
		y = Math.abs(GameCanvas.random.nextInt()) % iApp.screenHeight + 10;
		// resetY lies in the bottom 30 rows: with screenHeight 320 it is between 290 and 319.
		resetY = Math.abs(GameCanvas.random.nextInt()) % 30 + (iApp.screenHeight - 30);

		fallSpeed = Math.abs(GameCanvas.random.nextInt()) % 3 + 1;

		step = Math.abs(GameCanvas.random.nextInt()) % 4 + 1;
	}

	private void respawnStreak() {	
		// Without Math.abs the remainders can be negative, so a respawned particle may start above
		// the top edge or left of the screen, where the wrap below moves it back in.
		y = GameCanvas.random.nextInt() % iApp.screenHeight + 10;
		x = GameCanvas.random.nextInt() % iApp.screenWidth + 30;
		fallSpeed = Math.abs(GameCanvas.random.nextInt()) % 3 + 1;
		step = Math.abs(GameCanvas.random.nextInt()) % 4 + 1;
	}

	private void advanceStreak() {
		if (y > resetY) {
			respawnStreak();
		}
		if (x > iApp.screenWidth + 5) {
			x = x - (iApp.screenWidth + 5);
		} 
		if (x <-5) {
			x = x + (iApp.screenWidth + 5);
		}
		
		x = x + (step * speedScale / 10);
		y = y + (fallSpeed);
		
	}

	public void drawStreak(Graphics g) {
		advanceStreak();
		g.setColor(0xffffff);
		// The start point shifts by -2 to 2 pixels each frame, giving a short flickering
		// horizontal line.
		g.drawLine((x + GameCanvas.random.nextInt() % 3), y, x, y);
	}
	public static Image flowerImg = null;
	public static Image rainImg1 = null;
	public static Image rainImg2 = null;
	public static Image lightningImg1 = null;
	public static Image lightningImg2 = null;

	/*******************************************************************
	 * 雨滴效果
	 */
	public void initRain() {
		if (rainImg1==null||rainImg2==null||lightningImg1==null||lightningImg2==null) {
			try{
				rainImg1=Image.createImage("/effect/rain1.png");
				rainImg2=Image.createImage("/effect/rain2.png");
				lightningImg1=Image.createImage("/effect/lei1.png");
				lightningImg2=Image.createImage("/effect/lei2.png");	
			}catch	(java.io.IOException e){ }		
		}
		
		x = Math.abs(GameCanvas.random.nextInt()) % iApp.screenWidth + 2;
		y = Math.abs(GameCanvas.random.nextInt()) % iApp.screenHeight + 10;
		resetY = Math.abs(GameCanvas.random.nextInt()) % 30 + (iApp.screenHeight - 30);

		fallSpeed = 5;

		step = Math.abs(GameCanvas.random.nextInt()) % 2 + 1;
	}

	private void respawnRain() {	
		y = GameCanvas.random.nextInt() % iApp.screenHeight + 10;
		x = GameCanvas.random.nextInt() % iApp.screenWidth + 30;
		fallSpeed = 5;
		step = Math.abs(GameCanvas.random.nextInt()) % 2 + 1;
	}

	private void advanceRain() {
		if (y > resetY) {
			respawnRain();
		}
		if (x > iApp.screenWidth + 5) {
			x = x - (iApp.screenWidth + 5);
		} 
		if (x <-5) {
			x = x + (iApp.screenWidth + 5);
		}
		x = x + (step * speedScale / 10);
		y = y + (fallSpeed );
		
	}

	public void drawRain(Graphics g) {
		advanceRain();
		if(rainImg1!=null||rainImg2!=null)
		{
			// nextInt() % 2 gives -1, 0 or 1, and in the -1 case no drop is drawn that frame.
			switch (GameCanvas.random.nextInt() % 2) {
			case 0:
				g.drawImage(rainImg1, x, y, 0);
				break;
			case 1:
				g.drawImage(rainImg2, x, y, 0);
				break;
			}
		}
		if(lightningImg1!=null||lightningImg2!=null){
			// Only remainders 0 and 1 out of the range -199 to 199 draw lightning, centred on the
			// screen.
			switch (GameCanvas.random.nextInt() % 200) {
			case 0:
				g.drawImage(lightningImg1, (iApp.screenWidth-lightningImg1.getWidth())/2, (iApp.screenHeight-lightningImg1.getHeight())/2, 0);
				break;
			case 1:
				g.drawImage(lightningImg2, (iApp.screenWidth-lightningImg2.getWidth())/2, (iApp.screenHeight-lightningImg2.getHeight())/2, 0);
				break;
			}
			
		}
	}

	/*******************************************************************
	 * 花朵效果
	 */
	public void initFlower() {
		if (flowerImg==null) {
			try{flowerImg=Image.createImage("/effect/hua.png");
			}catch	(java.io.IOException e){  System.out.println("flowerImg=null");}		
		}
		
		x = Math.abs(GameCanvas.random.nextInt()) % iApp.screenWidth + 2;
		y = Math.abs(GameCanvas.random.nextInt()) % iApp.screenHeight + 10;
		resetY = Math.abs(GameCanvas.random.nextInt()) % 30 + (iApp.screenHeight - 30);

		fallSpeed = Math.abs(GameCanvas.random.nextInt()) % 3 + 1;

		step = Math.abs(GameCanvas.random.nextInt()) % 2 + 1;
	}

	private void respawnFlower() {	
		y = GameCanvas.random.nextInt() % iApp.screenHeight + 10;
		x = GameCanvas.random.nextInt() % iApp.screenWidth + 30;
		fallSpeed = Math.abs(GameCanvas.random.nextInt()) % 3 + 1;
		step = Math.abs(GameCanvas.random.nextInt()) % 4 + 1;
	}

	private void advanceFlower() {
		if (y > resetY) {
			respawnFlower();
		}
		if (x > iApp.screenWidth + 5) {
			x = x - (iApp.screenWidth + 5);
		} 
		if (x <-5) {
			x = x + (iApp.screenWidth + 5);
		}
		x = x + (step * speedScale / 10);
		y = y + (fallSpeed);
		
	}

	public void drawFlower(Graphics g) {
		advanceFlower();
		// The 15 by 18 clip shows one 15-pixel-wide frame of the image; offsets of 0, -15 and -30
		// pick the first, second or third frame, and a negative remainder draws nothing.
		g.setClip(x, y, 15, 18);
		 if(flowerImg!=null)
		{
			switch (GameCanvas.random.nextInt()%3) {
			case 0:
				g.drawImage(flowerImg, x, y, 0);
				break;
			case 1:
				g.drawImage(flowerImg, x-15, y, 0);
				break;
			case 2:
				g.drawImage(flowerImg, x-30,y, 0);
				break;
			
			}
		}
		// Restores the full-screen clip so later drawing is not confined to the flower.
		g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
	}

}
