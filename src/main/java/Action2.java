import javax.microedition.lcdui.Graphics;

/**
 * 技能动作类：正在施放的技能效果，以及技能表的查询
 */
public class Action2
{
    /**
     * 2 while the caster plays its cast pose, 1 while the effect plays on the targets, 0 when done.
     */
    int state;
    Animation animation;
    int frame;
    int dir;
    Fighter[] targets;

    public Action2(final GameCanvas game, final int skillId, final int level)
    {
        this.state = 2;
        this.animation = new Animation(Settings.skillAnis[skillId]);
    }

    /**
     * dir is 1 when the effect travels to the right column, -1 to the left one.
     */
    void setTargets(final int dir, final Fighter[] targets)
    {
        this.dir = dir;
        this.targets = targets;
    }

    void finish()
    {
        state = 1;
        frame = 0;
    }

    /**
     * One effect frame every second tick; past the last frame the action is done.
     */
    void update()
    {
        if (state == 1 && GameCanvas.frameTick % 2 == 0)
        {
            ++frame;
            if (frame >= Animation.getFrameCount(animation, 0))
            {
                state = 0;
            }
        }
    }

    /**
     * The effect is drawn on each target, centred on its body.
     */
    void draw(final Graphics g)
    {
        if (state != 1 || targets == null)
        {
            return;
        }
        for (int i = 0; i < targets.length; ++i)
        {
            if (targets[i] != null)
            {
                Animation.draw(animation, g, targets[i].screenX, targets[i].screenY + 5 - targets[i].elapsed / 2, 0, frame, dir < 0);
            }
        }
    }

    void release()
    {
        Animation.release(animation);
        animation = null;
    }

    static String getSkillName(final int skillId, final GameCanvas game)
    {
        return Settings.skillNames[skillId];
    }

    static String getDescription(final int skillId, final GameCanvas game)
    {
        return Settings.skillDescs[skillId];
    }

    static int getSkillCost(final int skillId, final GameCanvas game)
    {
        return Settings.skillData[skillId][0];
    }

    static int getSkillPower(final int skillId, final GameCanvas game)
    {
        return Settings.skillData[skillId][1];
    }

    /**
     * 0 one foe, 1 all foes, 2 one ally, 3 all allies.
     */
    static int getTargetType(final int skillId, final GameCanvas game)
    {
        return Settings.skillData[skillId][2];
    }

    /**
     * 0 damage, 1 heal, 2-6 sleep/poison/freeze/burn/regeneration, 7-10 cures, 15-25 buffs.
     */
    static int getEffectType(final int skillId, final GameCanvas game)
    {
        return Settings.skillData[skillId][3];
    }

    static int getEffectValue(final int skillId, final GameCanvas game)
    {
        return Settings.skillData[skillId][4];
    }

    static int getDuration(final int skillId, final GameCanvas game)
    {
        return Settings.skillData[skillId][5];
    }

    static int getChance(final int skillId, final GameCanvas game)
    {
        return Settings.skillData[skillId][6];
    }
}
