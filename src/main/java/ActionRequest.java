/**
 * 玩家选定的指令：攻击(0)、单体技能(1)或群体技能
 */
public class ActionRequest
{
  int kind; //0攻击 1单体技能
  boolean isSkill; //群体技能
  int slot; //目标格子
  int index; //技能行
  boolean fromParty; //目标在右方
  Fighter actor; //行动者
  int actorSlot;
}
