/**
 * 战斗动作队列的一项：普通攻击(1)、技能(6)或退场替换(7)
 */
public class QueuedAction
{
  int type; //1攻击 6技能 7退场
  int side; //-1左方 1右方
  int value; //普通攻击的伤害(负数)
  boolean critical; //是否暴击
  int skillId = -1;
  int level = -1;
  Fighter source; //行动者
  Fighter target; //替换上场的角色
  int[] damages; //每个目标的体力变化
  ActionEffect[] effects; //每个目标的效果
}
