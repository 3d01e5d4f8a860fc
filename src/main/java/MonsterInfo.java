/**
 * 怪物数据类：monster.txt 的一条记录
 */
public class MonsterInfo
{
  int id; //编号
  int type; //等级档次 0-3
  String name; //名称
  int race; //种族 1-4
  int slotType; //武器类型
  int imageId; //动画编号
  int[] baseAtt; //体力、内力、武力、防御、敏捷、爆击
  int[][] items; //掉落物品 {编号, 数量}
}
