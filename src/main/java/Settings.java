/**
 * 设定表：怪物动画列表、等级、技能行、属性，以及技能表
 */
public class Settings
{
    /**
     * The sprite cache, indexed by monster imageId. Entry i names "/monster/i.ani".
     */
    static AnimatedItem[] animItems;
    /**
     * The skill table, indexed by skill id: name, effect animation, description and the numbers
     * {cost, power, target, effect, value, turns, chance}. Rows of unknown ids are null.
     */
    static String[] skillNames;
    static String[] skillAnis;
    static String[] skillDescs;
    static int[][] skillData;
    /**
     * Skill rows {skillId, level} of each monster kind, from the @skill tag of monster.txt.
     */
    static int[][][] monsterSkills;

    public Settings(final GameCanvas game)
    {
    }

    /**
     * Runs after Fighter.loadMonsters: builds the animation list from the monsters' image ids and
     * reads the skill table and each monster's skill rows.
     */
    static void load(final GameCanvas2 canvas)
    {
        int max = 0;
        for (int i = 0; i < Fighter.monsters.length; ++i)
        {
            if (Fighter.monsters[i].imageId > max)
            {
                max = Fighter.monsters[i].imageId;
            }
        }
        animItems = new AnimatedItem[max + 1];
        for (int i = 0; i < animItems.length; ++i)
        {
            animItems[i] = new AnimatedItem();
            animItems[i].name = "/monster/" + i + ".ani";
        }
        String text = canvas.readResourceText("/option/skill.txt");
        int pos = text.indexOf("=", text.indexOf("@count"));
        final int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
        final String[] keys = { "@cost=", "@power=", "@target=", "@effect=", "@value=", "@turns=", "@chance=" };
        skillNames = new String[60];
        skillAnis = new String[60];
        skillDescs = new String[60];
        skillData = new int[60][];
        for (int i = 0; i < count; ++i)
        {
            pos = text.indexOf("@skill", pos);
            final int id = Integer.parseInt(tagValue(text, "@id=", pos));
            skillNames[id] = tagValue(text, "@name=", pos);
            skillData[id] = new int[keys.length];
            for (int k = 0; k < keys.length; ++k)
            {
                skillData[id][k] = Integer.parseInt(tagValue(text, keys[k], pos));
            }
            skillAnis[id] = tagValue(text, "@ani=", pos);
            skillDescs[id] = tagValue(text, "@desc=", pos);
            pos = text.indexOf("\r\n", pos);
        }
        text = canvas.readResourceText("/option/monster.txt");
        monsterSkills = new int[Fighter.monsters.length][][];
        pos = 0;
        for (int i = 0; i < monsterSkills.length; ++i)
        {
            pos = text.indexOf("@monster", pos);
            final int end = text.indexOf("@item=", pos);
            final int at = text.indexOf("@skill=", pos);
            if (at != -1 && at < end)
            {
                final String list = tagValue(text, "@skill=", pos);
                int n = 1;
                for (int c = list.indexOf(','); c != -1; c = list.indexOf(',', c + 1))
                {
                    ++n;
                }
                monsterSkills[i] = new int[n][2];
                int start = 0;
                for (int r = 0; r < n; ++r)
                {
                    int stop = list.indexOf(',', start);
                    if (stop == -1)
                    {
                        stop = list.length();
                    }
                    final String row = list.substring(start, stop);
                    monsterSkills[i][r][0] = Integer.parseInt(row.substring(0, row.indexOf('&')));
                    monsterSkills[i][r][1] = Integer.parseInt(row.substring(row.indexOf('&') + 1));
                    start = stop + 1;
                }
            }
            pos = end;
        }
    }

    /**
     * The text after key, searched from pos, up to the next "|" or line end.
     */
    static String tagValue(final String text, final String key, final int from)
    {
        final int start = text.indexOf(key, from) + key.length();
        int end = text.indexOf("|", start);
        final int line = text.indexOf("\r\n", start);
        if (end == -1 || (line != -1 && line < end))
        {
            end = line;
        }
        return text.substring(start, end);
    }

    static AnimatedItem getAnimItem(final int imageId)
    {
        return animItems[imageId];
    }

    /**
     * The kind's sprite, loaded once and kept in animItems until released.
     */
    Animation loadAnim(final int kind)
    {
        final AnimatedItem item = getAnimItem(Fighter.monsters[kind].imageId);
        if (item.animation == null)
        {
            item.animation = new Animation(item.name);
        }
        return item.animation;
    }

    /**
     * The kind's tier 0-3: the @type field of monster.txt.
     */
    int loadLevel(final int kind)
    {
        return Fighter.monsters[kind].type;
    }

    int[] loadStatArray(final int kind)
    {
        return Fighter.monsters[kind].baseAtt;
    }

    /**
     * The kind's skill rows {skillId, level}; none gives an empty array.
     */
    int[][] loadSkillRows(final int kind)
    {
        if (monsterSkills == null || monsterSkills[kind] == null)
        {
            return new int[0][2];
        }
        return monsterSkills[kind];
    }
}
