/**
 * 玩家数据类，用于存储和管理玩家相关的数据
 */
public class PlayerData
{
  int level = 0; //等级
  int hp; //生命值
  int attack; //攻击力
  int defense; //防御力
  int speed; //速度
  boolean alive = false; //是否存活
  Fighter model; //战斗者模型
  boolean dirty = false; //是否脏数据
  
  /**
   * 构造函数
   */
  public PlayerData()
  {
    // Java already zeroes these. speed and defense stay 0 and model stays null.
    this.level = 0;
    this.hp = 0;
    this.attack = 0;
    this.alive = false;
    this.dirty = false;
  }
}
