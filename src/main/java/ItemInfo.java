/*
 * Answers per-item lookups by turning an item id into a group index (the id divided by
 * Equipment.groupSize) and asking that group for the frame matching the id; most names, text,
 * kind, tier, stats, caps and effects come from that frame. An Equipment instance carries its
 * forged gems in its members vector, which sumStats, getAttachment, describe, getLabel and
 * calcPower fold in, while calcValue and getCap read the bare frame. Shop stock is chosen by
 * banding a type's items on their cap, and potions are applied to a Fighter by id, with the result
 * reported through the game's dialog queue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemInfo
{
	GameCanvas game;

	public ItemInfo(GameCanvas game)
	{
		this.game = game;
	}

	/**
	 * A gem is any item whose frame has the flagged bit set.
	 */
	boolean isGem(int id)
	{
		int gi = groupIndex(id);
		EquipLevel g = Equipment.groups[gi].findFrame( id );
		return g.flagged;
	}
	boolean isEquipment(int id)
	{
		int gi = groupIndex(id);
		return Equipment.groups[gi].unlocked;
	}

	boolean isHidden(int id)
	{
		int gi = groupIndex(id);
		return Equipment.groups[gi].hidden;
	}

	/**
	 * Integer division, so ids groupSize apart never share a group and every id from g*groupSize
	 * up to the next multiple falls in group g.
	 */
	int groupIndex(int id)
	{
		return id / Equipment.groupSize;
	}

	/**
	 * Starts from the frame's bonus array and adds, element by element, the recursively summed
	 * stats of every gem in e.members, so a gem that itself holds gems counts fully. A gem's array
	 * must be no longer than its host's or the inner loop indexes past ret; a null e gives the
	 * bare frame stats.
	 */
	int[] sumStats(Equipment e, int id)
	{
		int gi = groupIndex(id);
		int[] ret = new int[Equipment.groups[gi].findFrame( id ).bonuses.length];
		
		for (int i = 0; i < ret.length; i++)
			ret[i] = Equipment.groups[gi].findFrame( id ).bonuses[i];	
		
		if (e != null) {
		int size = e.members.size();
		for (int i = 0; i < size;i++)
			{
			Equipment e2b = (Equipment) e.members.elementAt( i );
			int[] boost = sumStats(e2b, e2b.id);
			for (int j = 0; j < boost.length;j++)
				ret[j] += boost[j];
			}
		}

		return ret;
	}

		int getTier(int id) {
		int gi = groupIndex(id);
		
		return Equipment.groups[gi].findFrame( id ).tier;
		}

	/**
	 * Six stat slots, indices 0 to 5; any other index yields an empty string.
	 */
	String getStatName(int i)
	{
		String s = "";
		switch (i)
		{
			case 0:
				s = "\u4f53\u529b";
				break;
			case 1:
				s = "\u5185\u529b";
				break;
			case 2:
				s = "\u6b66\u529b";
				break;
			case 3:
				s = "\u9632\u5fa1";
				break;
			case 4:
				s = "\u654f\u6377";
				break;
			case 5:
				s = "\u7206\u51fb";
				break;

		}
		return s;
	}

	int getMaxEnhance(int id)
	{
		int gi = groupIndex(id);
		return Equipment.groups[gi].findFrame( id ).maxEnhance;
	}

	/**
	 * For equipment or gems, builds a gem-count line, any attached effect, then each nonzero
	 * summed stat with its sign, before the item text. The count toggles a space or an '&' after
	 * each stat, so stats come in pairs per '&'-separated segment. Other items get only the effect
	 * and text. An empty result falls back to getLabel.
	 */
	String describe(Equipment e, int id)
	{
		String s1 = "";
		int gi = groupIndex(id);
		EquipLevel ei = Equipment.groups[gi].findFrame( id );
		ActionEffect effect = getAttachment(e, id);
		String ret = "";
		
		if (Equipment.groups[gi].unlocked || ei.flagged)
		{
			int[] boostStats = sumStats(e, id);
			if (ei.flagged)
				s1 += "\u5f3a\u5316\u540e\u80fd\u589e\u52a0\u88c5\u5907\u5982\u4e0b\u5c5e\u6027\uff1a&";
			else {
				int unlockEnhance = 0;
				int max = getMaxEnhance( id );
				if (max == 0) {
					s1 += "\u4e0d\u53ef\u7528\u5b9d\u77f3\u5f3a\u5316&";
				} else if (e != null) {
					// Used slots are the gems already held; remaining is max minus that, e.g. max
					// 3 with 1 gem shows 1 and 2.
					unlockEnhance = e.members.size(); 
					s1 += "\u5df2\u7ecf\u7528\u5b9d\u77f3\u5f3a\u5316\u8fc7#" + unlockEnhance + "/\u6b21\uff0c\u8fd8\u80fd\u5f3a\u5316#" + (max - unlockEnhance) + "/\u6b21&";
				} else {
					s1 += "\u6b64\u88c5\u5907\u80fd\u7528\u5b9d\u77f3\u5f3a\u5316#" + max + "/\u6b21&";
				}
			}
			if (effect != null)
			{
				s1 += ActionEffect.describe(effect)+"&";
			}
			
			int count = 0;
			
			if (boostStats[ 0 ] != 0) {
				count++;
				int val = boostStats[ 0 ];
				s1 += "#" + getStatName(0) + "/$" + (val > 0?"+":"-") + Math.abs(val) + "/";
				if ((count % 2) == 0) s1 += "&"; else s1 += " ";
			}
			if (boostStats[ 1 ] != 0) {
				count++;
				int val = boostStats[ 1 ];
				s1 += "#" + getStatName(1) + "/$" + (val > 0?"+":"-") + Math.abs(val) + "/";
				if ((count % 2) == 0) s1 += "&"; else s1 += " ";
			}
			if (boostStats[ 2 ] != 0) {
				count++;
				int val = boostStats[ 2 ];
				s1 += "#" + getStatName(2) + "/$" + (val > 0?"+":"-") + Math.abs(val) + "/";
				if ((count % 2) == 0) s1 += "&"; else s1 += " ";
			}
			if (boostStats[ 3 ] != 0) {
				count++;
				int val = boostStats[ 3 ];
				s1 += "#" + getStatName(3) + "/$" + (val > 0?"+":"-") + Math.abs(val) + "/";
				if ((count % 2) == 0) s1 += "&"; else s1 += " ";
			}
			if (boostStats[ 4 ] != 0) {
				count++;
				int val = boostStats[ 4 ];
				s1 += "#" + getStatName(4) + "/$" + (val > 0?"+":"-") + Math.abs(val) + "/";
				if ((count % 2) == 0) s1 += "&"; else s1 += " ";
			}
			if (boostStats[ 5 ] != 0) {
				count++;
				int val = boostStats[ 5 ];
				s1 += "#" + getStatName(5) + "/$" + (val > 0?"+":"-") + Math.abs(val) + "/";
				if ((count % 2) == 0) s1 += "&"; else s1 += " ";
			}
			if ((count % 2) == 0)
				ret = s1 + "&" + getText(id);
			else
				ret = s1 + "&" + getText(id);
		}
		else
		{
			if (effect != null)
			{
				ret += ActionEffect.describe(effect)+"&";
			}
			ret += getText(id);
		}
		
		if (ret == null || ret.equals(""))
		{
			ret = getLabel(e, id);
		}
		return ret;
	}
	
	/**
	 * Splits the type's items into five equal cap bands between the lowest and highest cap and
	 * returns those inside the chosen band. With caps from 100 to 600 the step is 100, so band 2
	 * keeps caps 300 to 400 inclusive; edges are shared, so a cap of 400 appears in bands 2 and 3.
	 * If the spread is under 5 the step is 0 and every band keeps only items at the minimum cap.
	 */
	int[] filterBand(int type, int band)
	{
		int[] ret = null;
		
		int[] stats = Equipment.itemIds( type );
		
		// If itemIds returns nothing, the loops do not run and an empty array comes back.
		int min = 9999, max = 0;
		for (int i = 0; i < stats.length; i++)
			{
				int a = getCap( stats[i] );
				if (a < min) min = a;
				if (a >= max) max = a;
			}
		int lowerBound = min + band * ((max - min) / 5);
		int upperBound = min + (band+1) * ((max - min) / 5);
		
		Vector realStats = new Vector();
		for (int i = 0; i < stats.length; i++)
			{
				int a = getCap( stats[i] );
				if (a >= lowerBound && a <= upperBound)
					realStats.addElement(stats[i]+"");
			}
			
	    ret = new int[ realStats.size() ];
		for (int i = 0; i < ret.length; i++)
			ret[i] = Integer.parseInt( (String) realStats.elementAt(i) );
		realStats.removeAllElements();
		realStats = null;
		return ret;
			
	}
	
	/**
	 * Type 1 returns every item of that type regardless of band; all other types are banded by
	 * filterBand.
	 */
	int[] stockFor(int type, int band)
	{
		int[] ret = null;
		
		switch (type)
		{
			case 1:
				ret = Equipment.itemIds( 1 );
				break;
			default:
				ret = filterBand(type, band);
				break;
		}
		return ret;
	}
 
	/**
	 * A fixed table for ids 0 to 22; any other id gives 0.
	 */
	int getRequirement(int id)
	{
		int ret = 0;

		switch (id)
		{
		case 0: ret = 200; break;
		case 1: ret = 400; break;
		case 2: ret = 700; break;
		case 3: ret = 1000; break;
		case 4: ret = 200; break;
		case 5: ret = 400;break;
		case 6: ret = 700;break;
		case 7: ret = 1000;break;
		case 8: ret = 1000;break;
		case 9: ret = 1000;break;
		case 10: ret = 1000;break;
		case 11: ret = 1300;break;
		case 12: ret = 1200;break;
		case 13: ret = 1500;break;
		case 14: ret = 1500;break;
		case 15: ret = 1500;break;
		case 16: ret = 1000;break;
		case 17: ret = 1000;break;
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		ret=800;break;
		}
		return ret;
	}

	String getText(int id)
	{
		int gi = groupIndex(id);
		return Equipment.groups[gi].findFrame( id ).text;	
	}
	int getKind(int id)
	{
		int gi = groupIndex(id);
		return Equipment.groups[gi].findFrame( id ).kind;	
	}

	/**
	 * The group's image is loaded lazily from its imagePath and cached on the group; groups
	 * without a path share one default icon held on the game.
	 */
	Image getIcon(int id)
	{
		int gi = groupIndex(id);
		Image t = Equipment.groups[gi].image;
		String s = Equipment.groups[gi].imagePath;

		if (t != null) 
			return t;

		if ( s != null && !s.equals("") )
		{
			Equipment.groups[gi].image = GraphicsUtil.ensureImage( Equipment.groups[gi].image, s );
			return Equipment.groups[gi].image;
		}
	
		game.weaponIcon = GraphicsUtil.ensureImage( game.weaponIcon, Equipment.defaultIconPath );
		return game.weaponIcon;
	}

	void onEmpty(Equipment e, GameCanvas game)
	{

	}

	/**
	 * Restore amounts divide before multiplying, so with maxHp 95 the 30% case adds 9*3 = 27, then
	 * clamps to maxHp. Ids outside 400 to 408 change nothing and queue no dialog; 407 only queues
	 * a message.
	 */
	void applyEffect(Equipment e, GameCanvas game, Fighter fighter)
	{
		String s = "";
		switch (e.id)
		{
		case 400: // lesser hp
			fighter.hp += fighter.maxHp / 10 * 3;
			if (fighter.hp > fighter.maxHp) fighter.hp = fighter.maxHp;
			s = game.describeCard( fighter, true ) + "\u4f53\u529b\u6062\u590d\u4e8630%";
			break;
		case 401: // medium hp
			fighter.hp += fighter.maxHp / 10 * 5;
			if (fighter.hp > fighter.maxHp) fighter.hp = fighter.maxHp;
			s = game.describeCard( fighter, true ) + "\u4f53\u529b\u6062\u590d\u4e8650%";
			break;
		case 402: // strong hp
			fighter.hp += fighter.maxHp / 10 * 8;
			if (fighter.hp > fighter.maxHp) fighter.hp = fighter.maxHp;
			s = game.describeCard( fighter, true ) + "\u4f53\u529b\u6062\u590d\u4e8680%";
			break;
		case 403: // lesser mp
			fighter.mp += fighter.maxMp / 10 * 3;
			if (fighter.mp > fighter.maxMp) fighter.mp = fighter.maxMp;
			s = game.describeCard( fighter, true ) + "\u5185\u529b\u6062\u590d30%";
			break;
		case 404: // medium mp
			fighter.mp += fighter.maxMp / 10 * 5;
			if (fighter.mp > fighter.maxMp) fighter.mp = fighter.maxMp;
			s = game.describeCard( fighter, true ) + "\u5185\u529b\u6062\u590d50%";
			break;
		case 405: // strong mp
			fighter.mp += fighter.maxMp / 10 * 8;
			if (fighter.mp > fighter.maxMp) fighter.mp = fighter.maxMp;
			s = game.describeCard( fighter, true ) + "\u5185\u529b\u6062\u590d80%";
			break;
		case 406:
			fighter.alive = true;
			fighter.hp = fighter.maxHp;
			fighter.mp = fighter.maxMp;
			fighter.activeEffect = null;
			fighter.activeStatus = null;			
			s = game.describeCard( fighter, true ) + "\u5df2\u7ecf\u590d\u6d3b";
			break;
		case 407:
			s = "\u94a5\u5319\u65e0\u6cd5\u76f4\u63a5\u4f7f\u7528";
			break;
		case 408:
			fighter.hp = fighter.maxHp;
			fighter.mp = fighter.maxMp;
			s = game.describeCard( fighter, true ) + "\u5185\u529b\u5168\u90e8\u6062\u590d,\u5185\u529b\u5168\u90e8\u56de\u590d";
			break;
		}
		if (!s.equals(""))
			game.queueDialog( s);

	}

	/**
	 * The subtraction leaves the id's offset within its group, e.g. with a group size of 100, id
	 * 412 gives 12.
	 */
	String getTitle(int id)
	{
		return Action2.getSkillName(id - (id / Equipment.groupSize) * Equipment.groupSize, game);
	}

	
	int[] getBaseStats(int id)
	{
		int gi = groupIndex(id);
		int ret[] = new int[3];
		ret[0] = Equipment.groups[gi].findFrame( id ).atk;
		ret[1] = Equipment.groups[gi].findFrame( id ).def;
		ret[2] = Equipment.groups[gi].findFrame( id ).magic;
	
		return ret;
	}


	/**
	 * Gem effects take precedence over the frame's own; when a gem list is present the one
	 * returned comes from the last gem checked. The frame's effect is copied into a fresh
	 * ActionEffect, so callers may change the result without touching the frame.
	 */
	ActionEffect getAttachment(Equipment e, int id)
	{
		int gi = groupIndex(id);
		if (e != null) {
			int size = e.members.size();
			ActionEffect attached = null;
			for (int i = 0; i < size;i++)
				{
					Equipment e2 = (Equipment) e.members.elementAt( i );
					attached = getAttachment(e2, e2.id);
				}
			if (attached != null) return attached;
		}

		ActionEffect initEffect = null;
		initEffect = Equipment.groups[gi].findFrame( id ).effect;	
		if (initEffect == null)	return null;
	
		ActionEffect aeNew = new ActionEffect();
	
		aeNew.effectType = initEffect.effectType;
		aeNew.bonus = initEffect.bonus;
		aeNew.count = initEffect.count;
		aeNew.level = initEffect.level;
	
		return aeNew;
	}



	/**
	 * Appends "+N" for N forged gems, e.g. a sword with two gems is labelled "name+2".
	 */
	String getLabel(Equipment e, int id)
	{
		int gi = groupIndex(id);
		String n = Equipment.groups[gi].findFrame( id ).name;
		if (e != null && e.members.size() > 0)
			n += "+"+e.members.size();
		return n;
	}

	String getShortName(int id)
	{
		int gi = groupIndex(id);
		return Equipment.groups[gi].findFrame( id ).name;
	}


	public String getName(int id)
	{
		int gi = groupIndex(id);
		return Equipment.groups[gi].findFrame( id ).name;
	}
	
	/**
	 * The argument is used directly as a group index, not converted through groupIndex.
	 */
	int getBonus(int id)
	{
			return Equipment.groups[id].baseBonus;
	}

	/**
	 * The first stat counts one tenth, the rest fully, e.g. stats {50,0,3,2,0,0} give 5+5 = 10,
	 * times statUnit.
	 */
	int calcPower(Equipment e, int id)
	{
		int[] stats = sumStats( e, id );
		int value = stats[0] / 10;

		for (int i = 0; i < stats.length; i++) {
			if (i != 0) value += stats[i];
		}

		return value*Equipment.statUnit;
	}


	/**
	 * Ignores gems. The first two stats are weighted one fifth after multiplying by statUnit, so
	 * stat 10 adds 2*statUnit; the other four count fully, each gem slot adds 2 units and an
	 * attached effect adds 40.
	 */
	int calcValue(int id)
	{
		int gi = groupIndex(id);
		int value = 0;
		int[] stats = sumStats(null, id);
		value += stats[0] * Equipment.statUnit / 5; 
		value += stats[1] * Equipment.statUnit / 5;
		value += stats[2] * Equipment.statUnit;
		value += stats[3] * Equipment.statUnit;
		value += stats[4] * Equipment.statUnit;
		value += stats[5] * Equipment.statUnit;
		value += getMaxEnhance(id) * 2 * Equipment.statUnit;
		if (getAttachment( null, id) != null)
			value += 40 * Equipment.statUnit;

		return value;
	}

	/**
	 * A stored cap wins; when it is 0 the cap is derived from calcValue for unlocked groups or
	 * flagged frames, and stays 0 for anything else.
	 */
	int getCap(int id)
	{
		int ret = 0, gi = groupIndex(id);

		if (Equipment.groups[gi].unlocked)
		{
			ret = Equipment.groups[gi].findFrame( id ).cap;
			if (ret == 0) ret = calcValue(id);
		}
		else
		{
			ret = Equipment.groups[gi].findFrame( id ).cap;
			if (ret == 0)
				if (Equipment.groups[gi].findFrame( id ).flagged)
					ret = calcValue(id);
		}


		return ret; 
	}

}
