/*
 * Fills the canvas white and draws one image centred on it; the constructor that takes the image
 * also turns on full-screen mode, while the no-argument one leaves image null until it is
 * assigned.
 */
package intro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.GameScreen;

public class SplashScreen extends GameScreen {

	public Image image;
	private int backgroundColor;

	public SplashScreen() {
		backgroundColor = 0xFFFFFF;
	}

	public SplashScreen(Image splashImage) {
		backgroundColor = 0xFFFFFF;
		image = splashImage;
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.drawImage(image, getWidth() / 2, getHeight() / 2,
				Graphics.VCENTER | Graphics.HCENTER);
		
	}
}
