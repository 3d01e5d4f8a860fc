/*
 * Shows a scrollable world map of named points and lets the player pick one to enter. loadPoints
 * parses a text resource into the static points array, which every other method indexes, so it
 * must run before show. show frees the canvas's images and sprites, builds the single instance and
 * sets menuState to 72. While the map is open, onKey moves the cursor, update steps the countdown
 * and any automatic walk, and drawMap renders. Cursor moves go through clampView, which turns a
 * map position into a scroll offset, and findPointAt, which sets selectedPoint. The map closes
 * through exit, back to returnState, or through enterMap, which loads the chosen scene and saves.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 大地图类，用于显示游戏中的世界地图
 */
public class WorldMap
{
  /**
   * The only instance; show creates it when null, and release, exit and enterMap clear it.
   */
  static WorldMap instance; //单例实例
  /**
   * Static so that the static exit can reach the canvas; the constructor assigns it before show
   * reads the player through it.
   */
  static GameCanvas game; //所属游戏画布
  
  Image pointImage; //地图点图片
  Image pointGrayImage; //灰色地图点图片
  /**
   * Captured by show and written back by exit and enterMap, so facing changes made on the map do
   * not carry over.
   */
  static int savedRow; //打开地图前保存的玩家朝向
  static int returnState = -1; //返回状态
  
  /**
   * -1 on both axes means no automatic move is pending; while either is set, onKey ignores every
   * key except -6 and update walks toward them.
   */
  int targetX = -1; //目标X坐标
  int targetY = -1; //目标Y坐标
  /**
   * Pixels per key press or per update step; openAt sets 6, or 1 in travel mode.
   */
  int stepSize = 4; //移动步长
  
  static int targetId; //目标ID
  
  boolean ready = false; //是否就绪
  
  /**
   * Where the map was opened; in normal mode the player marker stays here while the arrow follows
   * the cursor.
   */
  int homeX = 0; //主位置X坐标
  int homeY = 0; //主位置Y坐标
  int focusIndex = 0; //焦点索引
  
  /**
   * Map bounds in pixels: key moves hold the cursor within 0..240 and 0..320, and clampView
   * scrolls against these sizes.
   */
  static int mapWidth = 240; //地图宽度
  static int mapHeight = 320; //地图高度
  /**
   * The screen size, capped at 240 by 320 in openAt.
   */
  static int viewWidth; //视口宽度
  static int viewHeight; //视口高度
  
  /**
   * Half the view size; clampView keeps the cursor at this point except near the map edges.
   */
  int centerX; //中心X坐标
  int centerY; //中心Y坐标
  int currentX; //当前X坐标
  int currentY; //当前Y坐标
  
  /**
   * Zero or negative after clampView; drawMap subtracts their absolute value from map coordinates.
   */
  int offsetX = 0; //X偏移量
  int offsetY = 0; //Y偏移量
  
  /**
   * Index into points under the cursor, or -1 when no point is hit.
   */
  static int selectedPoint = 0; //选中的点
  
  Animation arrowAnim; //箭头动画
  int walkStep = 0; //行走步数
  boolean walking = false; //是否在行走
  int[][] route = null; //路径
  
  Image bigMap; //大地图图片
  Image[] bgImages; //背景图片数组
  
  int tick = 0; //时间计数器
  
  static MapPoint[] points; //地图点数组
  
  //地图模式常量
  public static final int MODE_NORMAL = 0; //普通模式
  public static final int MODE_TRAVEL = 1; //旅行模式
  
  static int mode = 0; //当前模式
  
  /**
   * -1 disables the countdown; while it is set, onKey ignores all keys and update exits the map
   * when it reaches zero.
   */
  int cooldown = -1; //倒计时，归零时自动退出地图
  
  /**
   * 加载地图点
   * @param canvas 游戏画布
   */
  static void loadPoints(GameCanvas2 canvas)
  {
    // Expects an @count= line, then one @world| record per point whose @id, @x, @y, @name, @sID,
    // @dx and @dy fields end at '|' and whose @dir ends at CRLF. Each search starts from the
    // previous match, so the fields must appear in this order.
    String str = canvas.readResourceText("/option/bigWorldMap.txt");
    int i = 0;int j = 0;
    
    i = str.indexOf("=", str.indexOf("@count=", i)); //查找count标记
    j = str.indexOf("\r\n", i);
    int k = Integer.parseInt(str.substring(i + 1, j)); //解析点数量
    
    points = new MapPoint[k]; //创建点数组
    
    for (int m = 0; m < points.length; m++) {
      // Searching from j, the end of the previous record, makes each pass read the next @world
      // record.
      i = str.indexOf("=", str.indexOf("@id=", str.indexOf("@world|", j))); //查找id标记
      
      j = str.indexOf("|", i);
      
      int id = Integer.parseInt(str.substring(i + 1, j)); //解析ID
      i = str.indexOf("=", str.indexOf("@x=", i));
      j = str.indexOf("|", i);
      
      int x = Integer.parseInt(str.substring(i + 1, j)); //解析X坐标
      i = str.indexOf("=", str.indexOf("@y=", i));
      j = str.indexOf("|", i);
      
      int y = Integer.parseInt(str.substring(i + 1, j)); //解析Y坐标
      i = str.indexOf("=", str.indexOf("@name=", i));
      j = str.indexOf("|", i);
      
      String name = str.substring(i + 1, j); //解析名称
      i = str.indexOf("=", str.indexOf("@sID=", i));
      int spriteId;
      j = str.indexOf("|", i);
      
      spriteId = Integer.parseInt(str.substring(i + 1, j)); //解析sID
      i = str.indexOf("=", str.indexOf("@dx=", i));
      j = str.indexOf("|", i);
      
      int dx = Integer.parseInt(str.substring(i + 1, j)); //解析dx
      i = str.indexOf("=", str.indexOf("@dy=", i));
      j = str.indexOf("|", i);
      
      int dy = Integer.parseInt(str.substring(i + 1, j)); //解析dy
      i = str.indexOf("=", str.indexOf("@dir=", i));
      j = str.indexOf("\r\n", i);
      
      String dirText = str.substring(i + 1, j); //读取dir字符串
      // Direction words become the row codes that onKey and update also use: up 0, left -1, right
      // 1, down 2; an unrecognized word keeps 0.
      int dir = 0;
      if (dirText.equals("up")) {
        dir = 0;
      } else if (dirText.equals("left")) {
        dir = -1;
      } else if (dirText.equals("right")) {
        dir = 1;
      } else if (dirText.equals("down")) {
        dir = 2; //解析方向
      }
      
      points[m] = new MapPoint(); //创建地图点
      points[m].name = name;
      points[m].id = id;
      points[m].x = x;
      points[m].y = y;
      points[m].spriteId = spriteId;
      points[m].dx = dx;
      points[m].dy = dy;
      points[m].dir = dir;
    }
  }
  
  /**
   * 查找指定坐标处的点
   * @param x X坐标
   * @param y Y坐标
   */
  void findPointAt(int x, int y)
  {
    // Passes rectsOverlap a 32 by 16 box starting 16 pixels left of the cursor and each point's 10
    // by 10 box; the first match in array order wins.
    selectedPoint = -1;
    for (int m = 0; m < points.length; m++) {
      if (game.rectsOverlap(x - 16, y, 32, 16, points[m].x, points[m].y, 10, 10))
      {
        selectedPoint = m;
        break;
      }
    }
  }
  
  /**
   * 以指定地点为中心打开地图
   * @param pointId 地点索引
   * @param option 附加参数（此处未使用）
   */
  public void openAt(int pointId, int option)
  {
    walkStep = 0;
    
    // stepSize is reset here, so travel mode moves one pixel per key press and normal mode six.
    this.stepSize = 6;
    if (mode == MODE_TRAVEL) {
      this.stepSize = 1;
    }
    
    // Caps the view at the map size, so a larger screen shows the whole map and drawMap centers
    // it.
    if (GameCanvas.screen.getWidth() > 240) {
      viewWidth = 240;
    } else
      viewWidth = GameCanvas.screen.getWidth();
    if (GameCanvas.screen.getHeight() > 320) {
      viewHeight = 320;
    } else {
      viewHeight = GameCanvas.screen.getHeight();
    }
    
    selectedPoint = pointId;
    focusIndex = selectedPoint;
    centerX = (viewWidth >> 1);
    centerY = (viewHeight >> 1);
    
    // pointId must be a valid index into points; the cursor and home both start on that point.
    this.currentX = points[selectedPoint].x;
    this.currentY = points[selectedPoint].y;
    
    clampView(this.currentX, this.currentY);
    
    this.homeX = this.currentX;
    this.homeY = this.currentY;
    
    this.walking = false;
    
    // Replaces the selectedPoint set above with the result of the hit test at the starting
    // position.
    findPointAt(this.currentX, this.currentY);
  }
  
  /**
   * 获取字符串在数组中的索引
   * @param str 字符串
   * @return 索引
   */
  static int indexOfPoint(String str)
  {
    // A substring match: returns the first point whose name occurs anywhere in str, or -1 when
    // none does.
    for (int m = 0; m < points.length; m++) {
      if (str.indexOf(points[m].name) != -1) {
        return m;
      }
    }
    return -1;
  }
  
  /**
   * 构造函数
   * @param canvas 游戏画布
   * @param pointId 点ID
   * @param option 附加参数
   * @param mode 地图模式
   * @param cooldown 自动退出倒计时，-1表示不自动退出
   * @param returnState 关闭地图后返回的状态
   */
  public WorldMap(GameCanvas canvas, int pointId, int option, int mode, int cooldown, int returnState) {
    WorldMap.returnState = returnState;
    game = canvas;
    
    pointImage = GraphicsUtil.ensureImage(pointImage, "/mappoint.png");
    pointGrayImage = GraphicsUtil.ensureImage(pointGrayImage, "/mappointhui.png");
    arrowAnim = new Animation("/jian.ani");
    
    WorldMap.mode = mode;
    // openAt, called at the end, resets stepSize anyway and picks 1 in travel mode.
    if (WorldMap.mode == MODE_NORMAL) {
      this.stepSize = 6;
    } else {
      this.stepSize = 6;
    }
    
    this.cooldown = cooldown;
    
    // These values are replaced by clampView once openAt runs below.
    this.offsetX = (viewWidth - mapWidth >> 1);
    this.offsetY = (viewHeight - mapHeight >> 1);
    
    selectedPoint = pointId;
    openAt(pointId, option);
  }
  
  /**
   * 夹紧视口到指定坐标
   * @param x X坐标
   * @param y Y坐标
   */
  void clampView(int x, int y)
  {
    int i = viewWidth;
    int j = viewHeight;
    

    // Turns the cursor position into an offset that keeps the cursor centered, clamped at the map
    // edges and negated for drawing. Example with a 176-wide view (centerX 88): x 150 gives 62,
    // under the limit 64, so offsetX is -62; x 200 gives 112, so -64; x 40 gives -48, so 0.
    this.offsetX = (x - this.centerX);
    if (this.offsetX <= 0)
      this.offsetX = 0;
    else if (this.offsetX >= mapWidth - i) {
      this.offsetX = (-1 * (mapWidth - i));
    } else
      this.offsetX *= -1;
    this.offsetY = (y - this.centerY);
    if (this.offsetY <= 0)
      this.offsetY = 0;
    else if (this.offsetY >= mapHeight - j) {
      this.offsetY = ((mapHeight - j) * -1);
    } else
      this.offsetY *= -1;
  }
  
  /**
   * 绘制光标
   * @param g 图形对象
   * @param x X坐标
   * @param y Y坐标
   */
  void drawCursor(Graphics g, int x, int y) {
    int color = g.getColor();
    g.setColor(0, 0, 255);
    // Three squares shrink from 20 to 1 pixels as frameTick advances, their phases shifted by 15
    // and 25 ticks; at frameTick 7 the sizes are 13, 18 and 8.
    int size = 20 - GameCanvas.frameTick % 20;
    g.drawRect(x - (size >> 1), y - (size >> 1), size, size);
    g.setColor(255, 0, 0);
    size = 20 - (GameCanvas.frameTick + 15) % 20;
    g.drawRect(x - (size >> 1), y - (size >> 1), size, size);
    g.setColor(0, 255, 0);
    size = 20 - (GameCanvas.frameTick + 25) % 20;
    g.drawRect(x - (size >> 1), y - (size >> 1), size, size);
    
    g.setColor(color);
  }
  
  /**
   * 绘制玩家角色标记
   * @param g 图形对象
   * @param x X坐标
   * @param y Y坐标
   */
  void drawMarker(Graphics g, int x, int y) {
    // Uses the player's current action index and elapsed frame; the last argument comes from
    // GraphicsUtil.isNoValue on the player's row.
    Animation.draw(game.getObjectSprite(game.player), g, x, y, game.player.currentIndex, game.player.elapsed, GraphicsUtil.isNoValue(game.player.row));
  }
  
  /**
   * 获取背景图片
   * @return 图片对象
   */
  Image getBackground()
  {
    if (this.bigMap == null) {
      this.bigMap = GraphicsUtil.ensureImage(this.bigMap, "/bigmap.png");
    }
    
    // Also loads the two label strips read by drawPointIcon, index 0 for locked points and 1 for
    // unlocked ones; drawMap calls this before drawing any label.
    if (bgImages == null) {
      bgImages = new Image[2];
      for (int m = 0; m < 2; m++) {
        bgImages[m] = GraphicsUtil.ensureImage(bgImages[m], "/ui/bg" + m + ".png");
      }
    }
    return this.bigMap;
  }
  
  /**
   * 绘制地图
   * @param g 图形对象
   */
  void drawMap(Graphics g)
  {
    int color = g.getColor();
    
    int offX = 0;
    int offY = 0;
    
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, GameCanvas.screen.getWidth(), GameCanvas.screen.getHeight());
    // When the screen is larger than the capped view, offX and offY center the map; otherwise they
    // stay 0.
    if (GameCanvas.screen.getWidth() > 240)
      offX = (GameCanvas.screen.getWidth() - viewWidth) / 2;
    if (GameCanvas.screen.getHeight() > 320)
      offY = (GameCanvas.screen.getHeight() - viewHeight) / 2;
    g.drawImage(getBackground(), this.offsetX + offX, this.offsetY + offY, 0);
    
    for (int m = 0; m < points.length; m++) {
      int x = points[m].x;
      int y = points[m].y;
      
      // The offsets are never positive, so their absolute value is the scroll distance, and
      // subtracting it turns map coordinates into view coordinates.
      x -= Math.abs(this.offsetX);
      y -= Math.abs(this.offsetY);
      
      // Allows a 10-pixel margin past the right and bottom edges.
      if ((x >= 0) && (x < viewWidth + 10) && (y >= 0) && (y < viewHeight + 10))
      {


        if (GameCanvas.unlockFlags[m]) {
          if (selectedPoint == m) {
            // The selected unlocked point blinks: it is drawn while frameTick / 3 is even, three
            // frames on and three off.
            if (GameCanvas.frameTick / 3 % 2 == 0) {
              drawPointIcon(g, points[selectedPoint].name, x + offX, y + offY, 1);
            }
          } else {
            drawPointIcon(g, points[m].name, x + offX, y + offY, 1);
          }
        } else {
          drawPointIcon(g, points[m].name, x + offX, y + offY, 0);
        }
      }
    }
    // Normal mode draws the player at home and the arrow at the cursor; travel mode draws the
    // player at the cursor.
    if (mode == MODE_NORMAL)
    {
      drawMarker(g, this.homeX - Math.abs(this.offsetX) + 5 + offX, this.homeY - Math.abs(this.offsetY) + offY + 10);
      Animation.draw(this.arrowAnim, g, this.currentX - Math.abs(this.offsetX) + offX - Animation.getFrameSize(this.arrowAnim, 0, 0)[0] / 2, this.currentY - Math.abs(this.offsetY) + 5 + offY, 0, 
        
        GameCanvas.frameTick / 6 % Animation.getFrameCount(this.arrowAnim, 0), 
        false);
    }
    else {
      drawMarker(g, this.currentX - Math.abs(this.offsetX) + offX, this.currentY - Math.abs(this.offsetY) + offY + 10);
    }
    
    if (selectedPoint != -1) {
      String str = points[selectedPoint].name;
      
      int k = GameCanvas2.font.stringWidth(str) + 10;
      int m = GameCanvas2.font.getHeight();
      
      int n = 0;
      // The name box goes to the bottom when the cursor is in the upper half of the screen and to
      // the top otherwise.
      if (
        this.currentY - Math.abs(this.offsetY) + 6 < GameCanvas.screen.getHeight() / 2) {
        n = GameCanvas.screen.getHeight() - 10 - m;
      } else {
        n = 0;
      }
      // With k as text width plus 10, the box is k + 10 wide and ends 10 pixels from the right
      // edge; the text starts 10 pixels inside it.
      game.drawFrame(g, GameCanvas.screen.getWidth() - k - 20, n, k + 10, m + 10);
      

      g.setColor(16777215);
      g.drawString(str, GameCanvas.screen.getWidth() - k - 10, n + 5, 0);
    }
    
    if ((mode == MODE_TRAVEL) && (selectedPoint != -1)) {
      // In travel mode a banner animates at bottom center while a point is selected.
      Animation.draw(GameCanvas.bannerSprite, g, GameCanvas.screen.getWidth() >> 1, GameCanvas.screen.getHeight() - 12, 0, GameCanvas.frameTick / 4 % Animation.getFrameCount(GameCanvas.bannerSprite, 0), false);
    }
    
    g.setColor(color);
    GameCanvas.drawHud(g, true, true);
  }
  
  /**
   * 绘制点图标
   * @param g 图形对象
   * @param name 点名称
   * @param x X坐标
   * @param y Y坐标
   * @param imgIdx 图片索引
   */
  private void drawPointIcon(Graphics g, String name, int x, int y, int imgIdx)
  {
    // Each listed name picks a 66 by 15 strip at a fixed vertical offset in the chosen image and
    // shifts it left by 33, 24 or 16 pixels; other names draw nothing.
    if (name.equals("盘龙峰底")) {
      GraphicsUtil.drawImageRegion(g, bgImages[imgIdx], 0, 0, 66, 15, 0, x - 33, y, 0);
    } else if (name.equals("皇宫")) {
      GraphicsUtil.drawImageRegion(g, bgImages[imgIdx], 0, 15, 66, 15, 0, x - 16, y, 0);
    } else if (name.equals("万苦林")) {
      GraphicsUtil.drawImageRegion(g, bgImages[imgIdx], 0, 30, 66, 15, 0, x - 24, y, 0);
    } else if (name.equals("岳州城")) {
      GraphicsUtil.drawImageRegion(g, bgImages[imgIdx], 0, 45, 66, 15, 0, x - 24, y, 0);
    } else if (name.equals("落雁峰")) {
      GraphicsUtil.drawImageRegion(g, bgImages[imgIdx], 0, 60, 66, 15, 0, x - 24, y, 0);
    } else if (name.equals("衡阳城郊")) {
      GraphicsUtil.drawImageRegion(g, bgImages[imgIdx], 0, 75, 66, 15, 0, x - 33, y, 0);
    } else if (name.equals("边陲")) {
      GraphicsUtil.drawImageRegion(g, bgImages[imgIdx], 0, 90, 66, 15, 0, x - 16, y, 0);
    } else if (name.equals("麒麟峰")) {
      GraphicsUtil.drawImageRegion(g, bgImages[imgIdx], 0, 105, 66, 15, 0, x - 24, y, 0);
    }
  }
  
  /**
   * 设置目标
   * @param x X坐标
   * @param y Y坐标
   */
  void setTarget(int x, int y)
  {
    // Starts an automatic move that update carries out.
    this.targetX = x;
    this.targetY = y;
  }
  
  /**
   * 进入地图
   */
  void enterMap()
  {
    // instance must be non-null and selectedPoint a valid index, since both are dereferenced here.
    instance.release();
    instance = null;
    
    game.player.row = savedRow;
    Walker.updateFacing(game.player);
    
    GameCanvas.menuState = returnState;
    game.idleEnabled = false;
    

    game.lastCommand = selectedPoint;
    
    int x = 0;int y = 0;
    


    // The point's dx and dy are snapped to the grid before loadMap receives them with the point's
    // sprite id and direction.
    x = GameCanvas.snapToGridX(points[selectedPoint].dx);
    y = GameCanvas.snapToGridY(points[selectedPoint].dy);
    game.loadMap(points[selectedPoint].spriteId, x, y, points[selectedPoint].dir);
    // Places the player at game.heroX and heroY as they stand after loadMap, then initializes
    // slots there.
    game.player.posX = game.heroX;
    game.player.posY = game.heroY;
    game.initSlots(game.heroX, game.heroY);
    GameCanvas.resetScriptState();
    game.queueDialog(game.sceneName);
    // arriving in a scene from the map saves the game into the autosave slot (2)
    new SaveManager(game, GameCanvas.screen).saveGame(false);
  }
  
  /**
   * 到达选中的地点后进入该地图
   */
  void onArrived()
  {
    // enterMap stores the same index again, so lastCommand is set twice.
    game.lastCommand = selectedPoint;
    enterMap();
  }
  
  /**
   * 处理地图界面的按键；自动行走或倒计时期间只响应左软键
   * @param key 键值
   */
  void onKey(int key)
  {
    // Key -6 always passes; other keys pass only when no automatic move is pending. An active
    // countdown then blocks every key.
    if ((key == -6) || ((this.targetX == -1) && (this.targetY == -1)))
    {

      if (this.cooldown != -1) {
        return;
      }
      switch (key) {
      // -7 closes the map only in normal mode, but the key release is always forwarded.
      case -7: 
        if (mode == MODE_NORMAL) {
          exit();
        }
        game.onKeyReleased(key);
        break;
      case 50: 
      case -1: 
        // In travel mode each move turns the player to that direction's row code and counts an
        // action.
        if (mode == MODE_TRAVEL) {
          game.player.row = 0;
          Walker.updateFacing(game.player);
          game.actionCount += 1;
        }
        
        // The cursor is clamped to the map bounds, not the view; clampView then scrolls and
        // findPointAt updates the selection.
        this.currentY -= this.stepSize;
        if (this.currentY < 0) {
          this.currentY = 0;
        }
        
        clampView(this.currentX, this.currentY);
        findPointAt(this.currentX, this.currentY);
        break;
      case 56: 
      case -2: 
        if (mode == MODE_TRAVEL) {
          game.player.row = 2;
          Walker.updateFacing(game.player);
          game.actionCount += 1;
        }
        
        this.currentY += this.stepSize;
        if (this.currentY > mapHeight) {
          this.currentY = mapHeight;
        }
        
        clampView(this.currentX, this.currentY);
        findPointAt(this.currentX, this.currentY);
        break;
      case 52: 
      case -3: 
        if (mode == MODE_TRAVEL) {
          game.player.row = -1;
          Walker.updateFacing(game.player);
          game.actionCount += 1;
        }
        
        this.currentX -= this.stepSize;
        if (this.currentX < 0) {
          this.currentX = 0;
        }
        clampView(this.currentX, this.currentY);
        findPointAt(this.currentX, this.currentY);
        break;
      case 54: 
      case -4: 
        if (mode == MODE_TRAVEL) {
          game.player.row = 1;
          Walker.updateFacing(game.player);
          game.actionCount += 1;
        }
        
        this.currentX += this.stepSize;
        if (this.currentX > mapWidth) {
          this.currentX = mapWidth;
        }
        
        clampView(this.currentX, this.currentY);
        findPointAt(this.currentX, this.currentY);
        break;
      case 53: 
      case -5: 
      case -6: 
        if (mode == MODE_TRAVEL)
        {
          if (selectedPoint != -1)
          {
            // A locked point shows a message and returns early. An unlocked one shows a
            // confirmation prompt, or, when autoBattle is set, clears the flag and enters at once.
            if (!GameCanvas.unlockFlags[selectedPoint]) {
              GameCanvas.showDialog(points[selectedPoint].name + "暂时不能进入！", null);
              
              game.onKeyReleased(key);
              return;
            }
            

            if (!GameCanvas.autoBattle) {
              GameCanvas.enterMessage("是否前往 " + points[selectedPoint].name + " ?");

            }
            else
            {
              GameCanvas.autoBattle = false;
              onArrived();
            }
            

          }
        }
        else {
          // In normal mode any confirm key just closes the map.
          exit();
        }
        game.onKeyReleased(key);
        break;
      case 48: 
        game.enterMenuState();
        game.onKeyReleased(key);
        break;
      // Unhandled keys close the map in normal mode and are ignored in travel mode.
      default: 
        if (mode == MODE_NORMAL) {
          exit();
        }
        break; }
    }
  }
  

  /**
   * 每帧更新：处理倒计时和沿路径的自动行走
   */
  void update()
  {
    Walker.updateFrameIndex(game.player);
    
    // When the countdown reaches zero, exit runs, and the rest of this update still executes on
    // this object.
    if (this.cooldown != -1) {
      this.cooldown -= 1;
      if (this.cooldown == 0) {
        exit();
      }
    }
    
    if ((this.targetX != -1) || (this.targetY != -1)) {
      Walker.updateFacing(game.player);
      // X steps before Y, and each axis snaps to its target and clears it once the target is
      // reached or passed. Example with step 6: going from 10 toward 20 gives 16, then 22, which
      // is clamped to 20. Equal values take the else branch and snap back at once.
      if (this.targetX != -1) {
        if (this.currentX < this.targetX) {
          this.currentX += this.stepSize;
          game.player.row = 1;
          if (this.currentX >= this.targetX) {
            this.currentX = this.targetX;
            this.targetX = -1;
          }
        } else if (this.currentX >= this.targetX) {
          this.currentX -= this.stepSize;
          game.player.row = -1;
          if (this.currentX <= this.targetX) {
            this.currentX = this.targetX;
            this.targetX = -1;
          }
        }
      }
      
      if (this.targetY != -1) {
        if (this.currentY < this.targetY) {
          this.currentY += this.stepSize;
          game.player.row = 2;
          if (this.currentY >= this.targetY) {
            this.currentY = this.targetY;
            this.targetY = -1;
          }
        } else if (this.currentY >= this.targetY) {
          this.currentY -= this.stepSize;
          game.player.row = 0;
          if (this.currentY <= this.targetY) {
            this.currentY = this.targetY;
            this.targetY = -1;
          }
        }
      }
      
      game.actionCount += 1;
      
      clampView(this.currentX, this.currentY);
      
      // Once both targets are cleared while walking, the next route entry becomes the target, and
      // after the last entry onArrived enters the map; route must be set whenever walking is true.
      if ((this.targetY == -1) && (this.targetX == -1) && (this.walking)) {
        this.walkStep += 1;
        if (this.walkStep >= this.route.length) {
          onArrived();
        } else {
          this.targetX = this.route[this.walkStep][0];
          this.targetY = this.route[this.walkStep][1];
        }
      }
    }
    


    game.stepFrame();
  }
  
  /**
   * 退出地图
   */
  static void exit() {
    // instance must be non-null here, since it is dereferenced before being cleared.
    instance.release();
    instance = null;
    
    game.renderMap(false);
    
    // Restores the facing saved by show and the player's move animation before returning to
    // returnState.
    game.player.row = savedRow;
    Walker.setMoveAnimation(game.player);
    GameCanvas.menuState = returnState;
  }
  
  /**
   * 释放资源
   */
  void release() {
    // Clearing instance as well lets the next show build a fresh map.
    this.pointImage = null;
    this.bigMap = null;
    this.pointGrayImage = null;
    
    if (this.arrowAnim != null) {
      Animation.release(this.arrowAnim);
    }
    this.arrowAnim = null;
    
    instance = null;
  }
  
  /**
   * 显示地图
   * @param canvas 游戏画布
   * @param pointId 初始地点索引
   * @param option 附加参数
   * @param mode 地图模式
   * @param targetId 目标ID
   * @param returnState 返回状态
   */
  static void show(GameCanvas canvas, int pointId, int option, int mode, int targetId, int returnState) {
    // An existing instance is reused with its mode and position; only targetId, savedRow and
    // menuState are updated.
    canvas.releaseImages(true);
    canvas.releaseSprites();
    
    if (instance == null)
      instance = new WorldMap(canvas, pointId, option, mode, -1, returnState);
    WorldMap.targetId = targetId;
    savedRow = game.player.row;
    
    GameCanvas.menuState = 72;
  }
}
