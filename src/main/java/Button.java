/**
 * 按钮类，继承自Widget类
 */
public class Button
  extends Widget
{
  int price; //价格
  int count; //数量
  
  String title = ""; //按钮标题
  
  public Button(GameCanvas canvas, int x, int y, int price, int count, int width, int type, int height, String title)
  {
    // Widget takes type after width and height last, so the arguments are reordered; a button
    // starts with no text lines.
    super(canvas, x, y, width, type, null, height);
    this.price = price;
    this.count = count;
    this.title = title;
  }
}
