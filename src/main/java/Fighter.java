/*
 * Models one battle combatant: its stats, level, skills and equipment, plus a per-tick state
 * machine that animates attacks, skill casts, hit reactions, death, and bar drain or charge.
 * Battle code calls a start method such as startAttack, startAction, applyStatus, startDrain or
 * startCharge to set actionState, then calls update once per tick and draw once per frame. update
 * dispatches on actionState, and most handlers return the fighter to state 0 through resetState
 * when their timers run out. Stats are rebuilt by refreshStats from base values, statModifiers,
 * equipment, the active effect and team drop bonuses, in that order. The static battlePhase and
 * phaseTimer are shared by every fighter and reset by startAttack, and the static monsters table
 * must be filled by loadMonsters before any monster lookup runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Fighter
{
    /**
     * Monster records indexed by their position in the resource file, not by their id field. The
     * array is null until loadMonsters runs, so getMonsterName, getMonsterItems, getMonsterUseId,
     * getMonsterFlagId and releaseSprite all need it loaded first.
     */
    static MonsterInfo[] monsters;
    static
    { Fighter.monsters = null; }
    public static final int BASE_SCREEN_X = 187;
    public static final int BASE_SCREEN_Y = 145;
    public static int CHARGE_DELAY = 40;
    public static final int ACT_NONE = 0;
    public static final int ACT_ATTACK = 1;
    public static final int ACT_DEFEND = 2;
    public static final int ACT_ITEM = 3;
    public static final int MAX_PERCENT = 100;
    public static final int ACT_FLEE = 8;
    public static final int MAX_SKILL_SLOTS = 25;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTING = 1;
    public static final int STATE_HIT = 2;
    public static final int STATE_DEAD = 3;
    public static final int STATE_DRAIN = 4;
    public static final int STATE_SHAKE = 5;
    public static final int STATE_CAST = 6;
    public static final int STATE_CHARGE = 7;
    public static final int STATE_STAGGER = 8;
    public static final int STATE_FLEE = 9;
    int turnStep;
    static final int[][] FRAME_RECTS;
    int screenX;
    int screenY;
    int scale;
    int elapsed;
    String label;
    /**
     * Per-target effects of the current skill, stored by startAction. updateAction reads entry i
     * for game.enemyList2[i], so this array needs at least as many entries as that list.
     */
    ActionEffect[] statuses;
    /**
     * Set true when an attack sequence or a skill finishes, and set false when a drain completes.
     * While it is true, drawIdle draws background3 over the idle sprite.
     */
    boolean defeated;
    boolean acting;
    GameCanvas game;
    int rowIndex;
    /**
     * Selects the sprite, the stat table and several rules. Kinds 0 to 2 get frame-by-frame attack
     * timing, skill learning and lowGains. Kinds 3 and up get highGains and the shorter fixed
     * wind-up in updateAttack.
     */
    int kind;
    int hp;
    /**
     * Each stat has a current value and a base value. restoreBaseStats copies base to current and
     * refreshStats layers bonuses on top, so a change meant to survive a refresh must go into the
     * base field, as levelUp does.
     */
    int baseHp;
    int maxHp;
    int atk;
    int baseAtk;
    int crit;
    int baseCrit;
    int spd;
    int baseSpd;
    int magic;
    int baseMagic;
    int def;
    int baseDef;
    int mp;
    int maxMp;
    int baseMp;
    /**
     * Holds the literal state numbers that update and draw switch on: 0 idle, 1 attack sequence, 2
     * hit, 3 death blink, 4 drain, 5 and 9 hit reaction set by startStagger and startShake, 6
     * skill cast, 7 charge, and 8, which updateCharge sets when the bar is full.
     */
    int actionState;
    /**
     * Countdown from 20 for states 2, 5 and 9; updateHit applies floatValue to hp when it reaches
     * 0.
     */
    int hitTimer;
    /**
     * Death blink step, raised by 2 per blink in updateDeath; drawFlash uses 8 - blinkStep as its
     * skip modulus.
     */
    int blinkStep;
    int blinkTimer;
    /**
     * The pending hp change shown as floating text. updateHit adds it to hp.
     */
    int floatValue;
    /**
     * Power passed to startAttack and handed to the opponent through applyStatus at the end of
     * phase 3. applyDamage adds it to hp, so a negative value lowers hp.
     */
    int damage;
    /**
     * Ticks since the current hit began, capped at 15 by updateHit; drawHit only overlays the hit
     * effect while it is below 10.
     */
    int actionFrame;
    /**
     * Starts at 20 in startAction and counts down in updateAction only while the action is in
     * state 2; drawCast shows the cast icon while it is above 8.
     */
    int effectTimer;
    /**
     * Starts at 10 in startAction and counts down once the action returns to state 0; at 0 the
     * skill is released and the fighter goes idle.
     */
    int actionTimer;
    Action2 action;
    int level;
    int exp;
    int expToNext;
    /**
     * Up to 25 rows of skillId in column 0 (-1 marks an empty row) and skill level in column 1;
     * column 2 is not written by this class.
     */
    int[][] skillSlots;
    boolean alive;
    Equipment weapon;
    /**
     * Five modifiers for hp, mp, atk, spd and magic. applyBonus scales by them in fifths, except
     * mp, which uses tenths.
     */
    int[] statModifiers;
    /**
     * Shared by all fighters for the single attack sequence running in updateAttack and drawByPhase.
     */
    static int battlePhase;
    /**
     * Ticks spent in the current battlePhase; each phase resets it to 0 when moving on.
     */
    static int phaseTimer;
    /**
     * Grows by 3 on every levelUp.
     */
    int accum;
    /**
     * Equipped items, one entry per id in slotIds; null entries are empty slots that
     * applyEquipmentStats and rollResist skip.
     */
    Equipment[] equips;
    /**
     * Equipment ids filled by initSlots from Equipment.getAllIds, parallel to equips.
     */
    int[] slotIds;
    /**
     * Floating text countdown: -1 means none, setFloatText starts it at 20, and update lowers it
     * by one per tick until it is back at -1.
     */
    int textTimer;
    /**
     * Number of filled skill rows; tryAddSkill refuses new skills once it reaches 25.
     */
    int skillCount;
    int cooldown;
    /**
     * -1 selects game.slotIds and leftTeam for drain and charge; any other value selects
     * game.rowWidths and backupMembers.
     */
    int side;
    int hitFrame;
    int pendingHit;
    boolean flag;
    int frame;
    int frameCounter;
    /**
     * Current condition of status types 2 to 6, drawn above, beside or under the sprite;
     * applyStatus and startStagger clear a type-2 status before acting.
     */
    ActionEffect activeStatus;
    /**
     * Current stat effect of types 15 to 25; applyEffectBonus reads its power and draw shows its
     * value next to the sprite.
     */
    ActionEffect activeEffect;
    boolean[] fieldFlags;
    int guard;
    int bonusCounter;
    int turnRate;
    boolean ready;
    int spin;
    int index;
    int rounds;
    boolean critical;

    public static String factionName(final int faction)
    {
        // Faction 1 to 4 each select one of four fixed names; any other value keeps the faction 1
        // name set here.
        String name = "\u4eba\u4f17";
        switch (faction)
        {
            case 1:
            {
                name = "\u4eba\u4f17";
                break;
            }
            case 2:
            {
                name = "\u9b3c\u4f17";
                break;
            }
            case 3:
            {
                name = "\u517d\u4f17";
                break;
            }
            case 4:
            {
                name = "\u795e\u4f17";
                break;
            }
        }
        return name;
    }

    public static Animation loadSprite(final int spriteId, final GameCanvas game)
    {
        // A new Settings is built on every call; the animation itself comes from Settings.loadAnim
        // for spriteId.
        final Settings config = new Settings(game);
        return config.loadAnim(spriteId);
    }

    static int indexOfSlot(final Fighter fighter, final int id)
    {
        // Returns the first position in slotIds holding id, or -1 when no slot matches.
        int index = -1;
        for (int k = 0; k < fighter.slotIds.length; ++k)
        {
            if (fighter.slotIds[k] == id)
            {
                index = k;
                break;
            }
        }
        return index;
    }

    /**
     * Rolls the base stats from the kind's stat table plus a small random term each, then levels
     * up until level reaches levelLimit. Because the constructor starts level at 1, a levelLimit of 1
     * or less gives no level-ups. Defence is not rolled here, so baseDef only grows through
     * levelUp.
     */
    static void levelUpTo(final Fighter fighter, final int levelLimit)
    {
        // The table row is indexed by kind; each base stat gets its table value plus a random term
        // from nextRandomInt(random, 2).
        final int[] stats = loadStats(fighter.kind, fighter.game);
        fighter.baseHp = stats[0] + GraphicsUtil.nextRandomInt(GameCanvas.random, 2);
        fighter.baseMp = stats[1] + GraphicsUtil.nextRandomInt(GameCanvas.random, 2);
        fighter.baseAtk = stats[2] + GraphicsUtil.nextRandomInt(GameCanvas.random, 2);
        fighter.baseSpd = stats[3] + GraphicsUtil.nextRandomInt(GameCanvas.random, 2);
        fighter.baseMagic = stats[4] + GraphicsUtil.nextRandomInt(GameCanvas.random, 2);
        fighter.baseCrit = stats[5] + GraphicsUtil.nextRandomInt(GameCanvas.random, 2);
        // On a new fighter hp and mp are 0, so restoreBaseStats sets them and their maxima
        // straight to the rolled base values.
        restoreBaseStats(fighter);
        // Each levelUp call adds one level, so a fighter created at level 1 with levelLimit 5
        // passes through four level-ups, each with the one-in-nine chance of skipping its stat
        // gains.
        while (fighter.level < levelLimit)
        {
            levelUp(fighter, false);
        }
        // Applied after the level loop so the statModifiers percentages scale the levelled stats
        // rather than the rolled ones.
        applyBonus(fighter);
    }

    static void initSlots(final Fighter fighter)
    {
        // Clears the weapon and sizes equips to the full id list with every entry null, so the
        // fighter starts with nothing equipped.
        fighter.weapon = null;
        final int[] ids = Equipment.getAllIds();
        fighter.slotIds = new int[ids.length];
        fighter.equips = new Equipment[ids.length];
        for (int i = 0; i < ids.length; ++i)
        {
            fighter.slotIds[i] = ids[i];
        }
    }

    /**
     * expToNext is computed last because expForLevel receives this fighter and reads game,
     * kind and level. Skill rows start with -1 in column 0 to mark them empty.
     */
    public Fighter(final GameCanvas game, final int kind)
    {
        this.turnStep = 0;
        this.elapsed = 0;
        this.label = "";
        this.defeated = false;
        this.acting = false;
        this.rowIndex = 0;
        this.kind = 0;
        this.hp = 0;
        this.baseHp = 0;
        this.maxHp = 0;
        this.atk = 0;
        this.baseAtk = 0;
        this.crit = 0;
        this.baseCrit = 0;
        this.spd = 0;
        this.baseSpd = 0;
        this.magic = 0;
        this.baseMagic = 0;
        this.def = 0;
        this.baseDef = 0;
        this.mp = 0;
        this.maxMp = 0;
        this.baseMp = 0;
        this.actionState = 0;
        this.hitTimer = 0;
        this.blinkStep = 0;
        this.blinkTimer = 0;
        this.floatValue = 0;
        this.damage = 0;
        this.actionFrame = 0;
        this.effectTimer = 0;
        this.actionTimer = 0;
        this.action = null;
        this.level = 0;
        this.exp = 0;
        this.expToNext = 0;
        // 25 rows matches MAX_SKILL_SLOTS and the cap tryAddSkill enforces through skillCount.
        this.skillSlots = new int[25][3];
        this.alive = true;
        this.accum = 0;
        this.textTimer = -1;
        this.skillCount = 0;
        this.cooldown = 0;
        this.side = 0;
        this.hitFrame = 0;
        this.pendingHit = 0;
        this.flag = false;
        this.frame = 0;
        this.frameCounter = 0;
        this.activeStatus = null;
        this.activeEffect = null;
        this.fieldFlags = new boolean[2];
        this.guard = 0;
        this.bonusCounter = 0;
        this.turnRate = 0;
        this.ready = false;
        this.spin = 0;
        this.index = 0;
        this.rounds = 0;
        this.critical = false;
        this.ready = false;
        this.pendingHit = 0;
        this.skillCount = 0;
        this.cooldown = 0;
        for (int i = 0; i < this.fieldFlags.length; ++i)
        {
            this.fieldFlags[i] = false;
        }
        // All five modifiers start at zero, so applyBonus and applyPenalty leave stats unchanged
        // until something sets them.
        this.statModifiers = new int[5];
        this.accum = 0;
        this.flag = false;
        // initSlots reads only Equipment, so it can run before game is assigned below.
        initSlots(this);
        this.game = game;
        this.kind = kind;
        this.acting = false;
        // Level starts at 1, which levelUpTo counts up from and expForLevel receives below.
        this.level = 1;
        for (int i = 0; i < this.skillSlots.length; ++i)
        {
            this.skillSlots[i][0] = -1;
        }
        this.alive = true;
        this.exp = 0;
        this.expToNext = game.expForLevel(this, this.level);
    }

    static void setFloatText(final Fighter fighter, final int value)
    {
        // The value is replaced at once, but the 20-tick timer only starts when no text is
        // showing, so a second value during a running display keeps the current height and
        // remaining time.
        fighter.floatValue = value;
        if (fighter.textTimer < 0)
        {
            fighter.textTimer = 20;
        }
    }

    static int[][] loadSkillLevels(final int id, final GameCanvas game)
    {
        // Same pattern as loadSprite: a fresh Settings per call, reading the skill rows for id.
        final Settings config = new Settings(game);
        return config.loadSkillRows(id);
    }

    /**
     * Grants one skill every 10th level up to level 40, only for kinds 0 to 2. skillId = level / 10 +
     * kind * 5 + 2; for example, kind 1 at level 30 gives 3 + 5 + 2 = 10.
     */
    static void tryLearnSkill(final Fighter fighter)
    {
        if (fighter.level % 10 == 0 && fighter.level <= 40 && fighter.kind <= 2)
        {
            final int skillId = fighter.level / 10 + fighter.kind * 5 + 2;
            // The guard covers the dialog as well as the add, so an already-known skill produces
            // no message.
            if (!hasSkill(fighter, skillId))
            {
                GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getMonsterName(fighter.kind, fighter.game)))).append("\u83b7\u5f97\u6280\u80fd").append(Action2.getSkillName(skillId, fighter.game)))), null);
                tryAddSkill(fighter, skillId, 1);
            }
        }
    }

    /**
     * Levels the fighter up by one level. exp is reduced by the expToNext of the previous
     * level, floored at 0, and only then is expToNext recomputed for the new level. tryLearnSkill
     * runs after the increment, so it sees the new level.
     */
    static void levelUp(final Fighter fighter, final boolean always)
    {
        // The level rises first so expForLevel and tryLearnSkill both see the new level.
        ++fighter.level;
        fighter.accum+=3;
        fighter.exp -= fighter.expToNext;
        tryLearnSkill(fighter);
        if (fighter.exp < 0)
        {
            fighter.exp = 0;
        }
        fighter.expToNext = fighter.game.expForLevel(fighter, fighter.level);
        // Unless always is set, one random outcome out of nine skips the stat gains. The level
        // counter, accum and skill learning have still advanced.
        if (!always && GraphicsUtil.nextRandomInt(GameCanvas.random, 9) == 0)
        {
            return;
        }
        // Per-level gains by position: hp, mp, atk, def, spd, magic. Kinds below 3 get lowGains
        // and the rest get highGains, so for example kind 4 gains 30 hp per level against 10 for
        // kind 1.
        final int[] lowGains = { 10, 8, 5, 2, 1, 1 };
        final int[] highGains = { 30, 8, 6, 3, 1, 1 };
        int[] gains;
        if (fighter.kind < 3)
        {
            gains = lowGains;
        }
        else
        {
            gains = highGains;
        }
        // Position i picks the stat through the switch below, so the order of the gain tables must
        // match the case order.
        for (int i = 0; i < lowGains.length; ++i)
        {
            final int gain = gains[i];
            switch (i)
            {
                case 0:
                {
                    // Current, max and base hp rise together, so restoreBaseStats later keeps the
                    // same missing amount; for example hp 70 of 100 becomes 80 of 110 with a gain
                    // of 10.
                    fighter.hp += gain;
                    fighter.maxHp += gain;
                    fighter.baseHp += gain;
                    break;
                }
                case 1:
                {
                    // mp, maxMp and baseMp move together for the same reason as hp.
                    fighter.mp += gain;
                    fighter.maxMp += gain;
                    fighter.baseMp += gain;
                    break;
                }
                case 2:
                {
                    fighter.atk += gain;
                    fighter.baseAtk += gain;
                    break;
                }
                case 3:
                {
                    fighter.def += gain;
                    fighter.baseDef += gain;
                    break;
                }
                case 4:
                {
                    fighter.spd += gain;
                    fighter.baseSpd += gain;
                    break;
                }
                case 5:
                {
                    fighter.magic += gain;
                    fighter.baseMagic += gain;
                    break;
                }
                case 6:
                {
                    fighter.crit += gain;
                    fighter.baseCrit += gain;
                    break;
                }
            }
        }
    }

    static int getMonsterUseId(final int id, final GameCanvas game)
    {
        // Reads the race field of the record at position id; the game argument is not used.
        return Fighter.monsters[id].race;
    }

    static boolean hasSkill(final Fighter fighter, final int id)
    {
        // Scans column 0 of every row, including empty ones, so asking for id -1 returns true
        // whenever any row is still empty.
        for (int k = 0; k < fighter.skillSlots.length; ++k)
        {
            if (id == fighter.skillSlots[k][0])
            {
                return true;
            }
        }
        return false;
    }

    static boolean tryAddSkill(final Fighter fighter, final int skillId, final int level)
    {
        // Refuses when all 25 skills are taken or the skill is already known; otherwise it fills
        // the first row whose id is -1 and records the level in column 1.
        if (fighter.skillCount >= 25)
        {
            return false;
        }
        if (hasSkill(fighter, skillId))
        {
            return false;
        }
        for (int slot = 0; slot < fighter.skillSlots.length; ++slot)
        {
            if (fighter.skillSlots[slot][0] == -1)
            {
                fighter.skillSlots[slot][0] = skillId;
                fighter.skillSlots[slot][1] = level;
                ++fighter.skillCount;
                return true;
            }
        }
        return false;
    }

    static void startAction(final Fighter fighter, final int skillId, final ActionEffect[] effects, final int level, final Fighter[] targets)
    {
        // Any previous action is dropped and a new Action2 is built for this skill and level.
        fighter.action = null;
        fighter.action = new Action2(fighter.game, skillId, level);
        // The direction passed to setTargets is 1 when this fighter is the game's activeUnit and
        // -1 otherwise.
        fighter.action.setTargets((fighter == fighter.game.activeUnit) ? 1 : -1, targets);
        // State 6 routes update to updateAction and draw to drawCast. effectTimer 20 drives the
        // cast icon and actionTimer 10 is the wind-down after the action ends.
        fighter.actionState = 6;
        fighter.effectTimer = 20;
        fighter.actionTimer = 10;
        fighter.statuses = effects;
        fighter.floatValue = 0;
        // Kinds 0 to 2 pick a cast frame: frame 1 when the bar is shown, otherwise the sprite's
        // last index minus 2. Other kinds use frame 0.
        if (fighter.kind == 0 || fighter.kind == 1 || fighter.kind == 2)
        {
            if (GameCanvas.instance.isBarShown)
            {
                fighter.frame = 1;
            }
            else
            {
                fighter.frame = Animation.getLastIndex(loadSprite(fighter.kind, fighter.game)) - 2;
            }
        }
        else
        {
            fighter.frame = 0;
        }
        fighter.frameCounter = 0;
    }

    static void startDrain(final Fighter fighter, final int side)
    {
        // side picks which bar array updateDrain shrinks; clearing textTimer removes any floating
        // text still showing.
        fighter.side = side;
        fighter.textTimer = -1;
        fighter.actionState = 4;
    }

    static void startCharge(final Fighter fighter, final int side)
    {
        fighter.side = side;
        fighter.textTimer = -1;
        fighter.actionState = 7;
    }

    static void resetState(final Fighter fighter)
    {
        // Returns to idle on frame 0 and clears both the floating text and the cast icon timer.
        fighter.textTimer = -1;
        fighter.effectTimer = 0;
        fighter.actionState = 0;
        fighter.frame = 0;
        fighter.frameCounter = 0;
    }

    static void startAttack(final Fighter fighter, final int power, final boolean critical, final int side)
    {
        // The shared phase and its timer restart here, so a new attack always begins at phase 0
        // for whichever fighter called last.
        Fighter.battlePhase = 0;
        Fighter.phaseTimer = 0;
        fighter.critical = critical;
        fighter.textTimer = -1;
        fighter.actionState = 1;
        fighter.side = side;
        fighter.hitFrame = 0;
        fighter.damage = power;
        // With negative power and a weapon equipped, updateEffect decides whether the weapon is
        // removed; unequipSlot then receives a new item built from the weapon id.
        if (fighter.damage < 0 && fighter.weapon != null && fighter.game.updateEffect(fighter.weapon))
        {
            fighter.game.unequipSlot(fighter, fighter.game.createItem(fighter.weapon.id));
        }
        final int last = Animation.getLastIndex(loadSprite(fighter.kind, fighter.game));
        // The attack animation starts from frame 0; updateAttack later picks the strike frame in
        // phase 2.
        fighter.frame = 0;
        fighter.frameCounter = 0;
    }

    static void startShake(final Fighter fighter)
    {
        // hitTimer is always set to 20, but the state only changes to 9 when activeUnit and
        // guardUnit differ; otherwise the fighter keeps its current state.
        fighter.textTimer = -1;
        fighter.hitTimer = 20;
        if (fighter.game.activeUnit != fighter.game.guardUnit)
        {
            fighter.actionState = 9;
        }
    }

    static void startStagger(final Fighter fighter)
    {
        // A type-2 status is removed before the stagger starts, the same way applyStatus does.
        if (fighter.activeStatus != null && fighter.activeStatus.effectType == 2)
        {
            fighter.activeStatus = null;
        }
        fighter.textTimer = -1;
        fighter.actionState = 5;
        fighter.hitTimer = 20;
    }

    static boolean rollResist(final Fighter fighter, final Fighter other, final int effectType)
    {
        // Sums the bonus of every attachment on the other fighter's weapon and equipment whose
        // effectType matches the requested one.
        int resist = 0;
        if (other.weapon != null)
        {
            final ActionEffect effect = fighter.game.itemInfo.getAttachment(other.weapon, other.weapon.id);
            if (effect != null && effect.effectType == effectType)
            {
                resist += fighter.game.itemInfo.getAttachment(other.weapon, other.weapon.id).bonus;
            }
        }
        for (int k = 0; k < other.equips.length; ++k)
        {
            if (other.equips[k] != null)
            {
                final ActionEffect effect = fighter.game.itemInfo.getAttachment(other.equips[k], other.equips[k].id);
                if (effect != null && effect.effectType == effectType)
                {
                    resist += fighter.game.itemInfo.getAttachment(other.equips[k], other.equips[k].id).bonus;
                }
            }
        }
        // The roll is taken even when there is no resistance, so the random sequence advances on
        // every call.
        final int roll = GraphicsUtil.nextRandomInt(GameCanvas.random, 100);
        if (resist > 0)
        {
            // Resistance of 100 or more is clamped to 98, so a roll above 98 still lets the status
            // through. With resist 30 the status is blocked on rolls up to and including 30.
            if (resist >= 100)
            {
                resist = 98;
            }
            if (roll <= resist)
            {
                return true;
            }
        }
        return false;
    }

    static boolean canApplyStatus(final Fighter fighter, final Fighter other, final ActionEffect effect)
    {
        // Status types 2, 3, 4 and 5 are checked against resistance types 11, 12, 13 and 14; any
        // other type always applies.
        switch (effect.effectType)
        {
            case 2:
            {
                if (rollResist(fighter, other, 11))
                {
                    return false;
                }
                return true;
            }
            case 3:
            {
                if (rollResist(fighter, other, 12))
                {
                    return false;
                }
                return true;
            }
            case 4:
            {
                if (rollResist(fighter, other, 13))
                {
                    return false;
                }
                return true;
            }
            case 5:
            {
                if (rollResist(fighter, other, 14))
                {
                    return false;
                }
                return true;
            }
            default:
            {
                return true;
            }
        }
    }

    /**
     * Starts the hit reaction for this fighter. The hp change in value is only applied when
     * hitTimer runs out in updateHit. Resistance is rolled against the fighter's own equipment,
     * and any type-2 status is cleared first.
     */
    static void applyStatus(final Fighter fighter, final int value, final ActionEffect effect, final boolean critical)
    {
        // critFlash is stored on the game for this hit and cleared again by updateHit when
        // hitTimer runs out.
        fighter.game.critFlash = critical;
        if (fighter.activeStatus != null && fighter.activeStatus.effectType == 2)
        {
            fighter.activeStatus = null;
        }
        if (effect != null && canApplyStatus(fighter, fighter, effect))
        {
            // The dialog is only shown when the effect object differs from the one already active,
            // so reapplying the same effect is silent.
            if (fighter.activeStatus != effect)
            {
                GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer("").append(fighter.game.describeCard(fighter, true)).append(ActionEffect.describe(effect)))), null);
            }
            fighter.activeStatus = effect;
            // Stats are rebuilt at once so a status that changes stats takes hold before the hit
            // resolves.
            refreshStats(fighter);
        }
        // State 2 makes update call updateHit and draw call drawHit for 20 ticks.
        fighter.actionState = 2;
        fighter.hitTimer = 20;
        fighter.actionFrame = 0;
        fighter.floatValue = value;
        setFloatText(fighter, fighter.floatValue);
        // Only negative values count as damage; for each equipped item updateEffect decides
        // whether it is removed through unequipSlot.
        if (value < 0)
        {
            for (int i = 0; i < fighter.equips.length; ++i)
            {
                if (fighter.equips[i] != null && fighter.game.updateEffect(fighter.equips[i]))
                {
                    fighter.game.unequipSlot(fighter, fighter.game.createItem(fighter.equips[i].id));
                }
            }
        }
    }

    /**
     * Returns false when a skill blocks this effect type, and queues a message. For each type the
     * first skill blocks only on a roll below 30, and the second always blocks.
     */
    static boolean checkUsableItem(final Fighter fighter, final int effectType)
    {
        if (effectType == 2)
        {
            if (hasSkill(fighter, 54) && GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 30)
            {
                fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat("\u4f7f\u7528 \u7cbe\u795e\u70af\u70af \u514d\u5f79\u7761\u7720"));
                return false;
            }
            if (hasSkill(fighter, 55))
            {
                fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat("\u4f7f\u7528 \u5fc3\u9759\u795e\u660e \u514d\u5f79\u7761\u7720"));
                return false;
            }
        }
        if (effectType == 4)
        {
            if (hasSkill(fighter, 50) && GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 30)
            {
                fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat("\u4f7f\u7528 \u706b\u70c8\u4e4b\u8eab \u514d\u5f79\u51b0\u51bb"));
                return false;
            }
            if (hasSkill(fighter, 51))
            {
                fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat("\u4f7f\u7528 \u7834\u8327\u5316\u4ed9 \u514d\u5f79\u51b0\u51bb"));
                return false;
            }
        }
        if (effectType == 5)
        {
            if (hasSkill(fighter, 52) && GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 30)
            {
                fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat("\u4f7f\u7528 \u6c34\u9f99\u62a4\u4f53 \u514d\u5f79\u71c3\u70e7"));
                return false;
            }
            if (hasSkill(fighter, 53))
            {
                fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat("\u4f7f\u7528 \u5e7b\u706b\u6210\u4e91 \u514d\u5f79\u71c3\u70e7"));
                return false;
            }
        }
        if (effectType == 3)
        {
            if (hasSkill(fighter, 48) && GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 30)
            {
                fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat("\u4f7f\u7528 \u767e\u6bd2\u4e0d\u4fb5 \u514d\u5f79\u4e2d\u6bd2"));
                return false;
            }
            if (hasSkill(fighter, 49))
            {
                fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat("\u4f7f\u7528 \u4e07\u6bd2\u6563\u5c3d \u514d\u5f79\u4e2d\u6bd2"));
                return false;
            }
        }
        return true;
    }

    /**
     * Clears blinkTimer and blinkStep so the death blink starts from its first step.
     */
    static void die(final Fighter fighter)
    {
        fighter.textTimer = -1;
        fighter.actionState = 3;
        fighter.blinkTimer = 0;
        fighter.blinkStep = 0;
        fighter.game.queueDialog(String.valueOf(String.valueOf(fighter.game.describeCard(fighter, true))).concat(" \u5df2\u7ecf\u9635\u4ea1"));
    }

    static void updateAction(final Fighter fighter)
    {
        // In action state 2 the caster's own cast animation plays; when its frames are used up the
        // action is told to finish.
        if (fighter.action.state == 2)
        {
            --fighter.effectTimer;
            if (fighter.effectTimer < 0)
            {
                fighter.effectTimer = -1;
            }
            // A single-frame animation advances once every 15 ticks and a longer one every 3
            // ticks, using the global frameTick.
            if (Animation.getFrameCount(loadSprite(fighter.kind, fighter.game), fighter.frame) <= 1)
            {
                if (GameCanvas.frameTick % 15 == 0)
                {
                    ++fighter.frameCounter;
                }
            }
            else if (GameCanvas.frameTick % 3 == 0)
            {
                ++fighter.frameCounter;
            }
            // After the last frame the sprite goes back to frame 0 and the cast icon is hidden by
            // setting effectTimer to -1.
            if (fighter.frameCounter >= Animation.getFrameCount(loadSprite(fighter.kind, fighter.game), fighter.frame))
            {
                fighter.frame = 0;
                fighter.frameCounter = 0;
                fighter.effectTimer = -1;
                fighter.action.finish();
            }
        }
        fighter.action.update();
        // Action state 0 is the result phase. This block runs on every tick until actionTimer
        // reaches 0, so each effect is guarded so that it is only applied once.
        if (fighter.action.state == 0)
        {
            for (int i = 0; i < fighter.game.enemyList2.length; ++i)
            {
                // A nonzero amount is shown as floating text on that target. For every target
                // other than the caster it is also applied as a hit and zeroed, so later ticks
                // skip it.
                if (fighter.statuses[i].amount != 0)
                {
                    setFloatText(fighter.game.enemyList2[i], fighter.statuses[i].amount);
                    // The caster keeps its own amount here; case 1 below adds it to hp directly
                    // instead of starting a hit reaction.
                    if (fighter.game.enemyList2[i] != fighter)
                    {
                        applyStatus(fighter.game.enemyList2[i], fighter.statuses[i].amount, null, false);
                        fighter.statuses[i].amount = 0;
                    }
                }
                switch (fighter.statuses[i].effectType)
                {
                    // Case 1 only acts on the caster's own entry: hp rises by the amount, capped
                    // at maxHp, and the amount is zeroed so it is applied once.
                    case 1:
                    {
                        if (fighter.game.enemyList2 != null && fighter.game.enemyList2[i] == fighter)
                        {
                            fighter.hp += fighter.statuses[i].amount;
                            if (fighter.hp > fighter.maxHp)
                            {
                                fighter.hp = fighter.maxHp;
                            }
                            fighter.statuses[i].amount = 0;
                            break;
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    {
                        // Statuses 2 to 6 need the effect to be active and not resisted. The
                        // identity check stops the dialog from repeating while the countdown runs,
                        // and a resisted effect turns inactive, so resistance is rolled once.
                        if (fighter.statuses[i].active && fighter.game.enemyList2[i].activeStatus != fighter.statuses[i] && (fighter.statuses[i].active = canApplyStatus(fighter, fighter.game.enemyList2[i], fighter.statuses[i])))
                        {
                            GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer("").append(fighter.game.describeCard(fighter.game.enemyList2[i], true)).append(ActionEffect.describe(fighter.statuses[i])))), null);
                            fighter.game.enemyList2[i].activeStatus = fighter.statuses[i];
                            refreshStats(fighter.game.enemyList2[i]);
                            break;
                        }
                        break;
                    }
                    // Cases 7 to 10 each remove one status type (2, 3, 4 or 5 respectively) from
                    // the target, with a dialog and a stat refresh; a target without that status
                    // is left alone.
                    case 7:
                    {
                        if (fighter.game.enemyList2[i].activeStatus != null && fighter.game.enemyList2[i].activeStatus.effectType == 2)
                        {
                            fighter.game.enemyList2[i].activeStatus = null;
                            GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer("\u89e3\u9664").append(fighter.game.describeCard(fighter.game.enemyList2[i], true)).append("\u7684\u7761\u7720\u72b6\u6001"))), null);
                            refreshStats(fighter.game.enemyList2[i]);
                            break;
                        }
                        break;
                    }
                    case 8:
                    {
                        if (fighter.game.enemyList2[i].activeStatus != null && fighter.game.enemyList2[i].activeStatus.effectType == 3)
                        {
                            fighter.game.enemyList2[i].activeStatus = null;
                            GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer("\u89e3\u9664").append(fighter.game.describeCard(fighter.game.enemyList2[i], true)).append("\u7684\u4e2d\u6bd2\u72b6\u6001"))), null);
                            refreshStats(fighter.game.enemyList2[i]);
                            break;
                        }
                        break;
                    }
                    case 9:
                    {
                        if (fighter.game.enemyList2[i].activeStatus != null && fighter.game.enemyList2[i].activeStatus.effectType == 4)
                        {
                            fighter.game.enemyList2[i].activeStatus = null;
                            GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer("\u89e3\u9664").append(fighter.game.describeCard(fighter.game.enemyList2[i], true)).append("\u7684\u51b0\u51bb\u72b6\u6001"))), null);
                            refreshStats(fighter.game.enemyList2[i]);
                            break;
                        }
                        break;
                    }
                    case 10:
                    {
                        if (fighter.game.enemyList2[i].activeStatus != null && fighter.game.enemyList2[i].activeStatus.effectType == 5)
                        {
                            fighter.game.enemyList2[i].activeStatus = null;
                            GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer("\u89e3\u9664").append(fighter.game.describeCard(fighter.game.enemyList2[i], true)).append("\u7684\u71c3\u70e7\u72b6\u6001"))), null);
                            refreshStats(fighter.game.enemyList2[i]);
                            break;
                        }
                        break;
                    }
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    {
                        // Stat effects of types 15 to 25 are not rolled against resistance; the
                        // identity check keeps them from being reapplied each tick.
                        if (fighter.statuses[i].active && fighter.game.enemyList2[i].activeEffect != fighter.statuses[i])
                        {
                            GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer("").append(fighter.game.describeCard(fighter.game.enemyList2[i], true)).append(ActionEffect.describe(fighter.statuses[i])))), null);
                            fighter.game.enemyList2[i].activeEffect = fighter.statuses[i];
                            refreshStats(fighter.game.enemyList2[i]);
                            break;
                        }
                        break;
                    }
                }
            }
            // actionTimer is floored at 0 and the fighter is released on the tick it gets there:
            // 10 ticks after the action first reaches state 0.
            --fighter.actionTimer;
            if (fighter.actionTimer <= 0)
            {
                fighter.actionTimer = 0;
            }
            if (fighter.actionTimer == 0)
            {
                // Marks the fighter as having acted, returns it to idle, and releases and drops
                // the action, so updateAction must not run again until startAction builds a new
                // one.
                fighter.defeated = true;
                resetState(fighter);
                fighter.action.release();
                fighter.action = null;
            }
        }
    }

    /**
     * Widens the bar by 15 each tick until it reaches the current frame width plus 30, then sets
     * state 8, which update does not handle. For example, a width of 40 stops at 75 after five
     * ticks. A side of -1 uses game.slotIds for the left team; any other side uses
     * game.rowWidths for backupMembers.
     */
    static void updateCharge(final Fighter fighter)
    {
        if (fighter.side == -1)
        {
            // findSlotIndex with true looks up the fighter's position in the left team; the bar
            // width for that position is widened by 15 per tick.
            final int slot = fighter.game.findSlotIndex(fighter, true);
            fighter.game.slotIds[slot] += 15;
            if (fighter.game.slotIds[slot] >= Animation.getFrameSize(loadSprite(fighter.kind, fighter.game), fighter.game.leftTeam[slot].frame, fighter.game.leftTeam[slot].frameCounter)[0] + 30)
            {
                fighter.actionState = 8;
            }
        }
        else
        {
            final int slot = fighter.game.findSlotIndex(fighter, false);
            fighter.game.rowWidths[slot] += 15;
            if (fighter.game.rowWidths[slot] >= Animation.getFrameSize(loadSprite(fighter.game.backupMembers[slot].kind, fighter.game), fighter.game.backupMembers[slot].frame, fighter.game.backupMembers[slot].frameCounter)[0] + 30)
            {
                fighter.actionState = 8;
            }
        }
    }

    static void updateDrain(final Fighter fighter)
    {
        // The bar shrinks by 10 per tick. For example a width of 25 goes to 15, then 5, then -5,
        // which is clamped to 0 and ends the drain on the third tick.
        final int drain = 10;
        int remaining = 0;
        if (fighter.side == -1)
        {
            final int slot = fighter.game.findSlotIndex(fighter, true);
            fighter.game.slotIds[slot] -= drain;
            remaining = fighter.game.slotIds[slot];
            // Completion is tested on the raw value before clamping, so a bar that lands exactly
            // on 0 drains one more tick before the fighter goes idle.
            if (remaining < 0)
            {
                fighter.game.slotIds[slot] = 0;
                fighter.defeated = false;
                resetState(fighter);
            }
        }
        else
        {
            final int slot = fighter.game.findSlotIndex(fighter, false);
            fighter.game.rowWidths[slot] -= drain;
            remaining = fighter.game.rowWidths[slot];
            if (remaining < 0)
            {
                fighter.game.rowWidths[slot] = 0;
                fighter.defeated = false;
                resetState(fighter);
            }
        }
    }

    public static void update(final Fighter fighter)
    {
        // States 0 and 8 have no handler and stay as they are until a start method changes them.
        // States 2, 5 and 9 share updateHit.
        switch (fighter.actionState)
        {
            case 1:
            {
                updateAttack(fighter);
                break;
            }
            case 2:
            case 5:
            case 9:
            {
                updateHit(fighter);
                break;
            }
            case 3:
            {
                updateDeath(fighter);
                break;
            }
            case 4:
            {
                updateDrain(fighter);
                break;
            }
            case 6:
            {
                updateAction(fighter);
                break;
            }
            case 7:
            {
                updateCharge(fighter);
                break;
            }
        }
        // The text timer counts down after the state handler, so a timer set to 20 during this
        // tick is shown at 19 on the next draw.
        if (fighter.textTimer >= 0)
        {
            --fighter.textTimer;
        }
    }

    /**
     * Death blink. Each time blinkTimer runs out, blinkStep rises by 2 and the gap becomes (8 -
     * blinkStep) * 2: 12, 8, 4. When blinkStep reaches 8 the fighter returns to idle, where drawIdle
     * draws nothing for a fighter that is not alive.
     */
    static void updateDeath(final Fighter fighter)
    {
        if (fighter.blinkTimer <= 0)
        {
            fighter.blinkStep += 2;
            // blinkStep reaches 8 with a gap of 0 first; the reset happens on the next tick, when
            // the step would pass 8 and is clamped back.
            if (fighter.blinkStep > 8)
            {
                fighter.blinkStep = 8;
                resetState(fighter);
            }
            fighter.blinkTimer = (8 - fighter.blinkStep) * 2;
        }
        else
        {
            --fighter.blinkTimer;
        }
    }

    static void updateAttack(final Fighter fighter)
    {
        // Phase 0 is the wind-up. Kinds 0 to 2 play the current frame one step every second tick
        // until frameCounter passes its frame count. Other kinds wait two ticks, since phaseTimer
        // rises by 10 and the threshold is 20.
        if (Fighter.battlePhase == 0)
        {
            if (fighter.kind == 0 || fighter.kind == 1 || fighter.kind == 2)
            {
                ++Fighter.phaseTimer;
                if (Fighter.phaseTimer % 2 == 0)
                {
                    ++fighter.frameCounter;
                }
                if (fighter.frameCounter > Animation.getFrameCount(loadSprite(fighter.kind, GameCanvas.instance), fighter.frame))
                {
                    Fighter.phaseTimer = 0;
                    // The wind-up jumps straight to phase 2; phase 1 is only reached if
                    // battlePhase is set to 1 elsewhere.
                    Fighter.battlePhase = 2;
                    fighter.frameCounter = 0;
                    fighter.frame = 0;
                }
            }
            else
            {
                Fighter.phaseTimer += 10;
                if (Fighter.phaseTimer >= 20)
                {
                    Fighter.phaseTimer = 0;
                    Fighter.battlePhase = 2;
                }
            }
        }
        else if (Fighter.battlePhase == 1)
        {
            // Phase 1 waits 7 ticks, since the timer must pass 6, and then moves to phase 2.
            ++Fighter.phaseTimer;
            if (Fighter.phaseTimer > 6)
            {
                Fighter.phaseTimer = 0;
                Fighter.battlePhase = 2;
            }
        }
        else if (Fighter.battlePhase == 2)
        {
            // Phase 2 waits 11 ticks while drawByPhase moves the sprite beside the opponent, then
            // picks the strike frame.
            ++Fighter.phaseTimer;
            if (Fighter.phaseTimer > 10)
            {
                Fighter.phaseTimer = 0;
                Fighter.battlePhase = 3;
                // Kinds below 3 pick a random strike frame from 1 upward, bounded by the sprite's
                // last index minus 2; other kinds strike with frame 0.
                if (fighter.kind < 3)
                {
                    fighter.frame = GraphicsUtil.nextRandomInt(GameCanvas.random, Animation.getLastIndex(loadSprite(fighter.kind, fighter.game)) - 2) + 1;
                }
                else
                {
                    fighter.frame = 0;
                }
            }
        }
        else if (Fighter.battlePhase == 3)
        {
            // Strike timing: an animation reported with fewer than one frame steps every 15 ticks,
            // kinds 3 and up step every tick, and kinds 0 to 2 step every third tick.
            if (Animation.getFrameCount(loadSprite(fighter.kind, fighter.game), fighter.frame) < 1)
            {
                if (GameCanvas.frameTick % 15 == 0)
                {
                    ++fighter.frameCounter;
                }
            }
            else if (fighter.kind != 0 && fighter.kind != 1 && fighter.kind != 2)
            {
                ++fighter.frameCounter;
            }
            else if (GameCanvas.frameTick % 3 == 0)
            {
                ++fighter.frameCounter;
            }
            // phaseTimer is still 0 from phase 2 and is not advanced in phase 3, so phase 4 starts
            // counting from zero.
            if (fighter.frameCounter >= Animation.getFrameCount(loadSprite(fighter.kind, fighter.game), fighter.frame))
            {
                ActionEffect effect = null;
                // The opponent is fixed by role: if this fighter is activeUnit it hits guardUnit,
                // otherwise it hits activeUnit. The hit carries no status effect.
                if (fighter == fighter.game.activeUnit)
                {
                    applyStatus(fighter.game.guardUnit, fighter.damage, effect, fighter.critical);
                }
                else
                {
                    applyStatus(fighter.game.activeUnit, fighter.damage, effect, fighter.critical);
                }
                Fighter.battlePhase = 4;
            }
        }
        else if (Fighter.battlePhase == 4)
        {
            // Phase 4 waits 9 ticks while the hit plays, phase 5 waits 7 while drawByPhase shows
            // the return overlays, and phase 6 waits 11 before the attack ends.
            ++Fighter.phaseTimer;
            if (Fighter.phaseTimer > 8)
            {
                Fighter.phaseTimer = 0;
                Fighter.battlePhase = 5;
            }
        }
        else if (Fighter.battlePhase == 5)
        {
            ++Fighter.phaseTimer;
            if (Fighter.phaseTimer > 6)
            {
                Fighter.phaseTimer = 0;
                Fighter.battlePhase = 6;
            }
        }
        else if (Fighter.battlePhase == 6)
        {
            ++Fighter.phaseTimer;
            if (Fighter.phaseTimer > 10)
            {
                Fighter.phaseTimer = 0;
                // The attack ends with the fighter marked as having acted and back in idle;
                // battlePhase is left at 6 until the next startAttack resets it.
                fighter.defeated = true;
                resetState(fighter);
            }
        }
    }

    static boolean applyDamage(final Fighter fighter, final int amount)
    {
        // amount is added as is, so negative values damage and positive values heal, capped at
        // maxHp. For example hp 30 with amount -45 ends at hp 0, sets alive to false and returns
        // true.
        fighter.hp += amount;
        if (fighter.hp > fighter.maxHp)
        {
            fighter.hp = fighter.maxHp;
        }
        if (fighter.hp <= 0)
        {
            fighter.hp = 0;
            fighter.alive = false;
            return true;
        }
        return false;
    }

    /**
     * Shared by states 2, 5 and 9. hitTimer counts down from 20. actionFrame is capped at 15, and
     * drawHit uses it for its first 10 ticks. floatValue is applied as the hp change when the
     * timer expires.
     */
    static void updateHit(final Fighter fighter)
    {
        --fighter.hitTimer;
        ++fighter.actionFrame;
        if (fighter.actionFrame >= 15)
        {
            fighter.actionFrame = 15;
        }
        if (fighter.hitTimer <= 0)
        {
            // The crit flash set by applyStatus ends when the delayed hp change is applied.
            fighter.game.critFlash = false;
            final boolean died = applyDamage(fighter, fighter.floatValue);
            fighter.floatValue = 0;
            // A fighter that survives goes back to idle; otherwise die starts the death blink in
            // state 3.
            if (!died && fighter.alive)
            {
                resetState(fighter);
            }
            else
            {
                die(fighter);
            }
        }
    }

    static void drawCast(final Fighter fighter, final Graphics g, final Animation anim, final int x, final int y, final int facing)
    {
        // The cast sprite is drawn with the frame and counter that updateAction advances.
        Animation.draw(anim, g, x, y, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
        if (fighter.effectTimer > 8)
        {
            // The icon index runs from 0 to 5 as effectTimer falls from 20 to 9; for example
            // effectTimer 15 gives (20 - 15) / 2 = 2.
            final int iconIndex = (20 - fighter.effectTimer) / 2;
            // The icon sits above the sprite's head, shifted 10 px toward the facing side only
            // when activeUnit and guardUnit differ.
            GraphicsUtil.drawImageRegionAt(g, 0, fighter.game.effectImg, x + ((fighter.game.activeUnit != fighter.game.guardUnit) ? ((facing == -1) ? 10 : -10) : 0), y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] - fighter.game.iconRects[iconIndex][3] / 2, fighter.game.iconRects[iconIndex][0], fighter.game.iconRects[iconIndex][1], fighter.game.iconRects[iconIndex][2], fighter.game.iconRects[iconIndex][3], 0);
        }
    }

    public static void draw(final Fighter fighter, final Graphics g, final Animation anim, int x, final int y, final int facing)
    {
        // The normal shadow is skipped during death, charge and the attack sequence, and for
        // fighters that are not alive; drawByPhase draws its own shadow during an attack.
        if (fighter.actionState != 3 && fighter.actionState != 7 && fighter.alive && fighter.actionState != 1)
        {
            g.drawImage(fighter.game.shadowImage, x - fighter.game.shadowImage.getWidth() / 2, y - fighter.game.shadowImage.getHeight() / 2, 0);
        }
        // States 0, 4 and 7 draw the idle sprite; states 5 and 9 use drawShake; state 8 draws no
        // sprite here.
        switch (fighter.actionState)
        {
            case 0:
            case 4:
            case 7:
            {
                drawIdle(fighter, g, anim, x, y, facing);
                break;
            }
            case 2:
            {
                drawHit(fighter, g, anim, x, y, facing);
                break;
            }
            case 3:
            {
                drawFlash(fighter, g, anim, x, y, facing);
                break;
            }
            case 5:
            case 9:
            {
                drawShake(fighter, g, anim, x, y, facing);
                break;
            }
            case 6:
            {
                drawCast(fighter, g, anim, x, y, facing);
                break;
            }
            case 1:
            {
                drawByPhase(fighter, g, anim, x, y, facing);
                break;
            }
        }
        // Floating text rises 2 px per tick as textTimer falls from 20, for example 10 ticks in it
        // sits 20 px above its start.
        if (fighter.textTimer > 0)
        {
            // A negative value is drawn as a large number; a positive one is drawn with a tile
            // from charSheetImage in front of it.
            if (fighter.floatValue < 0)
            {
                GameCanvas.drawLargeNumber(g, fighter.floatValue, x - 15, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 2 + 15 - (20 - fighter.textTimer) * 2);
            }
            else if (fighter.floatValue > 0)
            {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.charSheetImage, x - 18, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 2 + 15 - (20 - fighter.textTimer) * 2, 12, 16, 11);
                GameCanvas.drawLargeNumber(g, fighter.floatValue, x - 5, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 2 + 15 - (20 - fighter.textTimer) * 2);
            }
            else if (fighter.floatValue == 0)
            {
                // A zero value draws a fixed string in white, and the previous colour is restored
                // afterwards.
                final int color = g.getColor();
                g.setColor(255, 255, 255);
                g.drawString("\u4e22\u5931", x - 15, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 2 + 15 - (20 - fighter.textTimer) * 2, 0);
                g.setColor(color);
            }
        }
        // Effect and status overlays are only drawn for living fighters outside the death, charge
        // and attack states.
        if (fighter.actionState != 3 && fighter.actionState != 7 && fighter.actionState != 1 && fighter.alive)
        {
            if (fighter.activeEffect != null)
            {
                if (fighter.actionState == 1)
                {
                    x += ((facing == -1) ? 20 : -20);
                }
                final Animation eA = ActionEffect.getEffectAnim(fighter.activeEffect.effectType);
                switch (fighter.activeEffect.effectType)
                {
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    {
                        // Stat effects are drawn at the front edge of the sprite, two-thirds of
                        // its height up, bobbing by 1 px every three ticks, with the effect value
                        // beside them.
                        if (facing == -1)
                        {
                            Animation.draw(eA, g, x - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[0] / 2, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 3 * 2 + GameCanvas.frameTick / 3 % 2, 0, GameCanvas.frameTick / 3 % Animation.getFrameCount(eA, 0), GraphicsUtil.isNoValue(facing));
                            GameCanvas.drawSmallNumber(g, fighter.activeEffect.value, x - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[0] / 2 + 10, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 3 * 2 - 10);
                            break;
                        }
                        Animation.draw(eA, g, x + Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[0] / 2 - 25, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 3 * 2 + GameCanvas.frameTick / 3 % 2, 0, GameCanvas.frameTick / 3 % Animation.getFrameCount(eA, 0), GraphicsUtil.isNoValue(facing));
                        GameCanvas.drawSmallNumber(g, fighter.activeEffect.value, x + Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[0] / 2 - 15, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 3 * 2 - 10);
                        break;
                    }
                }
            }
            if (fighter.activeStatus != null)
            {
                if (fighter.actionState == 1)
                {
                    x += ((facing == -1) ? 20 : -20);
                }
                switch (fighter.activeStatus.effectType)
                {
                    // Type 2 is drawn at the top of the sprite, types 3 and 6 at half height, and
                    // types 4 and 5 at the feet; type 4 stays on its first frame while the others
                    // cycle every three ticks.
                    case 2:
                    {
                        final Animation eA = ActionEffect.getEffectAnim(fighter.activeStatus.effectType);
                        Animation.draw(eA, g, x, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1], 0, GameCanvas.frameTick / 3 % Animation.getFrameCount(eA, 0), GraphicsUtil.isNoValue(facing));
                        GameCanvas.drawSmallNumber(g, fighter.activeStatus.value, x + 10, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] - 10);
                        break;
                    }
                    case 4:
                    {
                        final Animation eA = ActionEffect.getEffectAnim(fighter.activeStatus.effectType);
                        Animation.draw(eA, g, x, y, 0, 0, GraphicsUtil.isNoValue(facing));
                        GameCanvas.drawSmallNumber(g, fighter.activeStatus.value, x + 10, y - 10);
                        break;
                    }
                    case 3:
                    case 6:
                    {
                        final Animation eA = ActionEffect.getEffectAnim(fighter.activeStatus.effectType);
                        Animation.draw(eA, g, x, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 2, 0, GameCanvas.frameTick / 3 % Animation.getFrameCount(eA, 0), GraphicsUtil.isNoValue(facing));
                        GameCanvas.drawSmallNumber(g, fighter.activeStatus.value, x + 10, y - Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] / 2 - 10);
                        break;
                    }
                    case 5:
                    {
                        final Animation eA = ActionEffect.getEffectAnim(fighter.activeStatus.effectType);
                        Animation.draw(eA, g, x, y, 0, GameCanvas.frameTick / 3 % Animation.getFrameCount(eA, 0), GraphicsUtil.isNoValue(facing));
                        GameCanvas.drawSmallNumber(g, fighter.activeStatus.value, x + 10, y - 10);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Skips frames where blinkTimer is a multiple of 8 - blinkStep. The blinkStep < 8 test keeps the
     * modulus above zero, and at 8 nothing is drawn.
     */
    static void drawFlash(final Fighter fighter, final Graphics g, final Animation anim, final int x, final int y, final int facing)
    {
        if (fighter.blinkStep < 8 && fighter.blinkTimer % (8 - fighter.blinkStep) != 0)
        {
            Animation.draw(anim, g, x, y, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
        }
    }

    static void drawShake(final Fighter fighter, final Graphics g, final Animation anim, final int x, final int y, final int facing)
    {
        // Each frame picks a random offset of up to 2 px in each direction, so the sprite jitters
        // while drawn.
        int dx = ((GraphicsUtil.nextRandomInt(GameCanvas.random, 2) == 0) ? 1 : -1) * GraphicsUtil.nextRandomInt(GameCanvas.random, 3);
        int dy = ((GraphicsUtil.nextRandomInt(GameCanvas.random, 2) == 0) ? 1 : -1) * GraphicsUtil.nextRandomInt(GameCanvas.random, 3);
        // State 9 draws the hit pose without any jitter; only state 5 shakes.
        if (fighter.actionState == 9)
        {
            dx = 0;
            dy = 0;
        }
        Animation.draw(anim, g, x + dx, y + dy, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
    }

    /**
     * Jitters the hit sprite. For the first 10 ticks it also overlays the hit effect beside it,
     * stepping frames with actionFrame.
     */
    static void drawHit(final Fighter fighter, final Graphics g, final Animation anim, final int x, final int y, final int facing)
    {
        // The sprite is redrawn with a fresh random offset of up to 2 px on every frame.
        Animation.draw(anim, g, x + ((GraphicsUtil.nextRandomInt(GameCanvas.random, 2) == 0) ? 1 : -1) * GraphicsUtil.nextRandomInt(GameCanvas.random, 3), y + ((GraphicsUtil.nextRandomInt(GameCanvas.random, 2) == 0) ? 1 : -1) * GraphicsUtil.nextRandomInt(GameCanvas.random, 3), fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
        if (facing == -1)
        {
            if (fighter.actionFrame < 10)
            {
                // The overlay frame cycles through idleAnim's frame count by actionFrame, and it
                // is drawn with actorSprite 25 px above the feet, scattered up to 9 px sideways
                // when facing -1 and up to 4 px otherwise.
                final int frame = fighter.actionFrame % Animation.getFrameCount(fighter.game.idleAnim, 0);
                final int jitterX = x + GraphicsUtil.nextRandomInt(GameCanvas.random, 10) * ((GraphicsUtil.nextRandomInt(GameCanvas.random, 2) == 0) ? 1 : -1);
                final int effectY = y - (Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] - Animation.getFrameSize(fighter.game.idleAnim, 0, frame)[1]);
                Animation.draw(fighter.game.actorSprite, g, jitterX, y - 25, 0, frame, GraphicsUtil.isNoValue(-1 * facing));
            }
        }
        else if (fighter.actionFrame < 10)
        {
            final int frame = fighter.actionFrame % Animation.getFrameCount(fighter.game.idleAnim, 0);
            final int jitterX = x + GraphicsUtil.nextRandomInt(GameCanvas.random, 5) * ((GraphicsUtil.nextRandomInt(GameCanvas.random, 2) == 0) ? 1 : -1);
            final int effectY = y - (Animation.getFrameSize(anim, fighter.frame, fighter.frameCounter)[1] - Animation.getFrameSize(fighter.game.idleAnim, 0, frame)[1]);
            Animation.draw(fighter.game.actorSprite, g, jitterX, y - 25, 0, frame, GraphicsUtil.isNoValue(-1 * facing));
        }
    }

    static void drawByPhase(final Fighter fighter, final Graphics g, final Animation anim, final int x, final int y, final int facing)
    {
        int i = 0;
        int j = 0;
        int actorX = 0;
        int actorY = 0;
        // Each case draws the sprite for the shared battlePhase that updateAttack advances, so
        // both methods must use the same phase numbers.
        switch (Fighter.battlePhase)
        {
            case 0:
            {
                // Phase 0 draws the fighter at its own position with its own shadow, since draw
                // skips the normal shadow in state 1.
                final int px = x;
                final int py = y;
                g.drawImage(fighter.game.shadowImage, px - fighter.game.shadowImage.getWidth() / 2, py - fighter.game.shadowImage.getHeight() / 2, 0);
                Animation.draw(anim, g, px, py, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
                break;
            }
            case 1:
            {
                // Phase 1 slides the sprite 1 px per tick toward the facing side, with bAnim for
                // the first two ticks and aAnim for the first three.
                final int px = x + ((facing == -1) ? Fighter.phaseTimer : (-1 * Fighter.phaseTimer));
                final int py = y;
                if (Fighter.phaseTimer < 2)
                {
                    Animation.draw(fighter.game.bAnim, g, px - ((facing == -1) ? 5 : -5), py, 0, Fighter.phaseTimer, GraphicsUtil.isNoValue(-1 * facing));
                }
                if (Fighter.phaseTimer < 3)
                {
                    Animation.draw(fighter.game.aAnim, g, px, py, 0, Fighter.phaseTimer, GraphicsUtil.isNoValue(-1 * facing));
                }
                break;
            }
            case 2:
            {
                // The destination comes from game.spriteX and spriteY when this fighter is
                // activeUnit, otherwise from cellX and cellY.
                if (fighter == fighter.game.activeUnit)
                {
                    i = fighter.game.spriteX;
                    j = fighter.game.spriteY;
                }
                else
                {
                    i = fighter.game.cellX;
                    j = fighter.game.cellY;
                }
                final int px = i - ((facing == -1) ? 45 : -45);
                final int py = j;
                // For the first three ticks of phase 2 only the aAnim arrival effect is drawn;
                // after that the fighter stands 40 px from the destination with its shadow.
                if (Fighter.phaseTimer < 3)
                {
                    Animation.draw(fighter.game.aAnim, g, px, py, 0, Fighter.phaseTimer, GraphicsUtil.isNoValue(facing));
                    break;
                }
                actorX = i - ((facing == -1) ? 40 : -40);
                actorY = j;
                g.drawImage(fighter.game.shadowImage, actorX - fighter.game.shadowImage.getWidth() / 2, actorY - fighter.game.shadowImage.getHeight() / 2, 0);
                Animation.draw(anim, g, actorX, actorY, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
                break;
            }
            case 3:
            case 4:
            {
                if (fighter == fighter.game.activeUnit)
                {
                    i = fighter.game.spriteX;
                    j = fighter.game.spriteY;
                }
                else
                {
                    i = fighter.game.cellX;
                    j = fighter.game.cellY;
                }
                // During the strike the fighter stands 55 px from the destination when facing -1
                // and 40 px otherwise.
                int px = i - ((facing == -1) ? 55 : -40);
                final int py = j;
                // step forward on the last frame of the basic attack
                if (fighter.frameCounter == Animation.getFrameCount(anim, fighter.frame) - 1 && fighter.frame == 0)
                {
                    px += ((facing == -1) ? 15 : -15);
                }
                g.drawImage(fighter.game.shadowImage, px - fighter.game.shadowImage.getWidth() / 2, py - fighter.game.shadowImage.getHeight() / 2, 0);
                Animation.draw(anim, g, px, py, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
                break;
            }
            case 5:
            {
                if (fighter == fighter.game.activeUnit)
                {
                    i = fighter.game.spriteX;
                    j = fighter.game.spriteY;
                }
                else
                {
                    i = fighter.game.cellX;
                    j = fighter.game.cellY;
                }
                final int px = i - ((facing == -1) ? 55 : -40);
                final int py = j;
                // Phase 5 draws the departure overlays at the strike position and draws the
                // fighter's sprite at -400, -500, outside the visible area, so only the overlays
                // show.
                if (Fighter.phaseTimer < 2)
                {
                    Animation.draw(fighter.game.bAnim, g, px - ((facing == -1) ? 5 : -5), py, 0, Fighter.phaseTimer, GraphicsUtil.isNoValue(-1 * facing));
                }
                if (Fighter.phaseTimer < 3)
                {
                    Animation.draw(fighter.game.aAnim, g, px, py, 0, Fighter.phaseTimer, GraphicsUtil.isNoValue(-1 * facing));
                }
                Animation.draw(anim, g, -400, -500, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
                break;
            }
            case 6:
            {
                // Phase 6 is back at the fighter's own position: aAnim alone for the first three
                // ticks, then the sprite with its shadow.
                final int px = x;
                final int py = y;
                if (Fighter.phaseTimer < 3)
                {
                    Animation.draw(fighter.game.aAnim, g, px, py, 0, Fighter.phaseTimer, GraphicsUtil.isNoValue(facing));
                    break;
                }
                g.drawImage(fighter.game.shadowImage, px - fighter.game.shadowImage.getWidth() / 2, py - fighter.game.shadowImage.getHeight() / 2, 0);
                Animation.draw(anim, g, px, py, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
                break;
            }
        }
    }

    static void drawIdle(final Fighter fighter, final Graphics g, final Animation anim, final int x, final int y, final int facing)
    {
        // Nothing is drawn for a fighter that is not alive. A fighter marked as having acted gets
        // background3 drawn 9 px above its feet, over the sprite.
        if (fighter.alive)
        {
            if (!fighter.defeated)
            {
                Animation.draw(anim, g, x, y, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
            }
            else
            {
                Animation.draw(anim, g, x, y, fighter.frame, fighter.frameCounter, GraphicsUtil.isNoValue(-1 * facing));
                g.drawImage(fighter.game.background3, x, y - 9, 0);
            }
        }
    }

    /**
     * The stat rows are read as hp, mp, atk, spd, magic and crit, in that order, by levelUpTo.
     */
    static int[] loadStats(final int kindId, final GameCanvas game)
    {
        final Settings config = new Settings(game);
        return config.loadStatArray(kindId);
    }

    static int getLevel(final int id, final GameCanvas game)
    {
        // A fresh Settings reads the level stored for id; getExpNeeded builds on this value.
        final Settings config = new Settings(game);
        return config.loadLevel(id);
    }

    static int[][] getMonsterItems(final int id, final GameCanvas game)
    {
        // Returns the drop table parsed by loadMonsters: pairs of two numbers, or null when the
        // record had no items.
        return Fighter.monsters[id].items;
    }

    static String getMonsterName(final int id, final GameCanvas game)
    {
        // Reads the name field of the record at position id; the game argument is not used.
        return Fighter.monsters[id].name;
    }

    static void restoreBaseStats(final Fighter fighter)
    {
        // hp 0 is treated as a fresh fighter and filled to the full base value. Otherwise the
        // amount missing from max is kept, for example maxHp 120, hp 90 and baseHp 100 give hp 70.
        // The result is floored at 1 so a rebuild never kills.
        if (fighter.hp == 0)
        {
            fighter.hp = fighter.baseHp;
            fighter.maxHp = fighter.baseHp;
        }
        else
        {
            fighter.hp = fighter.baseHp - (fighter.maxHp - fighter.hp);
            if (fighter.hp <= 0)
            {
                fighter.hp = 1;
            }
        }
        fighter.maxHp = fighter.baseHp;
        fighter.atk = fighter.baseAtk;
        fighter.def = fighter.baseDef;
        fighter.crit = fighter.baseCrit;
        fighter.magic = fighter.baseMagic;
        // mp follows the same rules as hp: 0 means fill, otherwise keep the missing amount,
        // floored at 1.
        if (fighter.mp == 0)
        {
            fighter.mp = fighter.baseMp;
            fighter.maxMp = fighter.baseMp;
        }
        else
        {
            fighter.mp = fighter.baseMp - (fighter.maxMp - fighter.mp);
            if (fighter.mp <= 0)
            {
                fighter.mp = 1;
            }
        }
        fighter.maxMp = fighter.baseMp;
        fighter.spd = fighter.baseSpd;
    }

    static void applyEquipmentStats(final Fighter fighter, final Equipment equip)
    {
        if (equip == null)
        {
            return;
        }
        // sumStats returns bonuses in the order hp, mp, atk, spd, magic, crit; hp and mp raise
        // both the current value and the maximum, and defence is not changed here.
        final int[] bonuses = fighter.game.itemInfo.sumStats(equip, equip.id);
        if (bonuses[0] != 0)
        {
            fighter.hp += bonuses[0];
            fighter.maxHp += bonuses[0];
        }
        if (bonuses[1] != 0)
        {
            fighter.mp += bonuses[1];
            fighter.maxMp += bonuses[1];
        }
        if (bonuses[2] != 0)
        {
            fighter.atk += bonuses[2];
        }
        if (bonuses[3] != 0)
        {
            fighter.spd += bonuses[3];
        }
        if (bonuses[4] != 0)
        {
            fighter.magic += bonuses[4];
        }
        if (bonuses[5] != 0)
        {
            fighter.crit += bonuses[5];
        }
    }

    public static void refreshStats(final Fighter fighter)
    {
        // The order matters because each later bonus is a percentage of the value built so far:
        // base, statModifiers, weapon, equipment, active effect, then drop bonuses.
        restoreBaseStats(fighter);
        applyBonus(fighter);
        if (fighter.weapon != null)
        {
            applyEquipmentStats(fighter, fighter.weapon);
        }
        for (int i = 0; i < fighter.equips.length; ++i)
        {
            applyEquipmentStats(fighter, fighter.equips[i]);
        }
        applyEffectBonus(fighter);
        // Drop bonuses only apply to fighters listed in game.teamMembers.
        if (fighter.game.teamMembers.indexOf(fighter) != -1)
        {
            applyItemBonus(fighter);
        }
    }

    static void applyPenalty(final Fighter fighter)
    {
        // Divides by the same factors applyBonus multiplies by, so it roughly undoes it. For
        // example maxHp 100 with modifier 1 becomes 120 in applyBonus, and 120 * 5 / 6 gives 100
        // here. Current hp and mp are left as they are.
        fighter.maxHp = fighter.maxHp * 5 / (5 + fighter.statModifiers[0]);
        fighter.maxMp = fighter.maxMp * 10 / (fighter.statModifiers[1] + 10);
        fighter.atk = fighter.atk * 5 / (fighter.statModifiers[2] + 5);
        fighter.spd = fighter.spd * 5 / (fighter.statModifiers[3] + 5);
        fighter.magic = fighter.magic * 5 / (fighter.statModifiers[4] + 5);
    }

    static void applyBonus(final Fighter fighter)
    {
        // Each modifier adds a fifth of the stat per point, for example maxHp 100 with modifier 2
        // becomes 140, and hp rises by the same 40 so damage already taken is kept.
        int oldMaxHp = fighter.maxHp;
        fighter.maxHp += fighter.maxHp * fighter.statModifiers[0] / 5;
        fighter.hp += fighter.maxHp - oldMaxHp;
        oldMaxHp = fighter.maxMp;
        // mp steps in tenths, so modifier 2 on maxMp 50 adds 10; mp rises by the same amount. The
        // oldMaxHp variable is reused here for the old maxMp.
        fighter.maxMp += fighter.maxMp * fighter.statModifiers[1] / 10;
        fighter.mp += fighter.maxMp - oldMaxHp;
        fighter.atk += fighter.atk * fighter.statModifiers[2] / 5;
        fighter.spd += fighter.spd * fighter.statModifiers[3] / 5;
        fighter.magic += fighter.magic * fighter.statModifiers[4] / 5;
    }

    static void applyItemBonus(final Fighter fighter)
    {
        // dropList holds numbers stored as strings, one per entry; every entry adds 30 percent of
        // one stat, and repeated entries compound because each uses the value already raised.
        final int size = fighter.game.dropList.size();
        for (int i = 0; i < size; ++i)
        {
            switch (Integer.parseInt((String)fighter.game.dropList.elementAt(i)))
            {
                case 0:
                {
                    // The stat is divided by 10 before multiplying, so the gain moves in steps of
                    // 3: spd 47 gains 4 * 3 = 12 and becomes 59, and a stat below 10 gains
                    // nothing.
                    fighter.spd += fighter.spd / 10 * 3;
                    break;
                }
                case 1:
                {
                    fighter.def += fighter.def / 10 * 3;
                    break;
                }
                case 2:
                {
                    fighter.magic += fighter.magic / 10 * 3;
                    break;
                }
                case 3:
                {
                    // mp rises by the same amount as maxMp; the gain is computed from maxMp before
                    // it grows.
                    fighter.mp += fighter.maxMp / 10 * 3;
                    fighter.maxMp += fighter.maxMp / 10 * 3;
                    break;
                }
                case 4:
                {
                    fighter.hp += fighter.maxHp / 10 * 3;
                    fighter.maxHp += fighter.maxHp / 10 * 3;
                    break;
                }
                case 5:
                {
                    fighter.crit += fighter.crit / 10 * 3;
                    break;
                }
                case 6:
                {
                    fighter.atk += fighter.atk / 10 * 3;
                    break;
                }
            }
        }
    }

    static void applyEffectBonus(final Fighter fighter)
    {
        // power works as a percentage on the stat in tenths: atk 120 with power 25 gains 12 * 25 /
        // 10 = 30 and becomes 150. Types 15 to 17, 21 and 23 raise a stat, types 18 to 20, 22 and
        // 24 lower one.
        if (fighter.activeEffect != null)
        {
            switch (fighter.activeEffect.effectType)
            {
                case 15:
                {
                    fighter.atk += fighter.atk / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 16:
                {
                    fighter.spd += fighter.spd / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 17:
                {
                    fighter.crit += fighter.crit / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 18:
                {
                    fighter.atk -= fighter.atk / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 19:
                {
                    fighter.spd -= fighter.spd / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 20:
                {
                    fighter.crit -= fighter.crit / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 21:
                {
                    fighter.magic += fighter.magic / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 22:
                {
                    fighter.magic -= fighter.magic / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 23:
                {
                    fighter.def += fighter.def / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 24:
                {
                    fighter.def -= fighter.def / 10 * fighter.activeEffect.power / 10;
                    break;
                }
                case 25:
                {
                    // Type 25 lowers current mp only; maxMp is not changed.
                    fighter.mp -= fighter.mp / 10 * fighter.activeEffect.power / 10;
                    break;
                }
            }
        }
    }

    static int getDefaultRate(final int id, final GameCanvas game)
    {
        // Returns 50 for every id; the arguments are not read.
        return 50;
    }

    static int getExpNeeded(final int id, final GameCanvas game)
    {
        // The level read from Settings picks the amount: 0 gives 400, 1 gives 800, 2 gives 1600, 3
        // gives 3200, and any other level gives 300.
        final int level = getLevel(id, game);
        int expNeeded = 300;
        switch (level)
        {
            case 0:
            {
                expNeeded = 400;
                break;
            }
            case 1:
            {
                expNeeded = 800;
                break;
            }
            case 2:
            {
                expNeeded = 1600;
                break;
            }
            case 3:
            {
                expNeeded = 3200;
                break;
            }
        }
        return expNeeded;
    }

    static int getMonsterFlagId(final int id, final GameCanvas game)
    {
        // Returns the same race field as getMonsterUseId.
        return Fighter.monsters[id].race;
    }

    static void loadMonsters(final GameCanvas2 reader)
    {
        // The text is parsed by searching forward from the last position, so records must appear
        // in order and each key must be present in each record.
        final String text = reader.readResourceText("/option/monster.txt");
        int count = 0;
        int pos = 0;
        int lineEnd = 0;
        // The header "@count=" gives the number of records; its value ends at the first CRLF after
        // the equals sign.
        pos = text.indexOf("@count", pos);
        pos = text.indexOf("=", pos);
        lineEnd = text.indexOf("\r\n", pos);
        count = Integer.parseInt(text.substring(pos + 1, lineEnd));
        Fighter.monsters = new MonsterInfo[count];
        for (int index = 0; index < Fighter.monsters.length; ++index)
        {
            // Each record starts at the next "@monster" after the previous record's item line, so
            // the search cannot fall back into an earlier record.
            lineEnd = text.indexOf("@monster", lineEnd);
            pos = text.indexOf("@id", lineEnd);
            pos = text.indexOf("=", pos);
            // Each field's value runs from its equals sign to the next "|"; a missing "|" or a
            // non-number makes substring or parseInt throw.
            final int id = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@type", pos);
            pos = text.indexOf("=", pos);
            final int type = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@name", pos);
            pos = text.indexOf("=", pos);
            final String name = text.substring(pos + 1, text.indexOf("|", pos));
            pos = text.indexOf("@useWID", pos);
            pos = text.indexOf("=", pos);
            final int race = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            // The value after "@weapon=" is stored as slotType, and the value after
            // "@monsterimgID=" as imageId, which releaseSprite uses to find the cached animation.
            pos = text.indexOf("@weapon=", pos);
            pos = text.indexOf("=", pos);
            final int slotType = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@monsterimgID=", pos);
            pos = text.indexOf("=", pos);
            final int imageId = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("@baseAtt=", pos);
            pos = text.indexOf("=", pos);
            int valueEnd = text.indexOf("|", pos);
            final String str = text.substring(pos + 1, valueEnd);
            // Seven comma-separated numbers are read and the fourth is dropped, so
            // "10,5,8,99,3,2,1" becomes {10, 5, 8, 3, 2, 1}.
            final int[] baseAtt = new int[6];
            int start = 0;
            int outIndex = 0;
            // seven comma-separated values; the fourth one is skipped
            for (int field = 0, end = 0; field < 7; ++field)
            {
                end = str.indexOf(",", start);
                if (end == -1)
                {
                    end = str.length();
                }
                final String token = str.substring(start, end);
                start = end + 1;
                if (field != 3)
                {
                    baseAtt[outIndex++] = Integer.parseInt(token);
                }
            }
            pos = valueEnd;
            // The item list runs from "@item=" to the end of its line; lineEnd is kept as the
            // search start for the next record.
            pos = text.indexOf("@item=", pos);
            lineEnd = text.indexOf("\r\n", pos);
            pos = text.indexOf("=", pos);
            final String eqStr = text.substring(pos + 1, lineEnd);
            int[][] items = null;
            // An empty list leaves items null. Otherwise each comma-separated entry is an "a&b"
            // pair, so "3&1,7&2" becomes {{3, 1}, {7, 2}}.
            if (eqStr != null && !eqStr.equals(""))
            {
                final Vector entries = new Vector();
                pos = 0;
                int dPos;
                for (dPos = eqStr.indexOf(",", pos); dPos != -1; dPos = eqStr.indexOf(",", pos))
                {
                    final String item = eqStr.substring(pos, dPos);
                    final int[] nums = new int[2];
                    pos = item.indexOf("&", 0);
                    nums[0] = Integer.parseInt(item.substring(0, pos));
                    nums[1] = Integer.parseInt(item.substring(pos + 1, item.length()));
                    entries.addElement(nums);
                    pos = dPos + 1;
                }
                // The part after the last comma, or the whole string when there is no comma, is
                // parsed here as the final pair.
                if (dPos == -1)
                {
                    final String item2 = eqStr.substring(pos, eqStr.length());
                    final int[] nums2 = new int[2];
                    pos = item2.indexOf("&", 0);
                    nums2[0] = Integer.parseInt(item2.substring(0, pos));
                    nums2[1] = Integer.parseInt(item2.substring(pos + 1, item2.length()));
                    entries.addElement(nums2);
                }
                final int size = entries.size();
                if (size > 0)
                {
                    items = new int[size][2];
                    for (int j2 = 0; j2 < size; ++j2)
                    {
                        items[j2] = (int[])entries.elementAt(j2);
                    }
                }
            }
            // Records are stored by position in the file; the parsed id is kept as a field but is
            // not used as the index.
            Fighter.monsters[index] = new MonsterInfo();
            Fighter.monsters[index].name = name;
            Fighter.monsters[index].type = type;
            Fighter.monsters[index].id = id;
            Fighter.monsters[index].imageId = imageId;
            Fighter.monsters[index].race = race;
            Fighter.monsters[index].slotType = slotType;
            Fighter.monsters[index].baseAtt = baseAtt;
            Fighter.monsters[index].items = items;
        }
    }

    static void releaseAllImages()
    {
        // Releases every cached animation in Settings.animItems and clears the reference so it can
        // be loaded again later.
        for (int i = 0; i < Settings.animItems.length; ++i)
        {
            if (Settings.animItems[i] != null && Settings.animItems[i].animation != null)
            {
                Animation.release(Settings.animItems[i].animation);
                Settings.animItems[i].animation = null;
            }
        }
    }

    static void releaseSprite(final int index)
    {
        // Looks up the cached item through the monster's imageId and releases only its animation;
        // the item itself stays in the cache.
        final AnimatedItem item = Settings.getAnimItem(Fighter.monsters[index].imageId);
        if (item.animation != null)
        {
            Animation.release(item.animation);
            item.animation = null;
        }
    }

    static
    {
        // Three rows of four numbers each; battlePhase and phaseTimer also start at 0 here before
        // any startAttack call.
        FRAME_RECTS = new int[][] { { 0, 0, 8, 14 }, { 8, 0, 25, 14 }, { 33, 0, 23, 8 } };
        Fighter.battlePhase = 0;
        Fighter.phaseTimer = 0;
    }
}
