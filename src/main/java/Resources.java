import javax.microedition.lcdui.Image;

/**
 * 场景图块资源：图块尺寸、图块表图片及每种图块能否通行，由 /option/tile.txt 读入
 */
public class Resources
{
  static int tileWidth = 16; //图块宽度（像素）
  static int tileHeight = 16; //图块高度（像素）
  static String sheetPath; //图块表图片路径
  static Image sheet; //图块表图片，loadMap 时按需加载
  static boolean[] passable; //每种图块能否通行，按图块号索引

  /**
   * 加载图块配置
   * @param canvas 游戏画布
   */
  static void load(GameCanvas2 canvas)
  {
    // Layout, each line ending in CRLF: "@count=N" (number of tile kinds), "@width=..",
    // "@height=..", "@image=<png path>", "@pass=<N digits, 1 passable, 0 blocked>".
    String str = canvas.readResourceText("/option/tile.txt");
    int count = Integer.parseInt(GameCanvas.tagValue(str, "count", 0));
    tileWidth = Integer.parseInt(GameCanvas.tagValue(str, "width", 0));
    tileHeight = Integer.parseInt(GameCanvas.tagValue(str, "height", 0));
    sheetPath = GameCanvas.tagValue(str, "image", 0);
    String pass = GameCanvas.tagValue(str, "pass", 0);
    passable = new boolean[count];
    for (int i = 0; i < count && i < pass.length(); i++) {
      passable[i] = pass.charAt(i) == '1';
    }
  }
}
