import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game's SMS billing and advert service, which cannot be had here. It always
 * answers "not paid": whatever it gates stays locked. Only the members the game calls are here.
 */
public class AdRenderer
{
	/** Billing state the save record keeps; nothing here changes it. */
	static int index;
	static int adCount;
	static int adState;
	static boolean adShown;
	static boolean adPlayed;
	static boolean adPaused;
	static boolean adLoaded;

	/** The billing page (menu state 83): nothing to show. */
	static void paint(Graphics g)
	{
	}

	/** Buying more when gold is short: not paid. */
	static void showNoMoney()
	{
		GameCanvas.showDialog("金币不足", null);
	}

	/** Buying what the character panel lacks: not paid. */
	static void open()
	{
		GameCanvas.showDialog("未付费，暂时不能使用", null);
	}

	/** The paid instant win in battle: not paid. */
	static void showPunishAd(GameCanvas game)
	{
		GameCanvas.showDialog("未付费，暂时不能使用", null);
	}

	/** Paying to go on after a lost battle: not paid, so the loss stands. */
	static void showAdPrompt(GameCanvas game, Object unused)
	{
		game.depositGold();
	}
}
