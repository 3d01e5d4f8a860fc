/**
 * 带数值、偏移量和标记的条目类，继承自Item
 */
public class TimedActor extends Item
{
  int offsetX; //偏移量X
  int offsetY; //偏移量Y
  int value; //数值
  boolean flagged = false; //是否有标记
  
  /**
   * 构造函数
   * @param id 角色ID
   * @param value 数值
   * @param offsetX 偏移量X
   * @param offsetY 偏移量Y
   * @param flagged 标记
   */
  TimedActor(int id, int value, int offsetX, int offsetY, boolean flagged)
  {
    // The id goes to the Item constructor. The other arguments are stored as given.
    super(id);
    this.value = value;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.flagged = flagged;
  }
}
