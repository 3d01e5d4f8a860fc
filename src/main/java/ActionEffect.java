/**
 * 效果类：技能带来的异常状态、增益减益，以及装备的特殊效果
 */
public class ActionEffect
{
    int effectType; //效果类型 1-25
    int amount; //体力变化
    boolean active; //是否生效
    int value; //剩余回合
    int power; //百分比
    int bonus; //抵抗百分比
    int count;
    int level;
    static Animation effectAnim;

    /**
     * The phrase that follows a unit's name when the effect lands on it.
     */
    static String describe(final ActionEffect effect)
    {
        switch (effect.effectType)
        {
            case 2: return "陷入睡眠";
            case 3: return "中毒了";
            case 4: return "被冰冻了";
            case 5: return "燃烧起来";
            case 6: return "开始恢复体力";
            case 11: return "抵抗睡眠" + effect.bonus + "%";
            case 12: return "抵抗中毒" + effect.bonus + "%";
            case 13: return "抵抗冰冻" + effect.bonus + "%";
            case 14: return "抵抗燃烧" + effect.bonus + "%";
            case 15: return "武力提升";
            case 16: return "防御提升";
            case 17: return "爆击提升";
            case 18: return "武力下降";
            case 19: return "防御下降";
            case 20: return "爆击下降";
            case 21: return "敏捷提升";
            case 22: return "敏捷下降";
            case 23: return "防御提升";
            case 24: return "防御下降";
            case 25: return "内力下降";
            default: return "";
        }
    }

    /**
     * The overlay drawn beside a unit under a status or buff; one animation serves every type.
     */
    static Animation getEffectAnim(final int effectType)
    {
        if (effectAnim == null)
        {
            effectAnim = new Animation("/magic/state.ani");
        }
        return effectAnim;
    }
}
