import javax.microedition.lcdui.Graphics;

/**
 * A title screen that GameCanvas2 shows: SplashScreen, then ExitMenuScreen. Ticks and keys are
 * handed to each one by its own methods, so only what both have in common is here.
 */
public interface Screen
{
	void paint(Graphics g);

	void onShow();

	void onHide();

	void release();
}
