import java.util.Vector;

/**
 * 游戏对象基类，保存位置、动作帧及附加条目数据
 */
public class Widget
{
  
  
  GameCanvas game; //所属游戏画布
  int row; //行索引
  int lastFrame = 0; //上一帧
  int facing; //朝向
  int elapsed; //当前动作内的帧计数
  int cursorY = 0; //光标Y坐标
  int state = 0; //组件状态
  boolean enabled = true; //是否启用
  int posX = 0; //X坐标
  int posY = 0; //Y坐标
  Vector lines; //文本行内容
  Vector entries; //条目数据
  int width; //宽度
  int height; //高度
  int currentIndex = 0; //当前动作索引
  int kind; //组件类型
  boolean focused = false; //是否有焦点
  boolean pressed = false; //是否被按下
  Item target = null; //关联的目标对象
  int savedLastFrame; //当前动作结束后恢复的lastFrame
  
  /**
   * 设置当前动作，超出动作数量时回到第0个动作
   * @param action 动作索引
   * @param ani 动画对象
   */
  void setFrame(int action, Animation ani) { if (action >= Animation.getActionCount(ani)) { this.elapsed = 0; this.currentIndex = 0; return; } if (action != this.currentIndex) this.elapsed = 0; this.currentIndex = action; }
  
  /**
   * 构造函数
   * @param game 所属游戏画布
   * @param x X坐标
   * @param y Y坐标
   * @param width 宽度
   * @param type 类型
   * @param lines 文本行
   * @param height 高度
   */
  public Widget(GameCanvas game, int x, int y, int width, int type, Vector lines, int height) {
    this.game = game;
    this.posX = x;
    this.posY = y;
    this.width = width;
    this.kind = type;
    this.lines = lines;
    this.height = height;
  }
  
  /**
   * 设置文本行内容
   * @param lines 文本行
   */
  void setLines(Vector lines) {
    // The new lines are stored only while GameCanvas.menuState is 2; in any other state the call
    // is ignored.
    if (GameCanvas.menuState == 2)
      this.lines = lines;
  }
  
  /**
   * 添加条目
   * @param data 条目数据
   */
  void addEntry(Vector data)
  {
    // The entry list is created on the first add, so findEntry returns null until an entry exists.
    if (this.entries == null) {
      this.entries = new Vector();
    }
    this.entries.addElement(data);
  }
  
  /**
   * 查找条目
   * @param id 条目ID
   * @return 条目数据
   */
  Vector findEntry(int id)
  {
    Vector entry;
    if (this.entries == null) { return null;
    }
    int count = this.entries.size();
    for (int i = 0; i < count; i++) {
      entry = (Vector)this.entries.elementAt(i);
      // Null or empty entries are skipped. Element 0 must be a decimal integer string, otherwise
      // parseInt throws NumberFormatException.
      if ((entry != null) && (entry.size() != 0))
      {

        if (Integer.parseInt((String)entry.elementAt(0)) == id) {
          // The first matching entry wins, so a later entry with a duplicate id is never returned.
          return entry;
        }
      }
    }
    return null;
  }
}
