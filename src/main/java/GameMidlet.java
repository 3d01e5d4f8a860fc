import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 游戏主程序类
 * 继承自MIDlet，是MIDP应用程序的入口点
 */
public class GameMidlet extends MIDlet
{
  public boolean running = true; //游戏运行状态标志
  public Display display; //显示对象，用于管理屏幕显示
  /**
   * One canvas is built in the constructor and kept in a static field, so every later startApp
   * shows the same canvas again.
   */
  static GameCanvas2 canvas; //游戏画布对象
  
  public GameMidlet() {
    this.display = Display.getDisplay(this); //获取显示对象
    canvas = new GameCanvas2(this); //创建游戏画布
  }
  
  /**
   * 程序启动回调方法
   * @throws MIDletStateChangeException
   */
  protected void startApp() throws MIDletStateChangeException {
    display.setCurrent(canvas); //设置当前显示画布
  }
  
  /**
   * 程序暂停回调方法
   */
  protected void pauseApp() {
    canvas.suspendGame(); //暂停游戏
  }
  
  /**
   * 程序销毁回调方法
   * @param unconditional 是否无条件销毁
   * @throws MIDletStateChangeException
   */
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // Any exception from quit is swallowed, so destroyApp never throws MIDletStateChangeException
    // because of it.
    try {
      canvas.quit(); //退出游戏
    } catch (Exception e) {
      //忽略退出时的异常
    }
  }
}
