import javax.microedition.lcdui.Image;

/**
 * 图标条目类，用于表示游戏中的图标资源
 */
public final class IconEntry
{
  /**
   * A short id holds only -32768 to 32767.
   */
  public short id; //图标ID
  public String label; //图标标签
  public Image image; //图标图片
}
