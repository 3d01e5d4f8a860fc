/**
 * 大地图上的一个地点，由 WorldMap.loadPoints 从 /option/bigWorldMap.txt 读入
 */
public class MapPoint
{
  int id; //地点ID
  int x; //大地图上的X坐标
  int y; //大地图上的Y坐标
  String name; //地点名称
  int spriteId; //到达后载入的场景ID
  int dx; //到达场景中的X坐标
  int dy; //到达场景中的Y坐标
  int dir; //到达时的朝向：上0，左-1，右1，下2
}
