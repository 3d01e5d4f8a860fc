/*
 * Shows a sequence of splash images while the game's data loads. loadFrames reads one image per
 * name in canvas.entries, advancing the loading bar after each, and only then sets the menu state
 * that lets paintFrame draw. update advances one frame every 65 ticks; once the frames run out, or
 * there are none, finish runs every data loader in a fixed order with a progress step after each,
 * and the canvas is switched to screen 0. A key press during the splash forces the next update to
 * advance at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements Screen
{
	GameCanvas2 canvas;
	static SplashScreen instance = null;

	int timer = 0;

	Image[] frames;
	int frameIndex = 0;

	public static SplashScreen getInstance(GameCanvas2 canvas_)
	{
		if (instance == null)
		{
			instance = new SplashScreen(canvas_);
		}
		return instance;
	}

	public SplashScreen(GameCanvas2 canvas_)
	{
		canvas = canvas_;
	}

	/**
	 * Drops the frames, the singleton and the canvas's entry list so getInstance builds a fresh
	 * screen next time.
	 */
	public void release()
	{
		frames = null;
		instance = null;
		canvas.entries = null;
		System.gc();
	}

	public void loadFrames()
	{
		frames = new Image[ canvas.entries.length ];

		GameCanvas.addProgress(1, false);

		for (int i = 0; i < frames.length; i++)
		{
			// Entry names are resolved from the resource root by prefixing "/".
			frames[i] = GraphicsUtil.ensureImage( frames[i], "/"+canvas.entries[i]);
			GameCanvas.addProgress(1, false);
		}

		GameCanvas.loadArrowImages();

		GameCanvas.addProgress(1, false);

		GameCanvas.loadImages();

		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, false);

		GameCanvas.menuState = 92;
	}

	void finish()
	{

		GameCanvas.loadMapManConfig();
		GameCanvas.addProgress(1, false);

		GameCanvas.loadManConfig();
		GameCanvas.addProgress(1, false);

		Quest.load(canvas);
		GameCanvas.addProgress(1, false);

		Equipment.load(canvas);
		GameCanvas.addProgress(1, false);

		Fighter.loadMonsters(canvas);
		GameCanvas.addProgress(1, false);

		WorldMap.loadPoints(canvas);
		GameCanvas.addProgress(1, false);

		GameCanvas.addProgress(1, false);

		GameCanvas.addProgress(1, false);

		Settings.load(canvas);
		GameCanvas.addProgress(1, false);

		Resources.load(canvas);
		GameCanvas.addProgress(1, false);

		ExitMenuScreen.loadExitUrls(canvas);
		GameCanvas.addProgress(1, false);
		GameCanvas.loadHints(canvas);
		GameCanvas.addProgress(1, false);

		DataLoader.load(canvas);
		GameCanvas.addProgress(1, true);

	}

	public void update()
	{
		if (frames == null || (frameIndex > 0 && frameIndex >= frames.length)) {
			finish();
			canvas.pendingAction = 1;
			canvas.screenId = 0;
			return;
		}
		if (frames.length <= 0) {
			finish();
			canvas.pendingAction = 1;
			canvas.screenId = 0;
			return;
		}

		timer++;
		// 65 ticks per frame; skip sets timer to 999 so this test passes on the next update.
		if (timer >= 65)
		{
			frameIndex++;
			timer = 0;

			if (frameIndex >= frames.length) {
				finish();
				canvas.pendingAction = 1;
				canvas.screenId = 0;

			}
		}
	}

	void paintFrame(Graphics g)
	{
		if (frames == null || (frameIndex > 0 && frameIndex >= frames.length))
			return;
		if (GameCanvas.menuState != 92) return;

		if (frames.length <= 0) {
			g.setColor(255,255,255);
			g.fillRect(0,0, canvas.getWidth(), canvas.getHeight());
		} else {
		g.setColor(255,255,255);
		g.fillRect(0,0, canvas.getWidth(), canvas.getHeight());
		// Subtraction binds tighter than the shift, so each coordinate is half the leftover space,
		// centring the image.
		g.drawImage( frames[frameIndex], canvas.getWidth()-frames[frameIndex].getWidth() >> 1, canvas.getHeight() - frames[frameIndex].getHeight() >> 1, 0);
		}
	}

	public void paint(Graphics g)
	{
		switch (GameCanvas.menuState)
		{
		case 15:
			GameCanvas.drawLoadingScreen( g );
			break;
		case 92:
			paintFrame( g );
			break;
		}


	}

	/**
	 * Draws the sx,sy region of img at dx,dy by clipping, then restores a full-screen clip.
	 */
	public void drawClipped(Graphics g, Image img, int dx, int dy, int sx, int sy, int width, int height )
	{
		g.setClip( dx, dy, width, height );
		g.drawImage( img, dx - sx, dy - sy, 0);
		g.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
	}

	public void onKeyPressed(int keyCode)
	{
	}
	public void onHide()
	{
	}
	public void onShow()
	{
	}
	public void skip(int keyCode)
	{
		if (GameCanvas.menuState == 92)
			timer = 999;
	}

}
