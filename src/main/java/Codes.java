/**
 * 常量接口，用于定义游戏中使用的各种常量
 */
public abstract interface Codes
{
  /**
   * Each value equals its numeric suffix; the run skips 8, so there is no CODE_8. Classes
   * implementing this interface can use the names unqualified.
   */
  public static final byte CODE_0 = 0;
  public static final byte CODE_1 = 1;
  public static final byte CODE_2 = 2;
  public static final byte CODE_3 = 3;
  public static final byte CODE_4 = 4;
  public static final byte CODE_5 = 5;
  public static final byte CODE_6 = 6;
  public static final byte CODE_7 = 7;
  public static final byte CODE_9 = 9;
  public static final byte CODE_10 = 10;
  public static final byte CODE_11 = 11;
  public static final byte CODE_12 = 12;
  public static final byte CODE_13 = 13;
  public static final byte CODE_14 = 14;
}
