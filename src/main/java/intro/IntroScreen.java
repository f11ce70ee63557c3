/*
 * Reveals a logo tile by tile, in shuffled order, over a framed background. The constructor cuts
 * the logo into 8-pixel tiles and shuffles the order in which they appear. run is meant for its
 * own thread: every 50 ms it reveals a growing batch of tiles, starts one IntroTask once all tiles
 * show, and repaints until stop. paint copies the buffer that setCachedImage fills, so
 * setCachedImage has to be called before the first paint.
 */
package intro;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.GameScreen;

public class IntroScreen extends GameScreen implements Runnable {

	private boolean running;
	/**
	 * Tile numbers in reveal order; tile n sits at column n % cols and row n / cols of the logo.
	 */
	private byte[] order;
	private boolean[] revealed;
	private int revealedCount;
	private int rows;
	private int cols;
	private Image bgImage;
	private Image logoImage;
	private int logoWidth;
	private int logoHeight;
	private int offsetX;
	private int offsetY;
	private Image buffer;
	private final Object lock;
	private int width;
	private int height;

	/**
	 * Returns null instead of a screen when either image resource fails to load.
	 */
	public static final IntroScreen create() {
		Image bg = null;
		Image logo = null;
		try {
			bg = Image.createImage("/lib-intro_bg.png");
			logo = Image.createImage("/lib-intro_ralvidor_logo.png");
		} catch (Exception e) {
			return null;
		}
		return new IntroScreen(bg, logo);
	}

	private IntroScreen() {
		running = true;
		offsetX = 8;
		offsetY = 8;
		buffer = null;
		lock = new Object();
	}

	private IntroScreen(Image background, Image image) {
		running = true;
		offsetX = 8;
		offsetY = 8;
		buffer = null;
		lock = new Object();
		bgImage = background;
		logoImage = image;
		width = getWidth();
		height = getHeight();

		if (background == null)
			throw new NullPointerException();

		logoWidth = logoImage.getWidth();
		logoHeight = logoImage.getHeight();

		// Logo edges that are not a multiple of 8 are cut off: a 100x60 logo gives 7 rows and 12
		// columns.
		rows = logoHeight / 8;
		cols = logoWidth / 8;

		order = new byte[rows * cols];
		for (int i = 0; i < order.length; i++)
			order[i] = (byte) i;

		revealed = new boolean[rows * cols];
		for (int i = 0; i < revealed.length; i++)
			revealed[i] = false;

		// Shuffle the reveal order of the 8x8 logo tiles twice
		Random r = new Random();
		for (int h = 0; h < 2; h++) {
			for (int i = 0; i < order.length; i++) {
				// Masking the sign bit keeps the random value non-negative, so j falls in
				// i..length-1; with 40 tiles and i = 10, j is 10 to 39.
				int j = i + (r.nextInt() & 0x7fffffff) % (order.length - i);
				byte tmp = order[j];
				order[j] = order[i];
				order[i] = tmp;
			}
		}

		// Centers the largest grid of 32-pixel cells that fits: a 176-pixel width gives a
		// 160-pixel frame and an offsetX of 8.
		int w = width / 32 * 32;
		int h = height / 32 * 32;
		offsetX = (width - w) / 2;
		offsetY = (height - h) / 2;
	}

	public final void run() {
		int frames = 1;
		Thread secondTask = null;
		while (running) {
			try {
				long time = System.currentTimeMillis();

				// The bound f <= frames reveals frames + 1 tiles per tick, so batches grow 2, 3, 4
				// and so on, and the revealedCount check stops at the last tile.
				for (int f = 0; f <= frames && revealedCount < order.length; f++) {
					byte pos = order[revealedCount++];
					revealed[pos] = true;
				}
				frames++;

				if (revealedCount >= order.length && secondTask == null) {
					secondTask = new Thread(new IntroTask(this));
					secondTask.start();
				}

				refresh();

				// If the tick took longer than 50 ms, the sleep time is negative and Thread.sleep
				// throws IllegalArgumentException; the outer catch swallows it and the loop goes
				// on to the next tick.
				time = 50 - (System.currentTimeMillis() - time);
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
				}

			} catch (Exception e) {
			}
		}
	}

	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());

		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < revealed.length; i++)
			if (revealed[i]) {
				byte pos = order[i];
				int x = pos % cols * 8;
				int y = pos / cols * 8;
				drawPiece(g, logoImage, x + (width - logoWidth >> 1),
						y + (height - logoHeight >> 1), 8, 8, x, y);
			}
	}

	/**
	 * Treats bgImage as a 3x3 sheet of 32-pixel cells, placing corners, edges and centre to build
	 * a frame of width/32 by height/32 cells; a 176-pixel width gives 5 columns at x 8, 40, 72,
	 * 104 and 136.
	 */
	private void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		int w = width / 32;
		int h = height / 32;

		drawPiece(g, bgImage, offsetX, offsetY, 32, 32, 0, 0);
		int x = 32 + offsetX;
		int y = offsetY;
		int w2 = w - 2;
		int h2 = h - 2;
		for (int i = 0; i < w2; i++) {
			drawPiece(g, bgImage, x, y, 32, 32, 32, 0);
			x += 32;
		}
		drawPiece(g, bgImage, (width - offsetX) - 32, offsetY, 32, 32, 64, 0);

		y += 32;
		for (int j = 0; j < h2; j++) {

			drawPiece(g, bgImage, offsetX, y, 32, 32, 0, 32);
			drawPiece(g, bgImage, (width - offsetX) - 32, y, 32, 32, 64, 32);
			x = 32 + offsetX;

			for (int i = 0; i < w2; i++) {
				drawPiece(g, bgImage, x, y, 32, 32, 32, 32);
				x += 32;
			}
			y += 32;
		}
		drawPiece(g, bgImage, offsetX, (height - 32 - offsetY), 32, 32, 0, 64);
		drawPiece(g, bgImage, (width - offsetX) - 32, (height - 32 - offsetY),
				32, 32, 64, 64);

		x = 32 + offsetX;
		y = (height - 32 - offsetY);
		for (int i = 0; i < w2; i++) {
			drawPiece(g, bgImage, x, y, 32, 32, 32, 64);
			x += 32;
		}
	}

	public final void setCachedImage(Image cached) {
		buffer = cached;
		Graphics g = cached.getGraphics();
		g.setColor(0);
		g
				.fillRect(0, 0, cached.getWidth(),
						cached.getHeight());
		drawBackground(g);
	}

	// Draws the w x h region at (u, v) of img at (x, y), keeping the current clip
	private void drawPiece(Graphics g, Image img, int x, int y, int w, int h,
			int u, int v) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		g.setClip(x, y, w, h);
		// Shifting the image by (u, v) puts that cell at (x, y), and the clip hides the rest of
		// the sheet.
		g.drawImage(img, x - u, y - v, Graphics.TOP | Graphics.LEFT);

		g.setClip(cx, cy, cw, ch);
	}

	public final void stop() {
		running = false;
	}
}
