/*
 * Saves a game into MIDP record stores and loads it back. saveGame has the write helpers append
 * byte blocks to pending, then packs each block as a length int followed by its bytes into one
 * record of a per-slot store. loadFromStore points dataInput at that record, and the read helpers
 * consume the blocks in the same order. Lists are stored as a header block holding the count,
 * followed by one block per element, so readers and writers must agree block for block. Separate
 * small stores hold the score counters, the slot labels and AdRenderer values; each is deleted and
 * recreated on write so its single record has id 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveManager {

	/**
	 * Number of group lists to read, taken from the game state block; loadFromStore runs
	 * readGroupList this many times.
	 */
	int slotCount = 0;
	GameCanvas game;
	GameCanvas2 context;
	ByteArrayInputStream byteInput = null;
	/**
	 * Reader over the whole slot record, set by loadFromStore. Each read helper advances it by
	 * whole length-prefixed blocks, so the helpers must be called in the order saveGame wrote
	 * them.
	 */
	DataInputStream dataInput = null;
	/**
	 * Blocks collected during one saveGame call and created fresh at its start. Every write helper
	 * appends here, so they rely on saveGame having created it.
	 */
	Vector pending = null;
	/**
	 * Copy of saveGame's argument, checked by the list writers to decide whether to add progress
	 * for each element.
	 */
	boolean showProgress = false;

	/**
	 * Unpacks the block written by writeGameState. It reads the block's length and bytes from
	 * dataInput, then reads the fields from a private stream in exactly the writer's order.
	 * Because the whole block is consumed first, a failure partway through leaves the remaining
	 * fields unchanged but does not shift dataInput for the readers that follow.
	 */
	void readGameState() {
		try {
			byte[] buffer;
			int size = dataInput.readInt();
			buffer = new byte[size];
			GameCanvas.addProgress(3, false);
			dataInput.read(buffer);
			GameCanvas.addProgress(1, false);
			ByteArrayInputStream baInput = new ByteArrayInputStream(buffer);
			DataInputStream diInput = new DataInputStream(baInput);
			GameCanvas.addProgress(3, false);
			// Exactly four counters are read here, while writeGameState writes slotCounts.length
			// of them, so that array must hold four for the later fields to line up.
			GameCanvas.slotCounts = new int[4];
			for (int i = 0; i < 4; i++) {
				GameCanvas.slotCounts[i] = diInput.readInt();
			}
			// The flag count comes from WorldMap.points.length at load time, so it must equal the
			// length used when the save was written.
			GameCanvas.unlockFlags = new boolean[WorldMap.points.length];
			for (int index = 0; index < GameCanvas.unlockFlags.length; index++) {
				GameCanvas.unlockFlags[index] = diInput.readBoolean();
			}
			AdRenderer.index=diInput.readInt();
			game.actionBlocked= diInput.readBoolean();
			game.isSpeaking= diInput.readBoolean();
			GameCanvas.difficulty=diInput.readInt();	

			GameCanvas.vibrateOn= diInput.readBoolean();
			GameCanvas.levelMultiplier=diInput.readInt();	
			GameCanvas.speed = diInput.readInt();
			GameCanvas.speedScale=diInput.readInt();
			GameCanvas.gold = diInput.readLong(); 
			GameCanvas.comboCount=diInput.readInt();
			game.animating =diInput.readBoolean();
			game.canEdit  =diInput.readBoolean(); 	
			game.dirty3 =diInput.readBoolean();
			game.autoMode=diInput.readBoolean(); 
			game.advancedMode=diInput.readBoolean(); 
			game.isFinished  =diInput.readBoolean(); 

			// keyFlags and game.buffer are filled in place using their current lengths, so both
			// arrays must already exist with the lengths they had at save time.
			for (int index = 0; index < GameCanvas.keyFlags.length; index++) {
				GameCanvas.keyFlags[index] = diInput.readBoolean();
			}
			GameCanvas.paused = diInput.readBoolean();

			game.mapId = diInput.readInt();

			// writeGameState stores cellQueues.length in this position.
			slotCount = diInput.readInt();
			GameCanvas.addProgress(3, false);
			game.lastCommand =diInput.readInt();

			game.heroX =diInput.readInt();

			game.heroY =diInput.readInt();
			GameCanvas.addProgress(3, false);

			// heroX, heroY and player.slot must be read before the queue below, because each
			// queued id is passed to addCursor together with them.
			game.player.slot = diInput.readInt();
			int actorQueueSize=diInput.readInt();
			// Only the id of each actorQueue entry was stored. Here each id is handed to addCursor
			// with the hero's position, the player slot and a final 0.
			for (int index = 0; index < actorQueueSize; index++) {
				int temp = diInput.readInt();
				game.addCursor(temp, game.heroX,   game.heroY, game.player.slot,0);
				
			}
			
			for (int index = 0; index < game.buffer.length; index++) {
				game.buffer[index] = diInput.readInt();
			}
			GameCanvas.addProgress(3, false);
			game.deletedEventIds =diInput.readUTF();


			game.caption = diInput.readUTF();
			int pathNumber=diInput.readInt();
			
			System.out.println("bbbbbbbbbbbbb   "+String.valueOf(pathNumber));
			for (int i = 0; i < pathNumber; i++) {
				System.out.println("tttttttttttttttt");
				String str= diInput.readUTF();
				// Empty entries are skipped and are not added to hintQueue.
				if( str==null ||str.equals("")){
					System.out.println("rt");
					continue;
				}
				System.out.println("str:"+String.valueOf(str));
				// entries are stored as "<id>*<data>"
				int indexOfStar=str.indexOf("*",0);
				// The full entry goes into hintQueue before the split, so writeGameState saves it
				// back unchanged. For "3*abc", r is "3" and s is "abc", giving setPathPoints(3,
				// "abc"). An entry with no star gives indexOf -1, so substring throws and the
				// catch ends the read, leaving descText and infoText as they were.
				game.hintQueue.addElement(str);
				String r= str.substring(0,indexOfStar);
				String s=str.substring(indexOfStar+1,str.length());
				game.setPathPoints(Integer.parseInt(r), s);
				
			}
			System.out.println("aaaaaaaaaaaaaaa");
			game.descText = diInput.readUTF();
			GameCanvas.addProgress(3, false);
			game.infoText = diInput.readUTF();
			System.out.println("load:"+String.valueOf(game.infoText));
			GameCanvas.addProgress(3, false);
			baInput.close();
			baInput = null;
			diInput.close();
			diInput = null;
			buffer = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads a header block holding the unit count, then that many unit blocks, decoding each with
	 * decodeUnit. The result is never null: it is empty when the count is 0 or the header read
	 * fails. A block that fails to decode is added as a null element.
	 */
	Vector readUnitList() {
		Vector vector = new Vector();
		try {
			byte[] buffer;
			int size = dataInput.readInt();
			buffer = new byte[size];
			dataInput.read(buffer);
			ByteArrayInputStream baInput = new ByteArrayInputStream(buffer);
			DataInputStream diInput = new DataInputStream(baInput);
			int grSize = diInput.readInt();
			baInput.close();
			baInput = null;
			diInput.close();
			diInput = null;
			buffer = null;
			for (int i = 0; i < grSize; i++) {
				GameCanvas.addProgress(1, false);
				int newSize = dataInput.readInt();
				buffer = new byte[newSize];
				dataInput.read(buffer);
				Fighter dg = decodeUnit(buffer);
				buffer = null;
				vector.addElement(dg);
				dg = null;
			}
		} catch (Exception ex) {
		}
		return vector;
	}

	/**
	 * Rebuilds one Fighter from a writeUnit block and returns null on any read error. The weapon
	 * and equips are rebuilt from their stored id and durability, with members created by
	 * game.createItem from the stored ids.
	 */
	Fighter decodeUnit(byte[] bytes) {
		try {
			ByteArrayInputStream baInput = new ByteArrayInputStream(bytes);
			DataInputStream diInput = new DataInputStream(baInput);
			Fighter unit = null;
			unit  = new Fighter(game, 5);
			unit.label = diInput.readUTF();
			unit.ready = diInput.readBoolean();
			unit.level = diInput.readInt();
			unit.flag = diInput.readBoolean();
			unit.kind = diInput.readInt();
			unit.hp = diInput.readInt();
			unit.baseHp = diInput.readInt();
			unit.maxHp = diInput.readInt();
			unit.atk = diInput.readInt();
			unit.baseAtk = diInput.readInt();
			unit.crit = diInput.readInt();
			unit.baseCrit = diInput.readInt();
			unit.spd = diInput.readInt();
			unit.baseSpd = diInput.readInt();
			unit.magic = diInput.readInt();
			unit.baseMagic = diInput.readInt();
			unit.def = diInput.readInt();
			unit.baseDef = diInput.readInt();
			unit.mp = diInput.readInt();
			unit.maxMp = diInput.readInt();
			unit.baseMp = diInput.readInt();
			unit.exp = diInput.readInt();
			unit.expToNext = diInput.readInt();
			unit.alive = diInput.readBoolean();
			unit.pendingHit = diInput.readInt();
			unit.skillCount = diInput.readInt();
			unit.cooldown = diInput.readInt();
			unit.guard = diInput.readInt();
			// writeUnit always writes 25 rows of three ints, which matches this fixed size.
			int[][] skills = new int[25][3];
			for (int index = 0; index < skills.length; index++) {
				for (int i = 0; i < 3; i++) {
					skills[index][i] = diInput.readInt();
				}
			}
			unit.skillSlots = skills;
			skills = null;
			// Two flags and five modifiers are read here, while writeUnit writes fieldFlags.length
			// and statModifiers.length entries, so those arrays must hold 2 and 5 for the later
			// fields to line up.
			boolean[] toggles = new boolean[2];
			for (int i = 0; i < toggles.length; i++) {
				toggles[i] = diInput.readBoolean();
			}
			unit.fieldFlags = toggles;
			toggles = null;
			unit.accum = diInput.readInt();
			int[] modifiers = new int[5];
			for (int index = 0; index < modifiers.length; index++) {
				modifiers[index] = diInput.readInt();
			}
			unit.statModifiers = modifiers;
			modifiers = null;
			// Presence marker: writeUnit writes 1 for an item and -1 for none, and any value other
			// than -1 is read as present. A present weapon with two members takes six ints: 1, id,
			// durability, 2 and the two member ids.
			int typeint = diInput.readInt();
			Equipment item = null;
			int itemId = 0;
			int grSize = 0;
			if (typeint != -1) {
				itemId = diInput.readInt();
				int durability = diInput.readInt();
				grSize = diInput.readInt();
				item = new Equipment(game, itemId, durability);
				for (int i = 0; i < grSize; i++) {
					int id = diInput.readInt();
					Equipment dg = game.createItem(id);
					item.members.addElement(dg);
					dg = null;
				}
				unit.weapon = item;
			}
			// The slot count comes from the new Fighter's equips array, which must match the
			// length of the saved unit's array.
			for (int index = 0; index < unit.equips.length; index++) {
				typeint = diInput.readInt();
				if (typeint != -1) {
					itemId = diInput.readInt();
					int durability = diInput.readInt();
					grSize = diInput.readInt();
					item = new Equipment(game, itemId, durability);
					for (int i = 0; i < grSize; i++) {
						int id = diInput.readInt();
						Equipment dg = game.createItem(id);
						item.members.addElement(dg);
						dg = null;
					}
					unit.equips[index] = item;
				}
			}
			item = null;
			baInput.close();
			baInput = null;
			diInput.close();
			diInput = null;
			return unit;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Loads the slot named by GameCanvas.saveSlot into game. Any failure is swallowed, which can
	 * leave a partial load; the store is closed either way, so a later save can delete it.
	 */
	void loadFromStore() {
		RecordStore store = null;
		try {
			// Same name expression as in saveGame, so both address one store per slot number.
			String str = String.valueOf(context.gameName +'G' + 'a' + 'm'
					+ 'e' + GameCanvas.saveSlot);
			// Opening with create set gives a missing slot an empty store; getRecord(1) then
			// throws, and the catch ends the load with nothing read.
			store = RecordStore.openRecordStore(str, true);
			int numRecords = store.getNumRecords();
			GameCanvas.addProgress(3, false);
			byte[] buffer;
			buffer = store.getRecord(1);
			byteInput = new ByteArrayInputStream(buffer);
			dataInput = new DataInputStream(byteInput);
			GameCanvas.addProgress(3, false);
			// The reads run in saveGame's write order: state, event quests, blocked quests,
			// slotCount group lists, team members, then actors.
			readGameState();
			GameCanvas.addProgress(3, false);
			readQuestList(true);
			GameCanvas.addProgress(3, false);
			readQuestList(false);
			for (int i = 0; i < slotCount; i++) {
				GameCanvas.addProgress(3, false);
				Vector grdalist = readGroupList();
				// cellQueues must already have at least slotCount entries.
				GameCanvas.cellQueues[i] = grdalist;
			}
			GameCanvas.addProgress(3, false);
			game.teamMembers = readUnitList();
			game.actorList = readUnitList();
			GameCanvas.addProgress(3, true);
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Rebuilds one Equipment from a writeGroup block and returns null on any read error.
	 */
	Equipment decodeGroup(byte[] byteArray) {
		try {
			ByteArrayInputStream baInput = new ByteArrayInputStream(byteArray);
			DataInputStream diInput = new DataInputStream(baInput);
			int itemId = diInput.readInt();
			int durability = diInput.readInt();
			int kind = diInput.readInt();
			int grSize = diInput.readInt();
			Equipment dg = new Equipment(game, itemId, durability);
			// members is replaced with a new Vector so it holds only the stored member items, each
			// created by game.createItem from its id.
			dg.members = new Vector();
			for (int k = 0; k < grSize; k++) {
				int id = diInput.readInt();
				Equipment temp = game.createItem(id);
				dg.members.addElement(temp);
				temp = null;
			}
			// durability and kind are assigned after construction, so the object ends with the
			// stored values whatever the constructor set.
			dg.durability = durability;
			dg.kind = kind;
			baInput.close();
			baInput = null;
			diInput.close();
			diInput = null;
			return dg;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Uses the same header-then-elements layout as readUnitList, decoding each element with
	 * decodeGroup. Returns an empty Vector when the count is 0 or the header read fails, and a
	 * failed element is added as null.
	 */
	Vector readGroupList() {
		Vector localVector = new Vector();
		try {
			byte[] buffer;
			int headerSize = dataInput.readInt();
			buffer = new byte[headerSize];
			dataInput.read(buffer);
			ByteArrayInputStream baInput = new ByteArrayInputStream(buffer);
			DataInputStream diInput = new DataInputStream(baInput);
			int grSize = diInput.readInt();
			baInput.close();
			baInput = null;
			diInput.close();
			diInput = null;
			buffer = null;
			for (int i = 0; i < grSize; i++) {
				GameCanvas.addProgress(1, false);
				int size = dataInput.readInt();
				buffer = new byte[size];
				dataInput.read(buffer);
				Equipment dg = decodeGroup(buffer);
				buffer = null;
				localVector.addElement(dg);
				dg = null;
			}
		} catch (Exception ex) {
		}
		return localVector;
	}

	/**
	 * Reads a header block with the quest count, then one block per quest, decoded by decodeQuest.
	 */
	void readQuestList(boolean isEventList) {
		try {
			byte[] rawBytes;
			int rawSize = dataInput.readInt();
			rawBytes = new byte[rawSize];
			dataInput.read(rawBytes);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					rawBytes);
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);
			int count = dataInputStream.readInt();
			byteArrayInputStream.close();
			byteArrayInputStream = null;
			dataInputStream.close();
			dataInputStream = null;
			rawBytes = null;
			for (int i = 0; i < count; i++) {
				GameCanvas.addProgress(1, false);
				int size = dataInput.readInt();
				rawBytes = new byte[size];
				dataInput.read(rawBytes);
				Quest eventScript = decodeQuest(rawBytes);
				rawBytes = null;
				// true fills eventList and false fills blockedList. The call order in
				// loadFromStore must match the order of the writeQuestList calls in saveGame.
				if (isEventList) {
					game.eventList.addElement(eventScript);
				} else {
					game.blockedList.addElement(eventScript);
				}
				eventScript = null;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns null on any read error, and readQuestList adds that null to its list.
	 */
	Quest decodeQuest(byte[] rawBytes) {
		try {
			ByteArrayInputStream baInput = new ByteArrayInputStream(rawBytes);
			DataInputStream diInput = new DataInputStream(baInput);
			// Fields are read in writeQuest's order: questId, accepted, finished.
			int questId = diInput.readInt();
			boolean b = diInput.readBoolean();
			boolean b2 = diInput.readBoolean();
			Quest arc = new Quest(game, questId);
			arc.accepted = b;
			arc.finished = b2;
			baInput.close();
			baInput = null;
			diInput.close();
			diInput = null;
			return arc;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Used for full game saves and loads, which need both game and context.
	 */
	public SaveManager(final GameCanvas canvas, GameCanvas2 gamecanvas2) {
		
		game = canvas;
		context=gamecanvas2;
	}
	/**
	 * Leaves game null. On such an instance, only the methods that use context, GameCanvas statics
	 * and AdRenderer alone can be used, such as the score, label and AdRenderer store readers and
	 * writers.
	 */
	public SaveManager(GameCanvas2 gamecanvas2) {
		context=gamecanvas2;
	}
	/**
	 * Appends one block for an Equipment: id, durability, kind, member count and each member's id,
	 * which is the layout decodeGroup reads. Members are stored only by id and are rebuilt through
	 * game.createItem on load.
	 */
	void writeGroup(Equipment dg) {
		try {
			ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
			DataOutputStream doOutput = new DataOutputStream(baOutput);
			// Written as id and read back by decodeGroup as the item id passed to the Equipment
			// constructor. The order of durability, kind and member ids must match decodeGroup.
			doOutput.writeInt(dg.id);
			doOutput.writeInt(dg.durability);
			doOutput.writeInt(dg.kind);
			int grSize = dg.members.size();
			doOutput.writeInt(grSize);
			for (int i = 0; i < grSize; i++) {
				int id = ((Equipment) dg.members.elementAt(i)).id;
				doOutput.writeInt(id);
			}
			doOutput.flush();
			byte[] bytes = baOutput.toByteArray();
			baOutput.close();
			baOutput = null;
			doOutput.close();
			doOutput = null;
			pending.addElement(bytes);
			bytes = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends a header block with the unit count, then one writeUnit block per element, each of
	 * which must be a Fighter. A null list writes a count of 0, which readUnitList reads back as
	 * an empty Vector rather than null.
	 */
	void writeUnitList(Vector localVector) {
		try {
			ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
			DataOutputStream doOutput = new DataOutputStream(baOutput);
			if (localVector == null) {
				doOutput.writeInt(0);
				byte[] bytes = baOutput.toByteArray();
				pending.addElement(bytes);
				baOutput.close();
				baOutput = null;
				doOutput.close();
				doOutput = null;
				bytes = null;
				return;
			}
			int grSize = localVector.size();
			doOutput.writeInt(grSize);
			// The header is its own block so readUnitList can read the count before the per-unit
			// blocks.
			byte[] bytes = baOutput.toByteArray();
			pending.addElement(bytes);
			bytes = null;
			baOutput.close();
			baOutput = null;
			doOutput.close();
			doOutput = null;
			for (int k = 0; k < grSize; k++) {
				if (showProgress) {
					GameCanvas.addProgress(1, false);
				}
				Fighter dg = (Fighter) localVector.elementAt(k);
				writeUnit(dg);
				dg = null;
			}
		} catch (Exception ex) {
		}
	}
	/**
	 * Adds one to the context counter chosen by Fighter.getLevel for the unit's kind: 0 goes to
	 * pointerIndex, 1 to cursorX, 2 to cursorY and 3 to cursorStep; any other result changes
	 * nothing. saveGame zeroes these counters first, so after a save they hold per-level tallies
	 * of the units written, which saveScore then stores.
	 */
	void countUnitStat(final Fighter unit){
		
		switch ( Fighter.getLevel(unit.kind,game)){
		case 0:context.pointerIndex++;
			break;
		case 1:context.cursorX++;
			break;
		case 2:context.cursorY++;
			break;
		case 3:context.cursorStep++;
			break;
		}
		
	}
	
	
	/**
	 * Appends one block holding a Fighter's fields in the exact order decodeUnit reads them, so
	 * adding or moving a field means changing both methods together. It also tallies the unit
	 * through countUnitStat, which writes nothing to the block.
	 */
	void writeUnit(Fighter unit) {
		try {
			ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
			DataOutputStream doOutput = new DataOutputStream(baOutput);
			doOutput.writeUTF(unit.label);
			doOutput.writeBoolean(unit.ready);
			doOutput.writeInt(unit.level);
			countUnitStat(unit);
			doOutput.writeBoolean(unit.flag);
			doOutput.writeInt(unit.kind);
			doOutput.writeInt(unit.hp);
			doOutput.writeInt(unit.baseHp);
			doOutput.writeInt(unit.maxHp);
			doOutput.writeInt(unit.atk);
			doOutput.writeInt(unit.baseAtk);
			doOutput.writeInt(unit.crit);
			doOutput.writeInt(unit.baseCrit);
			doOutput.writeInt(unit.spd);
			doOutput.writeInt(unit.baseSpd);
			doOutput.writeInt(unit.magic);
			doOutput.writeInt(unit.baseMagic);
			doOutput.writeInt(unit.def);
			doOutput.writeInt(unit.baseDef);
			doOutput.writeInt(unit.mp);
			doOutput.writeInt(unit.maxMp);
			doOutput.writeInt(unit.baseMp);
			doOutput.writeInt(unit.exp);
			doOutput.writeInt(unit.expToNext);
			doOutput.writeBoolean(unit.alive);
			doOutput.writeInt(unit.pendingHit);
			doOutput.writeInt(unit.skillCount);
			doOutput.writeInt(unit.cooldown);
			doOutput.writeInt(unit.guard);
			for (int index = 0; index < 25; index++) {
				for (int i = 0; i < 3; i++) {
					doOutput.writeInt(unit.skillSlots[index][i]);
				}
			}
			for (int index = 0; index < unit.fieldFlags.length; index++) {
				doOutput.writeBoolean(unit.fieldFlags[index]);
			}
			doOutput.writeInt(unit.accum);
			for (int index = 0; index < unit.statModifiers.length; index++) {
				doOutput.writeInt(unit.statModifiers[index]);
			}
			// The weapon and each equip slot start with 1 when present, followed by id,
			// durability, member count and member ids, or a lone -1 when empty. decodeUnit relies
			// on that marker to know whether more ints follow.
			if (unit.weapon != null) {
				doOutput.writeInt(1);
				doOutput.writeInt(unit.weapon.id);
				doOutput.writeInt(unit.weapon.durability);
				int grSize = unit.weapon.members.size();
				doOutput.writeInt(grSize);
				for (int i = 0; i < grSize; i++) {
					int id = ((Equipment) unit.weapon.members.elementAt(i)).id;
					doOutput.writeInt(id);
				}
			} else {
				doOutput.writeInt(-1);
			}
			for (int index = 0; index < unit.equips.length; index++) {
				if (unit.equips[index] != null) {
					doOutput.writeInt(1);
					doOutput.writeInt(unit.equips[index].id);
					doOutput.writeInt(unit.equips[index].durability);
					int grSize = unit.equips[index].members.size();
					doOutput.writeInt(grSize);
					for (int i = 0; i < grSize; i++) {
						int id = ((Equipment) unit.equips[index].members.elementAt(i)).id;
						doOutput.writeInt(id);
					}
				} else {
					doOutput.writeInt(-1);
				}
			}
			doOutput.flush();
			byte[] bytes = baOutput.toByteArray();
			baOutput.close();
			baOutput = null;
			doOutput.close();
			doOutput = null;
			pending.addElement(bytes);
			bytes = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Same layout as writeUnitList, but with writeGroup blocks. A null list writes a count of 0,
	 * and readGroupList returns an empty Vector for it.
	 */
	void writeGroupList(Vector bpList) {
		try {
			ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
			DataOutputStream doOutput = new DataOutputStream(baOutput);
			if (bpList == null) {
				doOutput.writeInt(0);
				byte[] bytes = baOutput.toByteArray();
				pending.addElement(bytes);
				baOutput.close();
				baOutput = null;
				doOutput.close();
				doOutput = null;
				bytes = null;
				return;
			}
			int grSize = bpList.size();
			doOutput.writeInt(grSize);
			byte[] bytes = baOutput.toByteArray();
			pending.addElement(bytes);
			bytes = null;
			baOutput.close();
			baOutput = null;
			doOutput.close();
			doOutput = null;
			for (int k = 0; k < grSize; k++) {
				if (showProgress) {
					GameCanvas.addProgress(1, false);
				}
				Equipment dg = (Equipment) bpList.elementAt(k);
				writeGroup(dg);
				dg = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the current game into the slot for GameCanvas.saveSlot, then saves the score
	 * counters and the slot labels. With showProgress false it writes to slot 2 and refreshes that
	 * slot's label.
	 */
	void saveGame(boolean showProgress) {
		// No save is made while activeUnits has entries or guardUnit is set; the method then
		// returns without touching any store.
		if (game != null
				&& ((game.activeUnits != null && game.activeUnits.size() > 0) || game.guardUnit != null)) {
			return;
		}
		RecordStore store = null;
		try {
			// The per-level counters are cleared here because writeUnit increments them for each
			// unit saved below.
			context.pointerIndex=0;
			context.cursorX=0;
			context.cursorY=0;
			context.cursorStep=0;
			// Stored in the field because the write helpers read it.
			this.showProgress = showProgress;
			if (showProgress) {
				GameCanvas.addProgress(3, false);
			} else {
				// silent saves always go to the autosave slot
				GameCanvas.saveSlot = 2;
				GameCanvas.slotLabels[2] = "自动存档:&#" + game.sceneName
						+ "/&  " + game.getDateString() + "  " + game.getTimeString();
				
			}
			String str = String.valueOf(context.gameName +'G' + 'a' + 'm' + 'e'+ GameCanvas.saveSlot );
			// Recreating the store makes the new record id 1, which is the id loadFromStore reads.
			// A slot's first save finds no store to delete.
			try {
				RecordStore.deleteRecordStore(str);
			} catch (RecordStoreNotFoundException e) {
			}
			store = RecordStore.openRecordStore(str, true);
			// A fresh list for each save; the helpers below append their blocks in the order
			// loadFromStore consumes them.
			pending = new Vector();
			writeGameState();
			writeQuestList(true);
			writeQuestList(false);
			// One group list per cellQueues entry. writeGameState wrote the same length into the
			// state block, so the loader reads the same number back.
			for (int slotIndex = 0; slotIndex < GameCanvas.cellQueues.length; slotIndex++) {
				if (showProgress) {
					GameCanvas.addProgress(3, false);
				}
				Vector dgslist = GameCanvas.cellQueues[slotIndex];
				writeGroupList(dgslist);
				dgslist = null;
			}
			if (showProgress) {
				GameCanvas.addProgress(5, false);
			}
			writeUnitList(game.teamMembers);
			if (showProgress) {
				GameCanvas.addProgress(5, false);
			}
			writeUnitList(game.actorList);
			if (showProgress) {
				GameCanvas.addProgress(5, false);
			}
			int pendingLen = pending.size();
			byte[] newByte;
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			if (showProgress) {
				GameCanvas.addProgress(5, false);
			}
			// Each block is framed as its length followed by its bytes. A quest block is 4 + 1 + 1
			// = 6 bytes, so it takes 10 bytes here; a list of two quests takes 8 for the header
			// plus 20, 28 in all.
			for (int i = 0; i < pendingLen; i++) {
				newByte = (byte[]) pending.elementAt(i);
				doStream.writeInt(newByte.length);
				doStream.write(newByte);
				newByte = null;
			}
			if (showProgress) {
				GameCanvas.addProgress(5, false);
			}
			pending.removeAllElements();
			newByte = baStream.toByteArray();
			if (showProgress) {
				GameCanvas.addProgress(5, true);
			}
			store.addRecord(newByte, 0, newByte.length);
			doStream.close();
			baStream.close();
			baStream = null;
			doStream = null;
			newByte = null;
			store.closeRecordStore();
			store = null;
			// The score counters and slot labels are saved only after the slot record has been
			// written and closed; an exception earlier skips both.
			saveScore();
			writeStrings();
		} catch (Exception ex) {
			System.out.println(ex.toString());
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * Replaces the gameName plus "save" store with one record holding every slotLabels entry as a
	 * UTF string, in index order.
	 */
	private void writeStrings(){
		try {
			RecordStore store = null;
			RecordStore.deleteRecordStore(String.valueOf(context.gameName)
					+ "save");
			store = RecordStore.openRecordStore(String.valueOf(context.gameName)+ "save", true);
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			for(byte i=0;i<GameCanvas.slotLabels.length;i++){
			    doStream.writeUTF(GameCanvas.slotLabels[i]);
			}
			byte[] newByte = baStream.toByteArray();
			store.addRecord(newByte, 0, newByte.length);
			doStream.close();
			baStream.close();
			baStream = null;
			doStream = null;
			newByte = null;
			store.closeRecordStore();
			store = null;			
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	/**
	 * true writes eventList and false writes blockedList, as a header block with the count
	 * followed by one writeQuest block per quest. A null list writes a count of 0.
	 */
	void writeQuestList(boolean isEventList) {
		try {
			Vector qalist = null;
			if (isEventList) {
				qalist = game.eventList;
			} else {
				qalist = game.blockedList;
			}
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			if (qalist == null) {
				doStream.writeInt(0);
				byte[] newByte = baStream.toByteArray();
				pending.addElement(newByte);
				baStream.close();
				baStream = null;
				doStream.close();
				doStream = null;
				newByte = null;
				qalist = null;
				return;
			}
			int qalSize = qalist.size();
			doStream.writeInt(qalSize);
			byte[] newByte = baStream.toByteArray();
			pending.addElement(newByte);
			newByte = null;
			baStream.close();
			baStream = null;
			doStream.close();
			doStream = null;
			for (int i = 0; i < qalSize; i++) {
				if (showProgress) {
					GameCanvas.addProgress(1, false);
				}
				Quest tga = (Quest) qalist.elementAt(i);
				writeQuest(tga);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends a six-byte block: the int questId, then the two flags, in the order decodeQuest
	 * reads them.
	 */
	void writeQuest(Quest tgArc) {
		try {
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			doStream.writeInt(tgArc.questId);
			doStream.writeBoolean(tgArc.accepted);
			doStream.writeBoolean(tgArc.finished);
			doStream.flush();
			byte[] bytes = baStream.toByteArray();
			baStream.close();
			baStream = null;
			doStream.close();
			doStream = null;
			pending.addElement(bytes);
			bytes = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends a single block with the global and per-game state in the order readGameState reads
	 * it; the two methods must change together.
	 */
	void writeGameState() {
		try {
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			if (showProgress) {
				GameCanvas.addProgress(1, false);
			}
			for (int i = 0; i < GameCanvas.slotCounts.length; i++) {
				doStream.writeInt(GameCanvas.slotCounts[i]);
			}
			for (int index = 0; index < GameCanvas.unlockFlags.length; index++) {
				doStream.writeBoolean(GameCanvas.unlockFlags[index]);
			}
			doStream.writeInt(AdRenderer.index);
			doStream.writeBoolean(game.actionBlocked);
			doStream.writeBoolean(game.isSpeaking);
			doStream.writeInt(GameCanvas.difficulty);
			doStream.writeBoolean(GameCanvas.vibrateOn);
			doStream.writeInt(GameCanvas.levelMultiplier);
			doStream.writeInt(GameCanvas.speed);
			doStream.writeInt(GameCanvas.speedScale);
			doStream.writeLong(GameCanvas.gold);
			doStream.writeInt(GameCanvas.comboCount);
			doStream.writeBoolean(game.animating);
			doStream.writeBoolean(game.canEdit);
			doStream.writeBoolean(game.dirty3);
			doStream.writeBoolean(game.autoMode);
			doStream.writeBoolean(game.advancedMode);
			doStream.writeBoolean(game.isFinished);
			for (int index = 0; index < GameCanvas.keyFlags.length; index++) {
				doStream.writeBoolean(GameCanvas.keyFlags[index]);
			}
			doStream.writeBoolean(GameCanvas.paused);
			doStream.writeInt(game.mapId);
			// The number of cellQueues goes in the slot-count position. readGameState puts it in
			// slotCount, which sets how many group lists loadFromStore reads.
			doStream.writeInt(GameCanvas.cellQueues.length);
			if (showProgress) {
				GameCanvas.addProgress(1, false);
			}
			doStream.writeInt(game.lastCommand);
			// The stored position goes through GameCanvas.snapToGridX and snapToGridY, while
			// readGameState assigns the stored numbers directly.
			doStream.writeInt(GameCanvas.snapToGridX(game.heroX));
			doStream.writeInt(GameCanvas.snapToGridY(game.heroY));
			if (showProgress) {
				GameCanvas.addProgress(1, false);
			}
			doStream.writeInt(game.player.slot);
			
			// Only the id of each Walker in actorQueue is kept; readGameState hands each id to
			// addCursor.
			int actorQueueSize = game.actorQueue.size();
			doStream.writeInt(actorQueueSize);
			for (int i = 0; i < actorQueueSize; i++) {
				int temp = ((Walker) game.actorQueue.elementAt(i)).id;
				doStream.writeInt(temp);
			}
			for (int i = 0; i < game.buffer.length; i++) {
				doStream.writeInt(game.buffer[i]);
			}
			if (showProgress) {
				GameCanvas.addProgress(1, false);
			}
			doStream.writeUTF(game.deletedEventIds);
			doStream.writeUTF(game.caption);
			// hintQueue entries are written as they stand, so each must keep the form that
			// readGameState splits on the star.
			int gameSize=game.hintQueue.size();
			doStream.writeInt(gameSize);
			for (int i = 0; i < gameSize; i++) {
				String temp = (String) game.hintQueue.elementAt(i);
				doStream.writeUTF( temp);
			}
			doStream.writeUTF(game.descText);
			if (showProgress) {
				GameCanvas.addProgress(1, false);
			}
			doStream.writeUTF(game.infoText);
			System.out.println("Save:"+String.valueOf(game. infoText));
			if (showProgress) {
				GameCanvas.addProgress(1, false);
			}
			byte[] bytes = baStream.toByteArray();
			baStream.close();
			doStream.close();
			doStream = null;
			baStream = null;
			pending.addElement(bytes);
			bytes = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the four per-level counters back into context from record 1 of the score store. Each
	 * value is one unsigned byte from read(), so it lies in 0 to 255. The store is created when
	 * missing, and with no record the counters keep their current values.
	 */
	void loadScore() {
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore("score"+context.gameName, true);
			int numRecords = store.getNumRecords();		
			if (numRecords > 0) {
				byte[] buffer;
				buffer = store.getRecord(1);
				ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);
				DataInputStream dataInput = new DataInputStream(byteInput);
				context.pointerIndex=dataInput.read();
				context.cursorX=dataInput.read();
				context.cursorY=dataInput.read();
				context.cursorStep=dataInput.read();
				byteInput.close();
				dataInput.close();
				byteInput = null;
				dataInput = null;
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	/**
	 * Restores the four AdRenderer flags in the order savePresent writes them; with no record they
	 * stay unchanged.
	 */
	void loadPresent(){
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore("presentLing"+context.gameName, true);
			int numRecords = store.getNumRecords();		
			if (numRecords > 0) {
				byte[] buffer;
				buffer = store.getRecord(1);
				ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);
				DataInputStream dataInput = new DataInputStream(byteInput);
				AdRenderer.adShown=dataInput.readBoolean();
				AdRenderer.adPlayed=dataInput.readBoolean();
				AdRenderer.adPaused=dataInput.readBoolean();
				AdRenderer.adLoaded=dataInput.readBoolean();
				byteInput.close();
				dataInput.close();
				byteInput = null;
				dataInput = null;
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	/**
	 * Restores AdRenderer.adCount from the single byte saveTotalSms writes, so the value read lies
	 * in 0 to 255.
	 */
	void loadTotalSms(){
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore("totalSMS"+context.gameName, true);
			int numRecords = store.getNumRecords();		
			if (numRecords > 0) {
				byte[] buffer;
				buffer = store.getRecord(1);
				ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);
				DataInputStream dataInput = new DataInputStream(byteInput);
				AdRenderer.adCount=dataInput.read();
				byteInput.close();
				dataInput.close();
				byteInput = null;
				dataInput = null;
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	/**
	 * Restores AdRenderer.adState from the single byte saveNowSend writes, so the value read lies
	 * in 0 to 255.
	 */
	void loadNowSend(){
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore("nowSend"+context.gameName, true);
			int numRecords = store.getNumRecords();		
			if (numRecords > 0) {
				byte[] buffer;
				buffer = store.getRecord(1);
				ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);
				DataInputStream dataInput = new DataInputStream(byteInput);
				AdRenderer.adState=dataInput.read();
				byteInput.close();
				dataInput.close();
				byteInput = null;
				dataInput = null;
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	/**
	 * Deletes and recreates the score store so its only record gets id 1, the id loadScore reads.
	 * write(int) keeps only the low eight bits of each counter, so a tally of 300 is stored and
	 * later loaded as 44.
	 */
	void saveScore(){
		try {
			RecordStore.deleteRecordStore("score"+context.gameName);
			RecordStore store = null;
			store = RecordStore.openRecordStore("score"+context.gameName, true);
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			doStream.write(context.pointerIndex);
			doStream.write(context.cursorX);
			doStream.write(context.cursorY);
			doStream.write(context.cursorStep);
			byte[] newByte = baStream.toByteArray();
			store.addRecord(newByte, 0, newByte.length);
			doStream.close();
			baStream.close();
			baStream = null;
			doStream = null;
			newByte = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	/**
	 * Same delete, recreate and single-byte layout as saveScore, applied to AdRenderer.adCount,
	 * which loadTotalSms reads back.
	 */
	void saveTotalSms(){
		try {
			RecordStore.deleteRecordStore("totalSMS"+context.gameName);
			RecordStore store = null;
			store = RecordStore.openRecordStore("totalSMS"+context.gameName, true);
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			doStream.write(AdRenderer.adCount);
			byte[] newByte = baStream.toByteArray();
			store.addRecord(newByte, 0, newByte.length);
			doStream.close();
			baStream.close();
			baStream = null;
			doStream = null;
			newByte = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	/**
	 * Stores AdRenderer.adState as one byte, in the same single-record layout, for loadNowSend.
	 */
	void saveNowSend(){
		try {
			RecordStore.deleteRecordStore("nowSend"+context.gameName);
			RecordStore store = null;
			store = RecordStore.openRecordStore("nowSend"+context.gameName, true);
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			doStream.write(AdRenderer.adState);
			byte[] newByte = baStream.toByteArray();
			store.addRecord(newByte, 0, newByte.length);
			doStream.close();
			baStream.close();
			baStream = null;
			doStream = null;
			newByte = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	/**
	 * Stores the four AdRenderer flags as booleans, one byte each, in the order loadPresent reads
	 * them.
	 */
	void savePresent(){
		try {
			RecordStore.deleteRecordStore("presentLing"+context.gameName);
			RecordStore store = null;
			store = RecordStore.openRecordStore("presentLing"+context.gameName, true);
			ByteArrayOutputStream baStream = new ByteArrayOutputStream();
			DataOutputStream doStream = new DataOutputStream(baStream);
			doStream.writeBoolean(AdRenderer.adShown);
			doStream.writeBoolean(AdRenderer.adPlayed);
			doStream.writeBoolean(AdRenderer.adPaused);
			doStream.writeBoolean(AdRenderer.adLoaded);
			byte[] newByte = baStream.toByteArray();
			store.addRecord(newByte, 0, newByte.length);
			doStream.close();
			baStream.close();
			baStream = null;
			doStream = null;
			newByte = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
}
