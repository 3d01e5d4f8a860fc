/**
 * 脚本指令：等待场景角色完成动作的条目，armed 表示仍在等待（Walker 的闪光结束时解除）
 */
public class Command extends Item
{
  boolean armed = false; //是否等待中

  public Command(int id)
  {
    super(id);
  }
}
