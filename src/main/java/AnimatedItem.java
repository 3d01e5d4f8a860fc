/**
 * 带动画的物品类
 */
public class AnimatedItem
{
  /**
   * A plain holder with no behaviour. Fields default to null and 0.
   */
  String name; //物品名称
  Animation animation; //动画对象
  int count; //数量
}
