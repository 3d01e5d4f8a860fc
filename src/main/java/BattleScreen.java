/*
 * Runs the turn-based battle screen on the shared game canvas: it draws the two columns of
 * fighters, the command wheel, cursors and menus, turns key presses into commands, and advances
 * the battle one update at a time. The player's choices are stored as ActionRequest objects in
 * game.actionQueue. Once no left-team fighter is still ready, they become QueuedAction entries on
 * game.chatList with damage already computed. updateBattle plays those entries one by one,
 * processDeaths swaps in replacements, and checkBattleEnd passes the turn between the sides.
 * Nearly all battle state lives on the game object: game.level selects the battle phase, and
 * GameCanvas.menuState with its history stack selects the overlay menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps little state of its own (animation counters, the sequence animation, saved states). The
 * teams, queues and phase flags are fields of game, which most methods read and write directly.
 */
public class BattleScreen {

    GameCanvas game;
    GameCanvas2 canvas;
    int caseCounter;
    /**
     * Counts calls to tickAnimations. updateBattle and advanceIntro treat the value 30 as the end
     * of the pose; frames step when animTick is a multiple of 6, so that is five frame steps.
     */
    int animTick;
    /**
     * Raised by drawActionWheel on frames where frameTick is not a multiple of 3 and held at 2.
     * handleBattleKey sets it back to 0 on any key while the wheel is open.
     */
    int blinkCount;
    /**
     * Animation played by the sequence that startIntro begins. It is created there, drawn by
     * drawIntro, and released and set to null by advanceIntro once animFrame has run past its
     * first row.
     */
    Animation animation;
    int animFrame = 0;
    int centerX;
    /**
     * Per-slot actionState values of backupMembers, saved by startIntro while it forces those
     * units to state 5. advanceIntro restores them by the same index and then drops the array.
     */
    int[] savedStates;

    static boolean inMenu = false;

    Vector queue = new Vector();

    public BattleScreen(GameCanvas game, GameCanvas2 canvas)
    {
        this.game = game;
        this.canvas = canvas;
    }

    // 绘制战斗界面
    void drawBattle(Graphics g)
    {
        // Saved so the command-panel branch can put the caller's color back at the end.
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screen.getWidth(), GameCanvas.screen.getHeight());

        // 战场区域高度
        int battlefieldHeight = 135;
        // Height of the fighter area is 135 on short screens and 260 on screens taller than 300
        // px. Outside the selection phase (level != 1), a short screen uses its full height,
        // reduced by coinCount while the bottom panel slides in levels 8 and 9. For example,
        // height 240 with coinCount 30 gives 210.
        if (GameCanvas.screen.getHeight() > 300) {
            battlefieldHeight = 260;
        }

        if (game.level != 1) {
            if (GameCanvas.screen.getHeight() < 300) {
                battlefieldHeight = GameCanvas.screen.getHeight();
                if (game.level == 8 || game.level == 9) {
                    battlefieldHeight = GameCanvas.screen.getHeight() - game.coinCount;
                }
            } else {
                battlefieldHeight = 260;
            }
        }

        // The left column is laid out eventCount pixels in from the left edge, and the right
        // column (battleCenterX2) the same distance in from the right edge. On tall screens the
        // first row starts lower, e.g. 55 + 260 / 5 = 107.
        int battleCenterX = game.eventCount; // X坐标原点
        int battleCenterY = 30; // 纵坐标原点
        if (GameCanvas.screen.getHeight() > 300) {
            battleCenterY = 55 + battlefieldHeight / 5;
        }

        // 角色精灵纵向间距
        int spriteGap = (battlefieldHeight / GameCanvas.attackMaxMan) - 10;
        // Row spacing divides the field height by attackMaxMan, which must not be zero, then takes
        // off 10 px and caps the result at 40. For example, 260 / 3 - 10 = 76 is cut to 40, while
        // 135 / 4 - 10 = 23 is kept.
        if (spriteGap > 40) {
            spriteGap = 40;
        }

        if (GameCanvas.attackMaxMan <= 2) {
            //人数少的话,偏移坐标便得下移一截
            battleCenterY += 30;
        }

        int battleCenterX2 = GameCanvas.screen.getWidth() - game.eventCount;
        int battleCenterY2 = battleCenterY;

        // leftRowOffset and rightRowOffset shift each column vertically on its own. cellY, spriteY
        // and the cached screenY values below all include them.
        battleCenterY += game.leftRowOffset;
        battleCenterY2 += game.rightRowOffset;

        //绘制战斗背景图
        if (WorldMap.instance == null)
        {
            g.drawImage(game.attackImage, (GameCanvas.screen.getWidth() - game.attackImage.getWidth()) / 2, 0, 0);
        }
        else
        {
            g.drawImage(game.attackImage, (GameCanvas.screen.getWidth() - game.attackImage.getWidth()) / 2, 0, 0);
        }

        //闪屏效果
        if (game.critFlash) {
            // For the crit flash, each frame picks one of four outcomes. The fourth keeps the
            // current color, which is still the black set for the background fill, so the screen
            // flickers among black, white and red.
            switch (GraphicsUtil.nextRandomInt(GameCanvas.random, 4)) {
                case 0:
                    g.setColor(0, 0, 0);
                    break;
                case 1:
                    g.setColor(255, 255, 255);
                    break;
                case 2:
                    g.setColor(255, 0, 0);
                    break;
                default:
            }
            g.fillRect(0, 0, GameCanvas.screen.getWidth(), GameCanvas.screen.getHeight());
        }

        // 光标所选的角色
        int t_anotherSl_x = 0;
        int selectedOffsetX = 0;
        Fighter targetFighter = null;
        // In the selection phase the highlighted fighter comes from moveIndex, which spans both
        // columns. Indexes below attackMaxMan are leftTeam slots, and higher ones are
        // backupMembers slots shifted by attackMaxMan; e.g. with attackMaxMan 3, index 4 means
        // backupMembers[1].
        if (game.level == 1) {
            if (game.moveIndex < GameCanvas.attackMaxMan) {
                targetFighter = game.leftTeam[game.moveIndex];
            } else {
                targetFighter = game.backupMembers[game.moveIndex - GameCanvas.attackMaxMan];
            }
        }

        // Draw order decides which column overlaps the other. While activeUnit is in actionState 1
        // or 6, the right column is drawn first so the left column lies on top; otherwise the
        // right column is drawn last.
        if (game.activeUnit != null && (game.activeUnit.actionState == 1 || game.activeUnit.actionState == 6)) {
            for (int i = 0; i < game.backupMembers.length; i++) {
                if (game.backupMembers[i] != null) {
                    if (game.backupMembers[i] == targetFighter) { //选中移动效果
                        // Right-column fighters are placed with rowWidths added, so a positive
                        // entry offset pushes them off to the right until the entry phase in
                        // updateBattle shrinks it to zero. rowSpeeds is subtracted on top of that.
                        Fighter.draw(game.backupMembers[i], g, Fighter.loadSprite(game.backupMembers[i].kind, game), battleCenterX2 + selectedOffsetX + game.rowWidths[i] - game.rowSpeeds[i], battleCenterY2 + spriteGap * i + 50, 1);
                    } else {
                        Fighter.draw(game.backupMembers[i], g, Fighter.loadSprite(game.backupMembers[i].kind, game), battleCenterX2 + game.rowWidths[i] - game.rowSpeeds[i], battleCenterY2 + spriteGap * i + 50, 1);
                    }

                    //获取当前角色的显示信息
                    game.backupMembers[i].scale = Animation.getFrameSize(Fighter.loadSprite(game.backupMembers[i].kind, game), game.backupMembers[i].frame, game.backupMembers[i].frameCounter)[0];
                    game.backupMembers[i].elapsed = Animation.getFrameSize(Fighter.loadSprite(game.backupMembers[i].kind, game), game.backupMembers[i].frame, game.backupMembers[i].frameCounter)[1];
                    // The current frame's width and height were just cached on the fighter as
                    // scale and elapsed. screenX and screenY record its position 5 px above the
                    // draw point, without the rowSpeeds term, for other code to read.
                    game.backupMembers[i].screenX = battleCenterX2 + game.rowWidths[i];
                    game.backupMembers[i].screenY = battleCenterY2 + spriteGap * i + 45;
                    // The acting right unit's exact draw point is kept in spriteX/spriteY, just as
                    // cellX/cellY below hold the draw point of the active left unit.
                    if (game.backupMembers[i] == game.guardUnit) {
                        game.spriteX = battleCenterX2 + game.rowWidths[i] - game.rowSpeeds[i];
                        game.spriteY = battleCenterY2 + spriteGap * i + 50;
                    }
                }
            }

            for (int i = 0; i < game.leftTeam.length; i++) {
                if (game.leftTeam[i] != null) {
                    if (game.leftTeam[i] == targetFighter) { //选中移动效果
                        // Left-column fighters subtract slotIds, so their entry offset pushes them
                        // off to the left, and they add rowY. This column passes -1 as the last
                        // argument of Fighter.draw, and the right column passes 1.
                        Fighter.draw(game.leftTeam[i], g, Fighter.loadSprite(game.leftTeam[i].kind, game), battleCenterX + selectedOffsetX - game.slotIds[i] + game.rowY[i], battleCenterY + spriteGap * i + 50, -1);
                    } else {
                        Fighter.draw(game.leftTeam[i], g, Fighter.loadSprite(game.leftTeam[i].kind, game), battleCenterX - game.slotIds[i] + game.rowY[i], battleCenterY + spriteGap * i + 50, -1);
                    }

                    //获取当前角色的显示信息
                    game.leftTeam[i].scale = Animation.getFrameSize(Fighter.loadSprite(game.leftTeam[i].kind, game), game.leftTeam[i].frame, game.leftTeam[i].frameCounter)[0];
                    game.leftTeam[i].elapsed = Animation.getFrameSize(Fighter.loadSprite(game.leftTeam[i].kind, game), game.leftTeam[i].frame, game.leftTeam[i].frameCounter)[1];
                    game.leftTeam[i].screenX = battleCenterX - game.slotIds[i];
                    game.leftTeam[i].screenY = battleCenterY + spriteGap * i + 45;
                    if (game.leftTeam[i] == game.activeUnit) {
                        game.cellX = battleCenterX - game.slotIds[i] + game.rowY[i];
                        game.cellY = battleCenterY + spriteGap * i + 50;
                    }
                }
            }
            // Animations attached to a unit are drawn after both columns so they appear over the
            // fighters. They are drawn only for units in actionState 6.
            if (game.activeUnit != null && game.activeUnit.actionState == 6) {
                //绑在人身上的动画
                if (game.activeUnit.action != null) {
                    game.activeUnit.action.draw(g);
                }
            }
            if (game.guardUnit != null && game.guardUnit.actionState == 6) {
                //绑在人身上的动画
                if (game.guardUnit.action != null) {
                    game.guardUnit.action.draw(g);
                }
            }
        } else {
            // Same drawing and position caching as the branch above, with the left column drawn
            // first so the right column ends up on top.
            for (int i = 0; i < game.leftTeam.length; i++) {
                if (game.leftTeam[i] != null) {
                    if (game.leftTeam[i] == targetFighter) { //选中移动效果
                        Fighter.draw(game.leftTeam[i], g, Fighter.loadSprite(game.leftTeam[i].kind, game), battleCenterX + selectedOffsetX - game.slotIds[i] + game.rowY[i], battleCenterY + spriteGap * i + 50, -1);
                    } else {
                        Fighter.draw(game.leftTeam[i], g, Fighter.loadSprite(game.leftTeam[i].kind, game), battleCenterX - game.slotIds[i] + game.rowY[i], battleCenterY + spriteGap * i + 50, -1);
                    }

                    //获取当前角色的显示信息
                    game.leftTeam[i].scale = Animation.getFrameSize(Fighter.loadSprite(game.leftTeam[i].kind, game), game.leftTeam[i].frame, game.leftTeam[i].frameCounter)[0];
                    game.leftTeam[i].elapsed = Animation.getFrameSize(Fighter.loadSprite(game.leftTeam[i].kind, game), game.leftTeam[i].frame, game.leftTeam[i].frameCounter)[1];
                    game.leftTeam[i].screenX = battleCenterX - game.slotIds[i];
                    game.leftTeam[i].screenY = battleCenterY + spriteGap * i + 45;
                    if (game.leftTeam[i] == game.activeUnit) {
                        game.cellX = battleCenterX - game.slotIds[i] + game.rowY[i];
                        game.cellY = battleCenterY + spriteGap * i + 50;
                    }
                }
            }

            for (int i = 0; i < game.backupMembers.length; i++) {
                if (game.backupMembers[i] != null) {
                    if (game.backupMembers[i] == targetFighter) { //选中移动效果
                        Fighter.draw(game.backupMembers[i], g, Fighter.loadSprite(game.backupMembers[i].kind, game), battleCenterX2 + selectedOffsetX + game.rowWidths[i] - game.rowSpeeds[i], battleCenterY2 + spriteGap * i + 50, 1);
                    } else {
                        Fighter.draw(game.backupMembers[i], g, Fighter.loadSprite(game.backupMembers[i].kind, game), battleCenterX2 + game.rowWidths[i] - game.rowSpeeds[i], battleCenterY2 + spriteGap * i + 50, 1);
                    }

                    //获取当前角色的显示信息
                    game.backupMembers[i].scale = Animation.getFrameSize(Fighter.loadSprite(game.backupMembers[i].kind, game), game.backupMembers[i].frame, game.backupMembers[i].frameCounter)[0];
                    game.backupMembers[i].elapsed = Animation.getFrameSize(Fighter.loadSprite(game.backupMembers[i].kind, game), game.backupMembers[i].frame, game.backupMembers[i].frameCounter)[1];
                    game.backupMembers[i].screenX = battleCenterX2 + game.rowWidths[i];
                    game.backupMembers[i].screenY = battleCenterY2 + spriteGap * i + 45;
                    if (game.backupMembers[i] == game.guardUnit) {
                        game.spriteX = battleCenterX2 + game.rowWidths[i] - game.rowSpeeds[i];
                        game.spriteY = battleCenterY2 + spriteGap * i + 50;
                    }
                }
            }
            if (game.activeUnit != null && game.activeUnit.actionState == 6) {
                //绑在人身上的动画
                if (game.activeUnit.action != null) {
                    game.activeUnit.action.draw(g);
                }
            }
            if (game.guardUnit != null && game.guardUnit.actionState == 6) {
                //绑在人身上的动画
                if (game.guardUnit.action != null) {
                    game.guardUnit.action.draw(g);
                }
            }
        }

        // Selection-phase overlays: the target cursor while picking a target; otherwise the
        // command cursor, the optional wheel, the fighter's info panel and the HUD. Levels 8 and 9
        // draw the sliding bottom frame instead.
        if (game.level == 1) {
            int cursorIndex = game.moveIndex;
            // openTargetSelect sets menuState 88. stepCount is the target slot, and isBarShown
            // tells which column it is in. The method returns inside this block, so no fighter
            // panel or HUD is drawn in this mode.
            if (GameCanvas.menuState == 88) {
                // 选择目标时的光标
                if (!game.isBarShown) {
                    int[] frameSize = Animation.getFrameSize(Fighter.loadSprite(game.leftTeam[game.stepCount].kind, game), game.leftTeam[game.stepCount].frame, game.leftTeam[game.stepCount].frameCounter);
                    int cursorX = battleCenterX + 15;
                    // The cursor sits half the frame height plus 10 px above the row's draw point.
                    // For example, draw y 150 and frame height 40 give 150 - 20 - 10 = 120.
                    int cursorY = battleCenterY + game.stepCount * spriteGap + 50 - frameSize[1] / 2 - 10;
                    GraphicsUtil.drawImageRegionAt(g, 2, GameCanvas.cursorImage2, cursorX + selectedOffsetX, cursorY, 0, 0, GameCanvas.cursorImage2.getWidth(), GameCanvas.cursorImage2.getHeight(), 0);
                } else {
                    int[] frameSize = Animation.getFrameSize(Fighter.loadSprite(game.backupMembers[game.stepCount].kind, game), game.backupMembers[game.stepCount].frame, game.backupMembers[game.stepCount].frameCounter);
                    int cursorX = battleCenterX2 - 15 - 20;
                    int cursorY = battleCenterY2 + game.stepCount * spriteGap + 50 - frameSize[1] / 2 - 10;
                    // The right-side cursor bobs by subtracting frameTick / 6 % 2 * 2, which
                    // switches between 0 and 2 px every six ticks.
                    GraphicsUtil.drawImageRegionAt(g, 0, GameCanvas.cursorImage2, cursorX + selectedOffsetX - GameCanvas.frameTick / 6 % 2 * 2, cursorY, 0, 0, GameCanvas.cursorImage2.getWidth(), GameCanvas.cursorImage2.getHeight(), 0);
                }
                return;
            }

            //绘制光标所指的角色
            Fighter cursorFighter;
            int panelSide;
            int[] frameSize;
            // panelSide is -1 for the left column and 1 for the right column; drawFighterPanel
            // receives it.
            if (game.moveIndex < GameCanvas.attackMaxMan) {
                panelSide = -1;
                cursorFighter = game.leftTeam[game.moveIndex];
                frameSize = Animation.getFrameSize(Fighter.loadSprite(cursorFighter.kind, game), cursorFighter.frame, cursorFighter.frameCounter);
            } else {
                panelSide = 1;
                cursorFighter = game.backupMembers[game.moveIndex - GameCanvas.attackMaxMan];
                frameSize = Animation.getFrameSize(Fighter.loadSprite(cursorFighter.kind, game), cursorFighter.frame, cursorFighter.frameCounter);
            }

            int cursorX;
            int cursorY;
            int cursorTransform;
            if (cursorIndex < GameCanvas.attackMaxMan) {
                // While the wheel is closed the command cursor bobs the same way. With the wheel
                // open the cursor stays still and is not drawn.
                cursorX = battleCenterX + 10 + (!game.wheelOpen ? GameCanvas.frameTick / 6 % 2 * 2 : 0);
                cursorY = battleCenterY + cursorIndex * spriteGap + 50 - frameSize[1] / 2 - 10;
                cursorTransform = 2;
            } else {
                cursorX = battleCenterX2 - 15 - 10 - (!game.wheelOpen ? GameCanvas.frameTick / 6 % 2 * 2 : 0);
                cursorY = battleCenterY2 + (game.moveIndex - GameCanvas.attackMaxMan) * spriteGap + 50 - frameSize[1] / 2 - 10;
                cursorTransform = 0;
            }

            if (!game.wheelOpen) {
                GraphicsUtil.drawImageRegionAt(g, cursorTransform, GameCanvas.cursorImage2, cursorX + selectedOffsetX, cursorY, 0, 0, GameCanvas.cursorImage2.getWidth(), GameCanvas.cursorImage2.getHeight(), 0);
            }

            // The wheel is shown only for left-column fighters. It stays hidden while menuState is
            // 103, the state startIntro sets.
            if (game.moveIndex < GameCanvas.attackMaxMan && game.wheelOpen && GameCanvas.menuState != 103) {
                //绘制转轮
                drawActionWheel(g, cursorX + 20, cursorY - 40, game.labels[game.cellIndex]);
            }

            game.drawFighterPanel(g, cursorFighter, panelSide);

            g.setColor(oldColor);

            if (!game.wheelOpen && game.moveIndex < GameCanvas.attackMaxMan && !game.leftTeam[game.moveIndex].defeated && canBeTargeted(game.leftTeam[game.moveIndex])) {
            }
            GameCanvas.drawHud(g, true, true);
        } else if (game.level == 8 || game.level == 9) {
            // Levels 8 and 9 draw a frame whose height is coinCount, resting on the bottom edge.
            // It grows while level 8 (set by showCommandPanel) raises coinCount and shrinks while
            // level 9 (set by switchState) lowers it.
            int coinY = GameCanvas.screen.getHeight() - game.coinCount;
            GameCanvas.drawFrame(g, 5, coinY - 5, GameCanvas.screen.getWidth() - 10, game.coinCount);
        }
    }

    /**
     * Returns false while the unit's status has effectType 2 or 4, the two statuses that
     * applyStatusTick reports as continuing sleep and freeze. Units with no status or any other
     * type pass. The readiness checks and the idle animation loop use this test, so such units
     * lose their turn and hold their frame.
     */
    boolean canBeTargeted(Fighter unit) {
        if (unit.activeStatus == null) {
            return true;
        }
        if (unit.activeStatus.effectType != 2 && unit.activeStatus.effectType != 4) {
            return true;
        }
        return false;
    }

    //判断是否已没有可行动的角色
    boolean noneReady(Fighter[] team) {
        // True when no slot holds a fighter that is alive, not defeated and able to act; an empty
        // or all-null array counts as none ready. The defeated flag doubles as the "has chosen
        // this round" mark: queueAction and queueSkill set it, and unlockTeam clears it.
        boolean result = true;
        for (int i = 0; i < team.length; i++) {
            if (team[i] != null && team[i].alive && !team[i].defeated && canBeTargeted(team[i])) {
                result = false;
                break;
            }
        }
        return result;
    }

    //绘制指令转轮
    void drawActionWheel(Graphics g, int x, int y, String actionName) {
        // The wheel is centered on the canvas, with cornerImages[3] as the hub. Six buttons sit at
        // fixed offsets from the hub's corner: three on the left and three on the right.
        int midX = canvas.getWidth() / 2;
        int midY = canvas.getHeight() / 2;
        int rx = midX - game.cornerImages[3].getWidth() / 2;
        int ry = midY - game.cornerImages[3].getHeight() / 2;

        g.drawImage(game.cornerImages[3], rx, ry, 0);
        int[][] positions = {
            {rx - 20, ry - 24},
            {rx - 25, ry},
            {rx - 20, ry + 24},
            {rx + 35, ry - 24},
            {rx + 40, ry},
            {rx + 35, ry + 24}
        };

        int arrowDir = 0;
        // frameMap picks which 14 x 13 icon cell each button shows from cornerImages[1] or [2].
        // arrowDir picks the 13-px-high row of cornerImages[4] used for the center arrow; e.g.
        // cellIndex 1 gives arrow row 3 at source y 39.
        int[] frameMap = {2, 5, 0, 1, 3, 4}; // 0~5 方向坐标映射
        switch (game.cellIndex) {
            case 0:
                arrowDir = 0;
                break;
            case 1:
                arrowDir = 3;
                break;
            case 2:
                arrowDir = 2;
                break;
            case 3:
                arrowDir = 1;
                break;
            case 4:
                arrowDir = 5;
                break;
            case 5:
                arrowDir = 4;
                break;
        }

        // The selected button takes its icon from the cornerImages[1] strip and the others from
        // cornerImages[2]. Each icon sits 5 px right of and 6 px below its button's corner.
        for (int i = 0; i < 6; i++) {
            g.drawImage(game.cornerImages[0], positions[i][0], positions[i][1], 0);
            if (i == game.cellIndex) {
                GraphicsUtil.drawImageRegion(g, game.cornerImages[1], frameMap[i] * 14, 0, 14, 13, 0, positions[i][0] + 5, positions[i][1] + 6, 0);
            } else {
                GraphicsUtil.drawImageRegion(g, game.cornerImages[2], frameMap[i] * 14, 0, 14, 13, 0, positions[i][0] + 5, positions[i][1] + 6, 0);
            }
        }

        // 中心箭头
        GraphicsUtil.drawImageRegion(g, game.cornerImages[4], 0, arrowDir * 13, 24, 13, 0, rx + 7, ry + 7, 0);

        // blinkCount climbs on two of every three frames and stops at 2.
        if (GameCanvas.frameTick % 3 != 0) {
            blinkCount++;
        }
        if (blinkCount >= 2) {
            blinkCount = 2;
        }
    }

    //统计可行动的英雄的个数
    int countActive(Vector units)
    {
        // Counts the entries whose alive flag is set. Each element must be a Fighter, or the cast
        // throws.
        int size = units.size();
        int num = 0;
        for (int i = 0; i < size; i++) {
            if (((Fighter)units.elementAt(i)).alive) {
                num++;
            }
        }

        return num;
    }

    //绘制选择目标界面
    void drawTargetPicker(Graphics g) {
        // Draws the full battle view first. In target mode drawBattle adds the target cursor and
        // returns before drawing its own panel, so the title bar and the candidate's panel drawn
        // here complete the screen.
        drawBattle(g);
        int oldColor = g.getColor();

        int w = canvas.getWidth();
        // The title bar is one font line plus 4 px tall, and the prompt is centered horizontally
        // in it.
        int h = GameCanvas2.font.getHeight() + 4;
        GameCanvas.drawFrame(g, 0, 0, w, h);

        g.setColor(0xFFFFFF);
        String confirm = "请选择目标";
        int dx = (w - GameCanvas2.font.stringWidth(confirm)) / 2;
        g.drawString(confirm, dx, 2, 0);

        g.setColor(oldColor);

        // isBarShown picks the column being targeted, so the panel shows either backupMembers or
        // leftTeam at stepCount.
        if (game.isBarShown) {
            game.drawFighterPanel(g, game.backupMembers[game.stepCount], 1);
        } else {
            game.drawFighterPanel(g, game.leftTeam[game.stepCount], -1);
        }
    }

    /**
     * Starts the bottom panel sliding open. In level 8, updateBattle adds 6 to coinCount per
     * update until it reaches bottomMargin, then calls beginSelection.
     */
    void showCommandPanel() {
        game.level = 8;
        game.coinCount = 0;
    }

    /**
     * Enters the action phase and immediately lets an enemy choose and queue its move; loadFlag is
     * passed on to startEnemyAction.
     */
    void startActionPhase(int loadFlag) {
        game.level = 2;
        startEnemyAction(loadFlag);
    }

    /**
     * In level 20, updateBattle skips the phase logic and only runs the idle animation loops.
     */
    void enterResultScreen() {
        game.level = 20;
    }

    //找到处于正常状态的选手
    int findFirstReady(Fighter[] units)
    {
        // Returns the index of the first fighter that is alive, not defeated and able to act, or 0
        // when there is none. Callers therefore get an in-range default even for an exhausted
        // team; findReadyIndex below returns -1 instead.
        int result = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].alive && !units[i].defeated && canBeTargeted(units[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    //找到正常状态的人的Index
    public int findReadyIndex(Fighter[] units)
    {
        // Same test as findFirstReady, but -1 means no fighter is ready. processActionQueue relies
        // on that to know the whole left team has made its choice.
        int result = -1;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].alive && !units[i].defeated && canBeTargeted(units[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    void switchState(int targetState) {
        // From the selection phase the panel must slide shut first. Level 9 counts coinCount down
        // from bottomMargin by 6 per update, then sets level to the target saved in scaleY. From
        // any other phase the new level takes effect at once. For example, bottomMargin 60 means
        // 10 updates pass before level 2 starts.
        if (game.level == 1)
        {
            game.level = 9;
            game.coinCount = game.bottomMargin;
            game.scaleY = targetState;
        }
        else
        {
            game.level = targetState;
        }
    }

    public void startVictoryPose() {
        // Level 100 makes updateBattle play this pose through tickAnimations. Each living left
        // unit is switched to its last action row, the action count minus one.
        game.level = 100;
        for (int i = 0; i < game.leftTeam.length; i++) {
            if (game.leftTeam[i] == null || !game.leftTeam[i].alive)
                continue;
            game.leftTeam[i].frame = game.leftTeam[i].frame = Animation
                    .getActionCount(Fighter.loadSprite(game.leftTeam[i].kind,
                            game)) - 1;
        }
    }

    public void tickAnimations() {
        // frameCounter advances one step every sixth call and stops at the last frame of the
        // unit's current row, so the pose ends held on its final frame.
        animTick++;
        for (int i = 0; i < game.leftTeam.length; i++) {
            if (game.leftTeam[i] == null || !game.leftTeam[i].alive)
                continue;

            int frameRowLength = Fighter.loadSprite(game.leftTeam[i].kind, game).frames[game.leftTeam[i].frame].length;
            if (animTick % 6 == 0 && game.leftTeam[i].frameCounter < frameRowLength - 1) {
                game.leftTeam[i].frameCounter++;
            }
        }
    }

    /**
     * Called once per update. game.level chooses the phase: 0 slides fighters in, 8 and 9 open and
     * close the bottom panel, 2 plays queued actions, and 100 plays the victory pose. After the
     * phase logic, idle fighters in both columns animate; level 100 returns before that step.
     */
    void updateBattle()
    {
        // Victory pose: when animTick reaches 30, each left unit is snapped to the last frame of
        // its row, the tick counter is reset and rewards are computed. Nothing else in
        // updateBattle runs while level is 100.
        if (game.level == 100)
        {
            tickAnimations();
            if (animTick == 30) {
                for (int t_i = 0; t_i < game.leftTeam.length; t_i++)
                {
                    if (game.leftTeam[t_i] != null)
                    {
                        int t_iLength = Fighter.loadSprite(game.leftTeam[t_i].kind, game).frames[game.leftTeam[t_i].frame].length;
                        game.leftTeam[t_i].frameCounter = t_iLength - 1;
                    }
                }
                animTick = 0;

                game.computeRewards();
            }
            return;
        }
        // Levels 20 and 30 skip the phase logic, but the idle animation loops at the end still run
        // for them.
        if (game.level != 30 && game.level != 20)
        {
            if (game.level == 0)
            {
                // 角色入场: 逐个把偏移量缩回到0
                boolean t_isEnd = true;
                // Entry phase: each update moves only the first slot that still has an offset, 10
                // px closer. Fighters therefore slide in one after another, right column
                // (rowWidths) first, then left column (slotIds). For example, offsets {40, 0, 30}
                // take 4 updates for slot 0, then 3 for slot 2.
                int t_minus = 10;
                for (int t_i = 0; t_i < game.rowWidths.length; ++t_i) {
                    if (game.rowWidths[t_i] == 0) continue;
                    t_isEnd = false;
                    game.rowWidths[t_i] -= t_minus;
                    if (game.rowWidths[t_i] < 0) game.rowWidths[t_i] = 0;
                    break;
                }

                if (t_isEnd) {
                    boolean t_isEnd2 = true;
                    for (int t_i = 0; t_i < game.slotIds.length; ++t_i) {
                        if (game.slotIds[t_i] == 0) continue;
                        t_isEnd2 = false;
                        game.slotIds[t_i] -= t_minus;
                        if (game.slotIds[t_i] < 0) game.slotIds[t_i] = 0;
                        break;
                    }

                    // Once both columns are in place, isReady decides who starts. The player gets
                    // the command panel; otherwise the phase goes to level 2 and checkBattleEnd
                    // lets the enemy side act.
                    if (t_isEnd2) {
                        if (game.isReady) {
                            showCommandPanel();
                        } else {
                            switchState(2);
                            checkBattleEnd();
                        }
                    }
                }
            }
            else if (game.level == 8)
            {
                // The panel opens 6 px per update. Clamping to bottomMargin keeps the frame from
                // overshooting before selection begins.
                game.coinCount += 6;
                if (game.coinCount >= game.bottomMargin)
                {
                    game.coinCount = game.bottomMargin;
                    beginSelection();
                }
            }
            else if (game.level == 9)
            {
                // Closing slide. When coinCount reaches 0, the level that switchState stored in
                // scaleY takes over.
                game.coinCount -= 6;
                if (game.coinCount <= 0)
                {
                    game.coinCount = 0;
                    game.level = game.scaleY;
                }
            }
            //人物行动阶段
            else if (game.level == 2)
            {
                // chatList holds the QueuedAction entries waiting to play. The next entry starts
                // only when the active unit, the guard unit and the fighters in enemyList2 are
                // idle (state 0, or state 8 for the targets), so one entry's animation ends before
                // the next begins.
                final int t_ActionQueue_size = game.chatList.size();
                if ((game.activeUnit == null || game.activeUnit.actionState == 0) && (game.guardUnit == null || game.guardUnit.actionState == 0) && allIdle(game.enemyList2) && game.level == 2)
                {
                    if (t_ActionQueue_size > 0) {
                        // 缓冲帧
                        --game.maxMessages;
                        // maxMessages counts down idle updates between entries. Once an entry
                        // starts, the counter is set to 15, so the following entry waits 15 idle
                        // updates. Entries are taken first in, first out from index 0.
                        if (game.maxMessages <= 0) {
                            game.maxMessages = 15;

                            QueuedAction t_aq = (QueuedAction) game.chatList.elementAt(0);
                            game.chatList.removeElementAt(0);

                            Fighter attacker = t_aq.source;

                            // Entry type 1 is a plain attack, 6 a skill and 7 a switch; the dialog
                            // text is queued alongside the animation. A critical attack gets its
                            // own message, and its break skips the normal one.
                            switch (t_aq.type) {
                                case 1: {
                                    Fighter.startAttack(attacker, t_aq.value, t_aq.critical, t_aq.side);

                                    if (t_aq.critical) {
                                        game.queueDialog(game.describeCard(attacker, true) + " 爆击！");
                                        break;
                                    }
                                    game.queueDialog(game.describeCard(attacker, true) + " 进行攻击！");
                                } break;
                                case 6: {
                                    Fighter.startAction(attacker, t_aq.skillId, t_aq.effects, t_aq.level, game.enemyList2);

                                    game.queueDialog(game.describeCard(attacker, true) + " 使用特技 " + Action2.getSkillName(t_aq.skillId, game));
                                } break;
                                case 7: {
                                    // For a type 7 entry whose unit is already flagged acting, the
                                    // flag is only cleared; otherwise the leaving animation
                                    // starts. The replacement is parked in currentUnit (left side)
                                    // or nextUnit (right side). processDeaths brings it in once
                                    // the leaving unit reaches state 8.
                                    if (attacker.acting) {
                                        attacker.acting = false;
                                    } else {
                                        Fighter.startCharge(attacker, t_aq.side);
                                    }

                                    if (t_aq.side == -1) {
                                        game.activeUnit = t_aq.source;
                                        game.currentUnit = t_aq.target;
                                    } else if (t_aq.side == 1) {
                                        game.guardUnit = t_aq.source;
                                        game.nextUnit = t_aq.target;
                                    }
                                } break;
                                default:
                                    break;
                            }
                        }
                    }
                    else if (t_ActionQueue_size == 0) { // 已经完成动作
                        // All entries have played. dropIndex 0 means neither side has been wiped:
                        // any further stored player requests run first, and the return leaves the
                        // next updates to their entries. dropIndex 1 plays the victory pose; -1
                        // offers a continue prompt or ends with depositGold.
                        if (game.dropIndex == 0) {
                            if (game.actionQueue.size() > 0) {
                                processActionQueue();
                                return;
                            }
                            // The previous targets are cleared so that `allIdle` treats the
                            // next action's wait as satisfied.
                            game.enemyList2 = null;

                            // checkBattleEnd returns true when the turn has moved on or an enemy
                            // was started. Only when it returns false, meaning the player still
                            // has ready fighters, is the command panel reopened.
                            if (checkBattleEnd()) return;

                            showCommandPanel();
                            return;
                        }
                        if (game.dropIndex == 1) { // 胜利
                            startVictoryPose();
                        } else if (game.dropIndex == -1) { // 失败
                            if (game.canContinue) {
                                AdRenderer.showAdPrompt(game, null);
                            } else {
                                game.depositGold();
                            }
                        }
                    }
                }

                // 各人物动画
                if (game.activeUnit != null) Fighter.update(game.activeUnit);
                // The guard unit and the targets are updated at most once per call, even when they
                // are the same object as the active unit.
                if (game.guardUnit != null && game.activeUnit != game.guardUnit) Fighter.update(game.guardUnit);

                if (game.enemyList2 != null) {
                    for (int t_i = 0; t_i < game.enemyList2.length; ++t_i) {
                        if (game.enemyList2[t_i] == null || game.enemyList2[t_i] == game.activeUnit || game.enemyList2[t_i] == game.guardUnit) continue;
                        Fighter.update(game.enemyList2[t_i]);
                    }
                }
                // processDeaths runs after the updates, so a unit that reached state 8 in this
                // update is removed or replaced at once.
                processDeaths();

                // The right-side check runs second, so if both sides empty at the same time
                // dropIndex ends as 1, a win.
                if (!game.hasActiveUnits(true)) {
                    game.dropIndex = -1;
                }
                if (!game.hasActiveUnits(false)) {
                    game.dropIndex = 1;
                }
            }
        }

        //################人物动画######################
        for (int t_i = 0; t_i < game.leftTeam.length; t_i++) {
            // Idle animation: fighters in state 0 that are not defeated and can act loop their
            // current row from the global frameTick, one frame per 4 ticks. For example, a 4-frame
            // row at frameTick 10 shows frame 10 / 4 % 4 = 2. The frame bound check skips rows the
            // sprite does not have.
            if (game.leftTeam[t_i] == null) continue;
            if (game.leftTeam[t_i].actionState == 0 && !game.leftTeam[t_i].defeated) {
                if (game.leftTeam[t_i].actionState == 0 && canBeTargeted(game.leftTeam[t_i])) {
                    if (game.leftTeam[t_i].frame < Fighter.loadSprite(game.leftTeam[t_i].kind, game).frames.length) {
                        game.leftTeam[t_i].frameCounter = GameCanvas.frameTick / 4
                                % Fighter.loadSprite(game.leftTeam[t_i].kind, game).frames[game.leftTeam[t_i].frame].length;
                    }
                }
            }
        }

        // Same idle loop for the right column.
        for (int t_i = 0; t_i < game.backupMembers.length; t_i++) {
            if (game.backupMembers[t_i] == null) continue;
            if (game.backupMembers[t_i].actionState == 0 && !game.backupMembers[t_i].defeated) {
                if (game.backupMembers[t_i].actionState == 0 && canBeTargeted(game.backupMembers[t_i])) {
                    if (game.backupMembers[t_i].frame < Fighter.loadSprite(game.backupMembers[t_i].kind, game).frames.length) {
                        game.backupMembers[t_i].frameCounter = GameCanvas.frameTick / 4
                                % Fighter.loadSprite(game.backupMembers[t_i].kind, game).frames[game.backupMembers[t_i].frame].length;
                    }
                }
            }
        }
    }

    //初始状态, 开启选择面板
    void beginSelection()
    {
        // Opens the selection phase on the first ready left unit and clears any wheel or target
        // left from the previous pick.
        game.level = 1;
        game.moveIndex = findFirstReady(game.leftTeam);
        clearSelection();
    }

    void openCommandMenu(Fighter target)
    {
        // resetState returns the chosen unit to its base state before the wheel opens. The six
        // labels are fixed, and handleBattleKey's left and right wrap (by 3, corrected by 6)
        // matches this length.
        game.activeUnit = target;
        Fighter.resetState(game.activeUnit);

        game.wheelOpen = true;
        String[] t_SubMenuTxt = {
                                "攻击",
                                "技能",
                                "物品",
                                "逃跑",
                                "商城",
                                "毁灭"
        };

        game.labels = t_SubMenuTxt;
        game.cellIndex = 0;
        game.subMenuIndex = 0;
    }

    void clearSelection()
    {
        // Ends any selection: no actor, no target, and the wheel closed with no labels.
        game.activeUnit = null;
        game.guardUnit = null;
        game.wheelOpen = false;
        game.labels = null;
        game.cellIndex = 0;
    }

    void summonReplacement()
    {
        //候补队内是否有能上台人物==>>若有就优先上台
        game.guardUnit = null;
        // The right slot at stepCount is emptied before summonFrom looks in activeUnits for a
        // replacement.
        game.backupMembers[game.stepCount] = null;
        game.guardUnit = game.summonFrom(
                    game.activeUnits, game.backupMembers, game.chatList);

        // With no replacement, the result is a win when no right-side unit is left; otherwise
        // menuState returns to 16. A replacement takes the same slot with its frame width plus 30
        // px in rowWidths, the phase becomes level 2, and its drain animation starts with side 1.
        if (game.guardUnit == null) {
            if (!game.hasActiveUnits(false)) {
                startVictoryPose();
            } else {
                resumeBattleMenu();
            }
        }
        else {
            game.guardUnit.defeated = false;
            game.level = 2;

            game.backupMembers[game.stepCount] = game.guardUnit;
            game.rowWidths[game.stepCount] = Animation.getFrameSize(Fighter.loadSprite(game.guardUnit.kind, game), game.guardUnit.frame, game.guardUnit.frameCounter)[0] + 30;
            Fighter.startDrain(game.guardUnit, 1);
            resumeBattleMenu();
        }
    }

    void handleBattleKey(int keyCode)
    {
        // Keys act only in the selection phase during the player's turn. With the wheel closed
        // they move the highlight or open the wheel; with it open they move among the six buttons
        // or run one.
        int columnOffset = 0;
        Fighter[] t_units;

        if (game.level == 1 && game.isReady) {
            if (!game.wheelOpen) {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5': {
                        // 玩家选择指令
                        if (game.moveIndex < GameCanvas.attackMaxMan && !game.leftTeam[game.moveIndex].defeated && canBeTargeted(game.leftTeam[game.moveIndex])) {
                            openCommandMenu(game.leftTeam[game.moveIndex]);
                        }
                    } break;
                    case -4:
                    case '6': {
                        // Moving across keeps the row: index i on the left becomes i +
                        // attackMaxMan on the right. If that slot is empty, the recursive -2 call
                        // moves on to the next occupied row of that column.
                        if (game.moveIndex < GameCanvas.attackMaxMan) {
                            game.moveIndex += GameCanvas.attackMaxMan;
                            if (game.backupMembers[game.moveIndex - GameCanvas.attackMaxMan] == null) {
                                handleBattleKey(-2);
                            }
                        }
                    } break;
                    case -3:
                    case '4': {
                        if (game.moveIndex >= GameCanvas.attackMaxMan) {
                            game.moveIndex -= GameCanvas.attackMaxMan;
                            if (game.leftTeam[game.moveIndex] == null) {
                                handleBattleKey(-2);
                            }
                        }
                    } break;
                    case -2:
                    case '8': {
                        // The column offset is stripped, the row is advanced with wrap-around,
                        // empty slots are skipped, and the offset is added back. Example:
                        // attackMaxMan 3, moveIndex 4, backupMembers[2] empty gives row 1 -> 2
                        // (empty) -> 0, so moveIndex becomes 3. The skipping loop needs at least
                        // one occupied slot in that column.
                        if (game.moveIndex >= GameCanvas.attackMaxMan) {
                            columnOffset = GameCanvas.attackMaxMan;
                        }
                        game.moveIndex -= columnOffset;
                        ++game.moveIndex;
                        if (game.moveIndex >= GameCanvas.attackMaxMan) {
                            game.moveIndex = 0;
                        }
                        if (columnOffset > 0) {
                            t_units = game.backupMembers;
                        }
                        else {
                            t_units = game.leftTeam;
                        }
                        while (t_units[game.moveIndex] == null) {
                            ++game.moveIndex;
                            if (game.moveIndex >= GameCanvas.attackMaxMan) {
                                game.moveIndex = 0;
                            }
                        }

                        game.moveIndex += columnOffset;
                    } break;
                    case -1:
                    case '2': {
                        // Mirror of the previous case: rows step backwards and wrap from 0 to
                        // attackMaxMan - 1.
                        if (game.moveIndex >= GameCanvas.attackMaxMan) {
                            columnOffset = GameCanvas.attackMaxMan;
                        }
                        game.moveIndex -= columnOffset;
                        --game.moveIndex;
                        if (game.moveIndex < 0) {
                            game.moveIndex = GameCanvas.attackMaxMan - 1;
                        }
                        if (columnOffset > 0) {
                            t_units = game.backupMembers;
                        }
                        else {
                            t_units = game.leftTeam;
                        }
                        while (t_units[game.moveIndex] == null) {
                            --game.moveIndex;
                            if (game.moveIndex < 0) {
                                game.moveIndex = GameCanvas.attackMaxMan - 1;
                            }
                        }

                        game.moveIndex += columnOffset;
                    } break;
                    default:
                        break;
                }
            }
            else {
                // 关闭闪烁效果
                blinkCount = 0;

                switch (keyCode) {
                    case -7: { // 取消操作
                        clearSelection();
                    } break;
                    case -6:
                    case -5:
                    case '5': {
                        // 执行子菜单指令
                        String label = game.labels[game.cellIndex];
                        runMenuCommand(label);
                    } break;
                    case -4:
                    case '6': {
                        // Right and left jump between the wheel's two columns of three buttons:
                        // add 3 and subtract 6 on overflow, e.g. 4 -> 7 -> 1; going left from 1
                        // gives -2 -> 4.
                        game.cellIndex += 3;
                        if (game.cellIndex >= game.labels.length) {
                            game.cellIndex -= 6;
                        }
                    } break;
                    case -3:
                    case '4': {
                        game.cellIndex -= 3;
                        if (game.cellIndex < 0) {
                            game.cellIndex += 6;
                        }
                    } break;
                    case -2:
                    case '8': {
                        // Up and down step through the six labels, wrapping at both ends.
                        game.cellIndex += 1;
                        if (game.cellIndex >= game.labels.length) {
                            game.cellIndex = 0;
                        }
                    } break;
                    case -1:
                    case '2': {
                        game.cellIndex -= 1;
                        if (game.cellIndex < 0) {
                            game.cellIndex = game.labels.length - 1;
                        }
                    } break;
                    default:
                        break;
                }
            }
        }
    }

    //进入选择目标
    void openTargetSelect(int type, boolean rightSide)
    {
        // isBarShown chooses the column to target. animFrame stores the purpose that
        // handleTargetKey dispatches on: 0 attack, 1 skill, 2 lure.
        game.isBarShown = rightSide;
        game.animFrame = type;

        // The current menuState is pushed onto GameCanvas.history as "state@0" before switching to
        // 88. Cancelling later calls GameCanvas.popScriptState.
        String t_history = "" + GameCanvas.menuState + "@" + 0;
        GameCanvas.history.addElement(t_history);
        GameCanvas.menuState = 88;
        game.stepCount = 0;
        // stepCount starts at the first occupied slot of the chosen column; the loop requires that
        // column to hold at least one fighter.
        if (game.isBarShown)
        {
            while (game.backupMembers[game.stepCount] == null) {
                ++game.stepCount;
            }
        } else {
            while (game.leftTeam[game.stepCount] == null) {
                ++game.stepCount;
            }
        }
    }

    void advanceIntro() {
        // Each update advances the left team's pose and, on every second frameTick, the animation
        // frame. The pose is snapped to its last frame once, when animTick reaches 30.
        tickAnimations();
        if (animTick == 30) {
            for (int t_i = 0; t_i < game.leftTeam.length; t_i++) {
                if (game.leftTeam[t_i] != null) {
                    int t_iLength = Fighter.loadSprite(game.leftTeam[t_i].kind, game).frames[game.leftTeam[t_i].frame].length;
                    game.leftTeam[t_i].frameCounter = t_iLength - 1;
                }
            }
        }

        // When the animation has run past its first row, the sequence ends. The backup column's
        // saved states are restored, the left team is revived to full hp and mp, the animation is
        // released, the pushed menu state is popped and rewards are computed.
        if (animFrame < animation.frames[0].length) {
            if (GameCanvas.frameTick % 2 == 0) {
                animFrame++;
            }
        } else {
            animFrame = 0;
            for (byte t_i = 0; t_i < game.backupMembers.length; t_i++) {
                if (game.backupMembers[t_i] != null) {
                    game.backupMembers[t_i].actionState = savedStates[t_i];
                }
            }
            for (int t_i = 0; t_i < game.leftTeam.length; t_i++) {
                if (game.leftTeam[t_i] != null) {
                    game.leftTeam[t_i].alive = true;
                    game.leftTeam[t_i].hp = game.leftTeam[t_i].maxHp;
                    game.leftTeam[t_i].mp = game.leftTeam[t_i].maxMp;
                }
            }

            savedStates = null;
            Animation.release(animation);
            animation = null;
            animTick = 0;
            GameCanvas.popScriptState();
            game.computeRewards();
        }
    }

    void drawIntro(Graphics g)
    {
        drawBattle(g);
        // Draws the animation twice, over the normal battle view, at the right column's x: once at
        // the canvas middle and once 40 px lower.
        for (byte t_i = 0; t_i < 2; t_i++) {
            Animation.draw(animation, g,
                    GameCanvas.screen.getWidth() - game.eventCount, canvas.getHeight() / 2 + 40 * t_i, 0, animFrame, false);
        }
    }

    void startIntro()
    {
        // deadList is rebuilt as damage records, with one [0, hp] pair per occupied right slot.
        game.deadList.removeAllElements();
        animation = new Animation("/magic/lie.ani");
        animFrame = 0;

        // The current state is pushed and menuState becomes 103; drawBattle hides the command
        // wheel in this state.
        String t_history = "" + GameCanvas.menuState + "@" + 0;
        GameCanvas.history.addElement(t_history);
        GameCanvas.menuState = 103;
        centerX = canvas.getWidth() / 2;
        int[] t_pack;
        savedStates = new int[game.backupMembers.length];
        // Right-column units are forced into actionState 5 for the sequence. Their own states are
        // kept in savedStates by slot so advanceIntro can restore them.
        for (byte t_i = 0; t_i < game.backupMembers.length; t_i++) {
            if (game.backupMembers[t_i] != null) {
                savedStates[t_i] = game.backupMembers[t_i].actionState;
                game.backupMembers[t_i].actionState = 5;
                t_pack = new int[2];
                t_pack[0] = 0;
                t_pack[1] = game.backupMembers[t_i].hp;
                game.deadList.addElement(t_pack);
            }
        }

        // Living left units switch to their last action row, the same row startVictoryPose uses.
        for (int t_i = 0; t_i < game.leftTeam.length; t_i++) {
            if (game.leftTeam[t_i] != null && game.leftTeam[t_i].alive) {
                game.leftTeam[t_i].frame = Animation.getActionCount(Fighter.loadSprite(game.leftTeam[t_i].kind, game)) - 1;
            }
        }
    }

    //把普通攻击或单体技能加入指令队列
    public void queueAction(int kind, boolean fromParty) {
        // Fills game.statusPanel, the request being built, with the action and its target slot,
        // stores it in actionQueue and starts a fresh one. kind 0 targets the right column. kind 1
        // records the skill slot from cursor and targets the right column when fromParty is true,
        // the left column otherwise.
        if (kind == 0) {
            game.statusPanel.slot = game.findSlotIndex(game.guardUnit, false); //目标格子
        } else if (kind == 1) {
            game.statusPanel.index = game.cursor;
            game.statusPanel.fromParty = fromParty;
            if (fromParty) {
                game.statusPanel.slot = game.findSlotIndex(game.guardUnit, false);
            } else {
                game.statusPanel.slot = game.findSlotIndex(game.guardUnit, true);
            }
        }
        game.statusPanel.isSkill = false;
        game.statusPanel.kind = kind;
        game.statusPanel.actor = game.activeUnit;
        game.statusPanel.actorSlot = game.findSlotIndex(game.activeUnit, true);
        // Setting defeated marks the actor as having chosen, so selection moves on.
        // processActionQueue waits until no left unit is ready, then runs the stored requests
        // oldest first.
        game.activeUnit.defeated = true;
        game.guardUnit = null;
        game.actionQueue.addElement(game.statusPanel);
        game.statusPanel = new ActionRequest();
        beginSelection();
        processActionQueue();
    }

    void runMenuCommand(String label)
    {
        // Dispatches on the wheel label text, so these strings must match openCommandMenu's labels
        // exactly; an unknown label does nothing.
        if (label.equals("毁灭")) {
            if (GameCanvas.soundOn) {
                AdRenderer.showPunishAd(game);
            } else {
                GameCanvas.showDialog("暂时不能使用", null);
            }
        } else if (label.equals("攻击")) {
            openTargetSelect(0, true);
        } else if (label.equals("逃跑")) {
            // With auto-battle on, escape is tried at once and auto-battle is turned off;
            // otherwise a confirmation message is shown.
            if (!GameCanvas.autoBattle) {
                GameCanvas.enterMessage("是否确定逃跑？");
            } else {
                GameCanvas.autoBattle = false;
                attemptEscape();
            }
        } else if (label.equals("技能")) {
            if (game.activeUnit.skillCount <= 0) {
                GameCanvas.showDialog("目前暂无特技", null);
            } else {
                openSkillMenu();
            }
        } else if (label.equals("物品")) {
            inMenu = false;
            game.enterLoadState();
        } else if (label.equals("商城")) {
            inMenu = false;
            game.enterCharState();
        }
    }

    void handleTargetKey(int keyCode)
    {
        Fighter[] units;
        // units is the column being targeted, indexed by stepCount. Navigation skips empty slots
        // and wraps at attackMaxMan.
        if (game.isBarShown) {
            units = game.backupMembers;
        } else {
            units = game.leftTeam;
        }

        switch (keyCode) {
            case -7:
                //取消
                GameCanvas.popScriptState();
                break;
            case -6:
            case -5:
            case '5':
            {
                // The highlighted fighter becomes guardUnit before dispatch, because queueAction
                // and confirmSkillTarget read the target slot from it.
                game.guardUnit = units[game.stepCount];
                switch (game.animFrame) {
                    case 0: { // 选择攻击目标
                        GameCanvas.popScriptState();
                        queueAction(0, game.isBarShown);
                    } break;
                    case 1: { // 技能目标
                        confirmSkillTarget();
                    } break;
                    case 2: { // 诱惑
                        // Lure checks run in order. Kinds 30 to 36 are refused with the
                        // story-character message. Kinds from 37 up are refused except 45 and 46.
                        // The target's hp must be below 30% of maxHp; e.g. maxHp 200 allows hp 59
                        // or less. On success the item screen opens on category 3.
                        if (game.guardUnit.kind >= 30 && game.guardUnit.kind <= 36) {
                            GameCanvas.showDialog("剧情角色无法诱惑！", null);
                            break;
                        }
                        if (game.guardUnit.kind >= 37 && game.guardUnit.kind != 45 && game.guardUnit.kind != 46) {
                            GameCanvas.showDialog("无法诱惑该生物！", null);
                            break;
                        }
                        if (game.guardUnit.hp >= game.guardUnit.maxHp * 3 / 10) {
                            GameCanvas.showDialog("体力高于30%无法诱惑", null);
                            break;
                        }
                        game.enterLoadState();

                        game.shopMenu.categoryIndex = 3;
                        Vector t_cards = GameCanvas.getSlotList(game.shopMenu.categories[game.shopMenu.categoryIndex]);
                        // When category 3 has entries, the shop list opens at its first item;
                        // otherwise the method returns without further change.
                        if (null != t_cards && t_cards.size() > 0) {
                            game.shopMenu.level = 1;
                            game.shopMenu.itemIndex = 0;
                            break;
                        }
                        return;
                    }
                    default:
                        break;
                }
            } break;
            case -2:
            case '8': {
                // 查询下一个角色
                game.stepCount += 1;
                // Steps to the next occupied slot with wrap-around; the loop needs at least one
                // occupied slot.
                if (game.stepCount >= GameCanvas.attackMaxMan) {
                    game.stepCount = 0;
                }
                while (units[game.stepCount] == null) {
                    ++game.stepCount;
                    if (game.stepCount >= GameCanvas.attackMaxMan) {
                        game.stepCount = 0;
                    }
                }
            } break;
            case -1:
            case '2': {
                // 查询前一个角色
                game.stepCount -= 1;
                if (game.stepCount < 0) {
                    game.stepCount = GameCanvas.attackMaxMan - 1;
                }
                while (units[game.stepCount] == null) {
                    --game.stepCount;
                    if (game.stepCount < 0) {
                        game.stepCount = GameCanvas.attackMaxMan - 1;
                    }
                }
            } break;
            default:
        }
    }

    /**
     * Runs the oldest stored player request, but only once findReadyIndex finds no ready left
     * unit, i.e. every left fighter has chosen or cannot act. Each call handles one request;
     * updateBattle calls this again after the chatList entries of the previous request have
     * played.
     */
    public void processActionQueue()
    {
        //是否还剩下指令
        if (game.actionQueue.size() <= 0) {
            return;
        }
        if (findReadyIndex(game.leftTeam) == -1) {
            ActionRequest t_act = (ActionRequest) game.actionQueue.elementAt(0);
            game.actionQueue.removeElementAt(0);
            // Group skill: the targets are the whole chosen column, compacted by getSideUnits. The
            // skill is looked up through the actor's skill slot index, and its mp cost is charged
            // after the effects are queued.
            if (t_act.isSkill) {
                game.enemyList2 = getSideUnits(t_act.fromParty);
                game.isBarShown = t_act.fromParty;
                game.activeUnit = t_act.actor;
                startAction(t_act.actor.skillSlots[t_act.index][0], t_act.actor.skillSlots[t_act.index][1], t_act.actor, game.enemyList2);
                int mpCost = Action2.getSkillCost(t_act.actor.skillSlots[t_act.index][0], game);
                consumeMp(t_act.actor, mpCost);
                switchState(2);
            } else if (t_act.kind == 0) {
                game.activeUnit = t_act.actor;
                // If the chosen target slot was emptied in the meantime, the first occupied right
                // slot is used instead.
                if (game.backupMembers[t_act.slot] == null) {
                    for (int t_i = 0; t_i < game.backupMembers.length; ++t_i) {
                        if (game.backupMembers[t_i] != null) {
                            t_act.slot = t_i;
                            break;
                        }
                    }
                }
                game.guardUnit = game.backupMembers[t_act.slot];
                // switchState runs before performAttack. From level 1 it sets level 9 and stores
                // 2, so the panel slides shut and the queued attack plays once level 2 is reached.
                switchState(2);
                performAttack();
            }
            else if (t_act.kind == 1) {
                game.activeUnit = t_act.actor;
                game.isBarShown = t_act.fromParty;
                // Single-target skill: the target is wrapped in a one-element enemyList2. If the
                // stored slot is empty, the first occupied slot of the same column is used.
                game.enemyList2 = new Fighter[1];
                if (!t_act.fromParty) {
                    if (game.leftTeam[t_act.slot] == null) {
                        for (int t_i = 0; t_i < game.leftTeam.length; ++t_i) {
                            if (game.leftTeam[t_i] != null) {
                                t_act.slot = t_i;
                                break;
                            }
                        }
                    }
                    game.guardUnit = game.leftTeam[t_act.slot];
                    game.enemyList2[0] = game.leftTeam[t_act.slot];
                }
                else {
                    if (game.backupMembers[t_act.slot] == null) {
                        for (int t_i = 0; t_i < game.backupMembers.length; ++t_i) {
                            if (game.backupMembers[t_i] != null) {
                                t_act.slot = t_i;
                                break;
                            }
                        }
                    }
                    game.guardUnit = game.backupMembers[t_act.slot];
                    game.enemyList2[0] = game.backupMembers[t_act.slot];
                }

                startAction(t_act.actor.skillSlots[t_act.index][0], t_act.actor.skillSlots[t_act.index][1], t_act.actor, game.enemyList2);
                int mpCost = Action2.getSkillCost(t_act.actor.skillSlots[t_act.index][0], game);
                consumeMp(t_act.actor, mpCost);
                switchState(2);
            }
        }
    }

    /**
     * The success chance starts at 30. Items 308, 309 and 310 add 16, 32 and 48 and subtract 16
     * per source level; other items change nothing. Then 30 more is added, and 3 points are taken
     * off per full 10% of hp left. Example: item 309, level 1, hp 40 of 100 gives 30 + 32 - 16 =
     * 46, plus 30 = 76, minus 4 * 3 = 64.
     */
    public boolean rollCapture(Equipment item, Fighter source)
    {
        int t_opp = 1;
        int chance = 30;
        int sourceLevel = Fighter.getLevel(source.kind, game);
        if (item.id == 308) {
            chance += 16;
            chance -= sourceLevel * 16;
        }
        else if (item.id == 309) {
            chance += 16 * 2;
            chance -= sourceLevel * 16;
        }
        else if (item.id == 310) {
            chance += 16 * 3;
            chance -= sourceLevel * 16;
        }

        int hitRate = chance + 30;
        // 剩余体力越少, 成功率越高
        chance = hitRate - (source.hp * 100 / source.maxHp) / 10 * 3;
        // The chance is clamped to 2..98, then forced to 3 for units above level 50 with more than
        // (maxHp / 3) * 2 hp. The roll succeeds when a draw with bound 100 is at or below the
        // chance.
        if (chance <= 0) {
            chance = 2;
        }
        else if (chance >= 100) {
            chance = 98;
        }
        //等级超50且体力大于2/3
        if (source.level > 50 && source.hp > source.maxHp / 3 * 2) {
            chance = 3;
        }

        boolean success = false;
        if (GraphicsUtil.nextRandomInt(GameCanvas.random, 100) <= chance)
        {
            success = true;
        }
        return success;
    }

    void openReserveList()
    {
        // Opens the reserve list (menuState 17) at its first entry; nothing happens when enemyList
        // is empty.
        if (game.enemyList.size() <= 0) {
            return;
        }

        game.cursor = 0;

        String t_history = "" + GameCanvas.menuState + "@" + 0;
        GameCanvas.history.addElement(t_history);
        GameCanvas.menuState = 17;
    }

    void executeSelectedCommand()
    {
        // The command is chosen by highlight index: 0 attack, 1 skill, 2 item, 3 reserve list, 4
        // escape, 5 item screen opened on category 1.
        switch (game.moveIndex) {
            case 0: { // 攻击
                showCommandPanel();
                performAttack();
            } break;
            case 1: { // 技能
                if (game.activeUnit.skillCount <= 0) {
                    GameCanvas.showDialog("目前暂无特技", null);
                    break;
                }
                openSkillMenu();
            } break;
            case 2: { // 物品
                game.enterLoadState();
            } break;
            case 3: {
                openReserveList();
            } break;
            case 4: { // 逃跑
                if (!GameCanvas.autoBattle) {
                    GameCanvas.enterMessage("是否确定逃跑？");
                    break;
                }
                GameCanvas.autoBattle = false;
                attemptEscape();
            } break;
            case 5: {
                game.enterLoadState();
                game.shopMenu.categoryIndex = 1;
                Vector t_cards = GameCanvas.getSlotList(game.shopMenu.categories[game.shopMenu.categoryIndex]);
                if (null != t_cards && t_cards.size() > 0) {
                    game.shopMenu.level = 1;
                    game.shopMenu.itemIndex = 0;
                    break;
                }
                return;
            }
            default:
                break;
        }
    }

    void openStatusMenu()
    {
        String t_history = "" + GameCanvas.menuState + "@" + 0;
        GameCanvas.history.addElement(t_history);
        GameCanvas.menuState = 18;
        GameCanvas.menuIndex = 0;
        // The switch option is offered only when isLearnable accepts the reserve unit under the
        // cursor. The menu holds two or three labels, and runStatusCommand matches them by text.
        if (game.isLearnable((Fighter) game.enemyList.elementAt(game.cursor))) {
            game.menuTexts = new String[3];
            game.menuTexts[0] = "更换出战";
            game.menuTexts[1] = "状态属性";
            game.menuTexts[2] = "取消";
        }
        else {
            game.menuTexts = new String[2];
            game.menuTexts[0] = "状态属性";
            game.menuTexts[1] = "取消";
        }
    }

    void openSkillMenu()
    {
        // The skill menu (menuState 19) starts on slot 0. ExitMenuScreen.textLines is cleared here
        // and on every skill change in handleSkillKey.
        game.cursor = 0;

        String t_history = "" + GameCanvas.menuState + "@" + 0;
        GameCanvas.history.addElement(t_history);
        ExitMenuScreen.textLines = null;
        GameCanvas.menuState = 19;
    }

    //克制关系
    int getTypeAdvantage(int t_aType, int t_dType) {
        // Advantage cycle: 1 beats 3, 3 beats 4, 4 beats 2 and 2 beats 1. Returns 1 for the
        // attacker's advantage, -1 for the reverse, and 0 for equal types or pairs outside the
        // cycle, such as 1 against 4.
        if (t_aType == 1 && t_dType == 3) return 1;
        if (t_aType == 3 && t_dType == 1) return -1;
        if (t_aType == 3 && t_dType == 4) return 1;
        if (t_aType == 4 && t_dType == 3) return -1;
        if (t_aType == 4 && t_dType == 2) return 1;
        if (t_aType == 2 && t_dType == 4) return -1;
        if (t_aType == 2 && t_dType == 1) return 1;
        if (t_aType == 1 && t_dType == 2) return -1;
        return 0;
    }

    //技能伤害
    int computeDamage(int attack, int defense, int spirit, int agility, int intellect, int level,
            int tAttack, int tDefense, int tSpirit, int tAgility, int tIntellect, int tLevel,
            int skillId, int skillLevel)
    {
        int result = 0;

        // Of the stats, only attack and the target's defense are used; a negative difference is
        // replaced by a random value drawn with bound 9. The bonus is damage / 10 * (power *
        // level) / 10 in integer steps. Example: attack 50, defense 20, power 5, level 2 gives 30
        // + 3 * 10 / 10 = 33.
        int damage = attack - tDefense;
        if (damage < 0) {
            damage = GraphicsUtil.nextRandomInt(GameCanvas.random, 9);
        }
        int t_power = Action2.getSkillPower(skillId, game) * skillLevel;
        return damage + damage / 10 * t_power / 10;
    }

    // 普通攻击: [0]伤害, [1]是否暴击
    int[] rollDamageRange(int attack, int defense, int spirit, int agility, int intellect, int level,
            int tAttack, int tDefense, int tSpirit, int tAgility, int tIntellect, int tLevel)
    {
        int[] t_pack = new int[2];
        // 回避概率
        int evadeRate = tAgility - agility;
        if (evadeRate <= 0) {
            evadeRate = 3;
        } else {
            if (evadeRate >= 30) {
                evadeRate = 30;
            }
            if (GraphicsUtil.nextRandomInt(GameCanvas.random, 100) <= evadeRate) {
                if (GraphicsUtil.nextRandomInt(GameCanvas.random, 2) == 0) {
                    t_pack[0] = GraphicsUtil.nextRandomInt(GameCanvas.random, 15);
                }
                else {
                    t_pack[0] = 0;
                }
                return t_pack;
            }
        }
        // A hit that is not evaded uses attack minus defense, with the same random fallback as
        // computeDamage. A critical doubles the damage and sets t_pack[1] to 1.
        int damage = attack - tDefense;
        if (damage < 0) {
            damage = GraphicsUtil.nextRandomInt(GameCanvas.random, 9);
        }

        // 暴击概率
        int t_diff = agility - tAgility;
        int t_critRate = 10;
        if (t_diff < 10) {
            t_critRate = 10;
        }
        else if (t_diff > 60) {
            t_critRate = 60;
        }

        if (GraphicsUtil.nextRandomInt(GameCanvas.random, 100) <= t_critRate) {
            damage *= 2;
            t_pack[1] = 1;
        }
        t_pack[0] = damage;

        return t_pack;
    }

    /**
     * Queues a type 7 switch entry for `outgoing` whether or not a replacement exists. Side -1 draws
     * from `enemyList` into `leftTeam`, and side 1 from `activeUnits` into `backupMembers`.
     * Returns true when a replacement was found.
     */
    boolean queueSwitchOut(int side, Fighter outgoing) {
        QueuedAction t_aq = new QueuedAction();

        if (side == -1) {
            Fighter target = game.summonFrom(game.enemyList, game.leftTeam, game.chatList);

            t_aq.type = 7;
            t_aq.side = side;
            t_aq.skillId = -1;
            t_aq.level = -1;
            t_aq.source = outgoing;
            // The entry goes into chatList before its target is known; the target field is set on
            // the same object afterwards and is left unassigned when summonFrom finds nobody.
            game.chatList.addElement(t_aq);

            if (target != null) {
                t_aq.target = target;
                return true;
            }
            return false;
        }
        Fighter target = game.summonFrom(game.activeUnits, game.backupMembers, game.chatList);

        t_aq.type = 7;
        t_aq.side = side;
        t_aq.skillId = -1;
        t_aq.level = -1;
        t_aq.source = outgoing;
        game.chatList.addElement(t_aq);
        if (target != null) {
            t_aq.target = target;
            return true;
        }

        return false;
    }

    void dismissOnSelect(int keyCode) {
        // Select keys reset canvas.idleTimer; other keys leave it unchanged.
        switch (keyCode) {
            case -6:
            case -5:
            case '5':
                canvas.idleTimer = 0;
                break;
            default:
                break;
        }
    }

    void startLure(boolean lureMode) {
        // lureTimer starts at 100 and menuState becomes 34. repaint followed by serviceRepaints
        // draws that state before the dialog is shown, and then the bottom panel starts opening.
        game.lureTimer = 100;
        game.lureMode = lureMode;
        GameCanvas.menuState = 34;
        canvas.repaint();
        canvas.serviceRepaints();
        GameCanvas.showDialog("开始诱惑", null);
        showCommandPanel();
    }

    void resumeBattleMenu() {
        GameCanvas.menuState = 16;
    }

    void evolveActiveUnit() {
        // The current menu state is popped before the unit changes form.
        GameCanvas.popScriptState();
        // The old kind is kept for the message and for releasing the old form's sprite, because
        // `kind` is overwritten next.
        int oldKind = game.activeUnit.kind;
        int newKind = oldKind + 1;
        game.activeUnit.kind = newKind;
        game.activeUnit.level = 1;
        // Evolution resets the level to 1 and recomputes expToNext for level 1. Then the new kind
        // is registered, the old sprite released and activeUnit cleared.
        game.activeUnit.expToNext = game.expForLevel(game.activeUnit, game.activeUnit.level);
        game.registerKind(newKind);
        Fighter.releaseSprite(oldKind);
        game.activeUnit = null;
        System.gc();
        GameCanvas.showDialog(Fighter.getMonsterName(oldKind, game) + " 已经进化成 " + Fighter.getMonsterName(newKind, game), null);
    }

    void gainEvolvePoint() {
        // Each call adds one point; evolution triggers once the count passes 99.
        game.evolvePoints++;
        if (game.evolvePoints > 99) {
            evolveActiveUnit();
        }
    }

    void addDamageRecord(Fighter unit, int amount) {
        // deadList holds [enemyList index, total] pairs. amount is added to the pair for the
        // unit's index, or a new pair is appended. A unit missing from enemyList gets index -1
        // from indexOf, so those units share one pair.
        int size = game.deadList.size();
        int index = game.enemyList.indexOf(unit);
        for (int i = 0; i < size; i++) {
            int[] record = (int[]) game.deadList.elementAt(i);
            if (record[0] == index) {
                record[1] += amount;
                return;
            }
        }
        int[] record = new int[2];
        record[0] = index;
        record[1] = amount;
        game.deadList.addElement(record);
    }

    QueuedAction buildPlayerAttack(int tHp, int tAttack, int tDefense, int tSpirit, int tAgility, int tIntellect, int tLevel) {
        // Stats are passed by position: spd as defense, crit as spirit, magic as agility and def
        // as intellect. rollDamageRange uses only attack, agility and the target's defense and
        // agility, so the target's spd is what reduces the hit.
        int attack = game.activeUnit.atk;
        int defense = game.activeUnit.spd;
        int spirit = game.activeUnit.crit;
        int intellect = game.activeUnit.def;
        int[] t_pack = rollDamageRange(attack, defense, spirit, game.activeUnit.magic, intellect, Fighter.getMonsterUseId(game.activeUnit.kind, game),
                tAttack, tDefense, tSpirit, tAgility, tIntellect, Fighter.getMonsterUseId(game.guardUnit.kind, game));
        // Target skill 49 has a 20% chance, and skill 50 a 70% chance, to cut the hit to 1 with no
        // crit. Both can fire; the second shows its dialog at once instead of queueing it.
        if (Fighter.hasSkill(game.guardUnit, 49) && GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 20) {
            t_pack[1] = 0;
            t_pack[0] = 1;
            game.queueDialog(game.describeCard(game.guardUnit, true) + "使用 虚实术 无视物理攻击");
        }
        if (Fighter.hasSkill(game.guardUnit, 50) && GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 70) {
            t_pack[1] = 0;
            t_pack[0] = 1;
            GameCanvas.showDialog(game.describeCard(game.guardUnit, true) + "使用 幻体术 无视物理攻击", null);
        }
        QueuedAction t_aq = new QueuedAction();
        // value is the hp change, negative for damage; performAttack adds it to the target's hp to
        // predict a knockout.
        t_aq.type = 1;
        t_aq.critical = t_pack[1] != 0;
        t_aq.side = -1;
        t_aq.value = -1 * t_pack[0];
        t_aq.skillId = -1;
        t_aq.level = -1;
        t_aq.source = game.activeUnit;
        game.chatList.addElement(t_aq);
        // applyDamage receives the positive damage amount, and its return value goes into the
        // attacker's damage record.
        addDamageRecord(game.activeUnit, game.applyDamage(game.activeUnit, t_pack[0], game.guardUnit));
        return t_aq;
    }

    /**
     * Returns a new array of one column's occupied slots in slot order: backupMembers when
     * fromParty is true, leftTeam otherwise. When a slot is empty, the array indexes no longer
     * match slot numbers.
     */
    Fighter[] getSideUnits(boolean fromParty) {
        Fighter[] units;
        if (fromParty) {
            Vector list = new Vector();
            for (int i = 0; i < game.backupMembers.length; i++) {
                if (game.backupMembers[i] != null) {
                    list.addElement(game.backupMembers[i]);
                }
            }
            int size = list.size();
            units = new Fighter[size];
            for (int i = 0; i < size; i++) {
                units[i] = (Fighter) list.elementAt(i);
            }
            list.removeAllElements();
        } else {
            Vector list = new Vector();
            for (int i = 0; i < game.leftTeam.length; i++) {
                if (game.leftTeam[i] != null) {
                    list.addElement(game.leftTeam[i]);
                }
            }
            int size = list.size();
            units = new Fighter[size];
            for (int i = 0; i < size; i++) {
                units[i] = (Fighter) list.elementAt(i);
            }
            list.removeAllElements();
        }
        return units;
    }

    // 敌方行动: 普通攻击或随机技能
    QueuedAction buildEnemyAction(int tHp, int tAttack, int tDefense, int tSpirit, int tAgility, int tIntellect, int tLevel) {
        int attack = game.guardUnit.atk;
        int defense = game.guardUnit.spd;
        int spirit = game.guardUnit.crit;
        int agility = game.guardUnit.magic;
        int intellect = game.guardUnit.def;
        QueuedAction t_aq = new QueuedAction();
        int t_dmg = 0;
        // The chance of a plain attack is 50 plus a fifth of (attack - def), clamped to 20..75.
        // For example, attack 80 and def 30 give 60, so a draw with bound 100, plus 1, below 60
        // means a plain attack.
        int t_attackRate = 50 + (attack - intellect) / 5;
        if (t_attackRate < 20) {
            t_attackRate = 20;
        } else if (t_attackRate > 75) {
            t_attackRate = 75;
        }
        boolean t_normal = GraphicsUtil.nextRandomInt(GameCanvas.random, 100) + 1 < t_attackRate;
        // A unit with no skill slots (skillCount <= 0) can only attack plainly.
        if (game.guardUnit.skillCount <= 0) {
            t_normal = true;
        }
        int t_skill = 0;
        if (!t_normal) {
            if (game.guardUnit.skillCount > 0) {
                // Any of the first `skillCount` slots may be picked. If that slot holds a passive
                // skill (ids 49..58), the turn falls back to a plain attack rather than
                // re-rolling.
                t_skill = GraphicsUtil.nextRandomInt(GameCanvas.random, game.guardUnit.skillCount);
                // 被动技能不能主动使用
                if (game.guardUnit.skillSlots[t_skill][0] >= 49 && game.guardUnit.skillSlots[t_skill][0] <= 58) {
                    t_normal = true;
                }
            } else {
                t_normal = true;
            }
        }
        if (t_normal) {
            // Plain attack against activeUnit, the left unit chosen by startEnemyAction; that
            // unit's skills 49 and 50 can cut the hit to 1. The entry has side 1 and no damages
            // array, which startEnemyAction uses to recognise a plain attack.
            int[] t_pack = rollDamageRange(attack, defense, spirit, agility, intellect, Fighter.getMonsterUseId(game.guardUnit.kind, game),
                    tAttack, tDefense, tSpirit, tAgility, tIntellect, Fighter.getMonsterUseId(game.activeUnit.kind, game));
            if (Fighter.hasSkill(game.activeUnit, 49) && GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 20) {
                t_pack[1] = 0;
                t_pack[0] = 1;
                game.queueDialog(game.describeCard(game.activeUnit, true) + "使用 虚实术 无视物理攻击");
            }
            if (Fighter.hasSkill(game.activeUnit, 50)) {
                t_pack[1] = 0;
                t_pack[0] = 1;
                if (GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 70) {
                    GameCanvas.showDialog(game.describeCard(game.activeUnit, true) + "使用 幻体术 无视物理攻击", null);
                }
            }
            int t_damage = t_pack[0];
            t_aq.critical = t_pack[1] != 0;
            t_aq.type = 1;
            t_aq.side = 1;
            t_aq.value = -1 * t_damage;
            t_aq.skillId = -1;
            t_aq.level = -1;
            t_aq.source = game.guardUnit;
            game.chatList.addElement(t_aq);
        } else {
            // Skill turn: effect type 0 deals damage, 1 heals based on maxHp, and types 2-10 and
            // 15-25 apply a status. The target type picks one unit or a whole column. Any other
            // combination queues nothing and returns an entry with no damages.
            int t_skillId = game.guardUnit.skillSlots[t_skill][0];
            int t_targetType = Action2.getTargetType(t_skillId, game);
            int t_effectType = Action2.getEffectType(t_skillId, game);
            switch (t_effectType) {
                case 0:
                    switch (t_targetType) {
                        case 0: {
                            int t_damage = computeDamage(attack, defense, spirit, agility, intellect, Fighter.getMonsterUseId(game.guardUnit.kind, game),
                                    tAttack, tDefense, tSpirit, tAgility, tIntellect, tLevel,
                                    game.guardUnit.skillSlots[t_skill][0], game.guardUnit.skillSlots[t_skill][1]);
                            // `enemyList2` is set before queueing because `startEnemyAction` and
                            // `updateBattle` read the targets from it by the same index as
                            // `damages`.
                            game.enemyList2 = new Fighter[1];
                            game.enemyList2[0] = game.activeUnit;
                            t_aq.type = 6;
                            t_aq.side = 1;
                            t_aq.value = t_damage;
                            int[] t_damages = new int[1];
                            t_damages[0] = -1 * t_damage;
                            t_aq.damages = t_damages;
                            ActionEffect[] t_effects = new ActionEffect[1];
                            ActionEffect t_effect = new ActionEffect();
                            t_effect.amount = -1 * t_damage;
                            t_effect.power = -1 * t_damage;
                            t_effect.effectType = t_effectType;
                            t_effects[0] = t_effect;
                            t_aq.effects = t_effects;
                            t_aq.skillId = game.guardUnit.skillSlots[t_skill][0];
                            t_aq.level = game.guardUnit.skillSlots[t_skill][1];
                            t_aq.source = game.guardUnit;
                            game.chatList.addElement(t_aq);
                            return t_aq;
                        }
                        case 1: {
                            // Area damage hits every occupied left slot, each computed against
                            // that unit's own stats.
                            game.enemyList2 = getSideUnits(false);
                            int[] t_damages = new int[game.enemyList2.length];
                            ActionEffect[] t_effects = new ActionEffect[game.enemyList2.length];
                            for (int i = 0; i < game.enemyList2.length; i++) {
                                int t_damage = computeDamage(attack, defense, spirit, agility, intellect, Fighter.getMonsterUseId(game.guardUnit.kind, game),
                                        game.enemyList2[i].atk, game.enemyList2[i].spd, game.enemyList2[i].crit,
                                        game.enemyList2[i].magic, game.enemyList2[i].def,
                                        Fighter.getMonsterUseId(game.enemyList2[i].kind, game), game.guardUnit.skillSlots[t_skill][0],
                                        game.guardUnit.skillSlots[t_skill][1]);
                                t_damages[i] = -1 * t_damage;
                                ActionEffect t_effect = new ActionEffect();
                                t_effect.effectType = t_effectType;
                                t_effect.amount = -1 * t_damage;
                                t_effect.power = -1 * t_damage;
                                t_effects[i] = t_effect;
                            }
                            t_aq.type = 6;
                            t_aq.side = 1;
                            t_aq.damages = t_damages;
                            t_aq.effects = t_effects;
                            t_aq.skillId = game.guardUnit.skillSlots[t_skill][0];
                            t_aq.level = game.guardUnit.skillSlots[t_skill][1];
                            t_aq.source = game.guardUnit;
                            game.chatList.addElement(t_aq);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (t_targetType) {
                        case 2: {
                            game.enemyList2 = new Fighter[1];
                            // A single heal goes to the right unit with the least hp. power =
                            // maxHp / 10 * effect value / 10 * skill level; e.g. maxHp 300, value
                            // 20, level 2 gives 30 * 20 / 10 * 2 = 120. damages holds the positive
                            // amount.
                            game.enemyList2[0] = findWeakest(game.backupMembers);
                            ActionEffect[] t_effects = new ActionEffect[1];
                            ActionEffect t_effect = new ActionEffect();
                            t_effect.power = game.enemyList2[0].maxHp / 10 * Action2.getEffectValue(game.guardUnit.skillSlots[t_skill][0], game) / 10
                                    * game.guardUnit.skillSlots[t_skill][1];
                            t_effect.amount = t_effect.power;
                            t_effect.effectType = t_effectType;
                            t_effects[0] = t_effect;
                            int[] t_damages = new int[1];
                            t_damages[0] = t_effect.power;
                            t_aq.damages = t_damages;
                            t_aq.effects = t_effects;
                            t_aq.type = 6;
                            t_aq.side = 1;
                            t_aq.skillId = game.guardUnit.skillSlots[t_skill][0];
                            t_aq.level = game.guardUnit.skillSlots[t_skill][1];
                            t_aq.source = game.guardUnit;
                            game.chatList.addElement(t_aq);
                            break;
                        }
                        case 3: {
                            // Group heal over every occupied right slot.
                            game.enemyList2 = getSideUnits(true);
                            int[] t_damages = new int[game.enemyList2.length];
                            ActionEffect[] t_effects = new ActionEffect[game.enemyList2.length];
                            for (int i = 0; i < game.enemyList2.length; i++) {
                                t_damages[i] = t_dmg;
                                ActionEffect t_effect = new ActionEffect();
                                t_effect.effectType = t_effectType;
                                t_effect.power = game.enemyList2[i].maxHp / 10 * Action2.getEffectValue(game.guardUnit.skillSlots[t_skill][0], game) / 10
                                        * game.guardUnit.skillSlots[t_skill][1];
                                t_effect.amount = t_effect.power;
                                t_effects[i] = t_effect;
                                t_effects[i].power = 100;
                            }
                            t_aq.type = 6;
                            t_aq.side = 1;
                            t_aq.damages = t_damages;
                            t_aq.effects = t_effects;
                            t_aq.skillId = game.guardUnit.skillSlots[t_skill][0];
                            t_aq.level = game.guardUnit.skillSlots[t_skill][1];
                            t_aq.source = game.guardUnit;
                            game.chatList.addElement(t_aq);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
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
                    switch (t_targetType) {
                        case 0: {
                            // Status skill on activeUnit. Damage is added only when the skill has
                            // power. The status lands on a roll at or below the skill's chance,
                            // and value carries its duration.
                            game.enemyList2 = new Fighter[1];
                            game.enemyList2[0] = game.activeUnit;
                            t_aq.type = 6;
                            t_aq.side = 1;
                            if (Action2.getSkillPower(game.guardUnit.skillSlots[t_skill][0], game) > 0) {
                                t_dmg = computeDamage(attack, defense, spirit, agility, intellect, Fighter.getMonsterUseId(game.guardUnit.kind, game),
                                        tAttack, tDefense, tSpirit, tAgility, tIntellect, tLevel,
                                        game.guardUnit.skillSlots[t_skill][0], game.guardUnit.skillSlots[t_skill][1]);
                            }
                            t_aq.value = -1 * t_dmg;
                            int[] t_damages = new int[1];
                            t_damages[0] = -1 * t_dmg;
                            t_aq.damages = t_damages;
                            ActionEffect[] t_effects = new ActionEffect[1];
                            ActionEffect t_effect = new ActionEffect();
                            t_effect.amount = t_aq.value;
                            t_effect.power = Action2.getEffectValue(game.guardUnit.skillSlots[t_skill][0], game);
                            t_effect.effectType = t_effectType;
                            t_effect.value = Action2.getDuration(game.guardUnit.skillSlots[t_skill][0], game);
                            int t_chance = Action2.getChance(game.guardUnit.skillSlots[t_skill][0], game);
                            // The status lands when the roll is at or below the skill's chance,
                            // then `checkUsableItem` can still cancel it for this target.
                            if (GraphicsUtil.nextRandomInt(GameCanvas.random, 100) <= t_chance) {
                                t_effect.active = true;
                            } else {
                                t_effect.active = false;
                            }
                            if (t_effect.active && !Fighter.checkUsableItem(game.enemyList2[0], t_effectType)) {
                                t_effect.active = false;
                            }
                            t_effects[0] = t_effect;
                            t_aq.effects = t_effects;
                            t_aq.skillId = game.guardUnit.skillSlots[t_skill][0];
                            t_aq.level = game.guardUnit.skillSlots[t_skill][1];
                            t_aq.source = game.guardUnit;
                            game.chatList.addElement(t_aq);
                            return t_aq;
                        }
                        case 1: {
                            // Same as the single-target case for each occupied left slot, with a
                            // separate status roll and check per unit.
                            game.enemyList2 = getSideUnits(false);
                            int[] t_damages = new int[game.enemyList2.length];
                            ActionEffect[] t_effects = new ActionEffect[game.enemyList2.length];
                            for (int i = 0; i < game.enemyList2.length; i++) {
                                if (Action2.getSkillPower(game.guardUnit.skillSlots[t_skill][0], game) > 0) {
                                    t_dmg = computeDamage(attack, defense, spirit, agility, intellect, Fighter.getMonsterUseId(game.guardUnit.kind, game),
                                            game.enemyList2[i].atk, game.enemyList2[i].spd, game.enemyList2[i].crit,
                                            game.enemyList2[i].magic, game.enemyList2[i].def,
                                            Fighter.getMonsterUseId(game.enemyList2[i].kind, game), game.guardUnit.skillSlots[t_skill][0],
                                            game.guardUnit.skillSlots[t_skill][1]);
                                }
                                t_damages[i] = -1 * t_dmg;
                                ActionEffect t_effect = new ActionEffect();
                                t_effect.amount = -1 * t_dmg;
                                t_effect.power = Action2.getEffectValue(game.guardUnit.skillSlots[t_skill][0], game);
                                t_effect.effectType = t_effectType;
                                t_effect.value = Action2.getDuration(game.guardUnit.skillSlots[t_skill][0], game);
                                int t_chance = Action2.getChance(game.guardUnit.skillSlots[t_skill][0], game);
                                if (GraphicsUtil.nextRandomInt(GameCanvas.random, 100) <= t_chance) {
                                    t_effect.active = true;
                                } else {
                                    t_effect.active = false;
                                }
                                if (t_effect.active && !Fighter.checkUsableItem(game.enemyList2[i], t_effectType)) {
                                    t_effect.active = false;
                                }
                                t_effects[i] = t_effect;
                            }
                            t_aq.type = 6;
                            t_aq.side = 1;
                            t_aq.damages = t_damages;
                            t_aq.effects = t_effects;
                            t_aq.skillId = game.guardUnit.skillSlots[t_skill][0];
                            t_aq.level = game.guardUnit.skillSlots[t_skill][1];
                            t_aq.source = game.guardUnit;
                            game.chatList.addElement(t_aq);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return t_aq;
    }

    void performAttack() {
        // Plain player attack on guardUnit. buildPlayerAttack queues the hit; if hp plus its
        // negative value reaches 0 or less, a switch-out for the target is queued behind it. For
        // example, hp 30 and a 35-point hit leave -5.
        int tHp = game.guardUnit.hp;
        int tAttack = game.guardUnit.atk;
        int tDefense = game.guardUnit.spd;
        int tAgility = game.guardUnit.magic;
        int remainingHp = tHp + buildPlayerAttack(tHp, tAttack, tDefense, game.guardUnit.crit, tAgility, game.guardUnit.def,
                Fighter.getMonsterUseId(game.guardUnit.kind, game)).value;
        if (remainingHp <= 0) {
            queueSwitchOut(1, game.guardUnit);
        }
    }

    void lockTeam(Fighter[] team) {
        // Sets defeated on alive units, marking them as done for the round, so noneReady then
        // reports the side as finished.
        for (int i = 0; i < team.length; i++) {
            if (team[i] != null && team[i].alive) {
                team[i].defeated = true;
            }
        }
    }

    void unlockTeam(Fighter[] team) {
        // Clears that mark on alive units when a round ends.
        for (int i = 0; i < team.length; i++) {
            if (team[i] != null && team[i].alive) {
                team[i].defeated = false;
            }
        }
    }

    void attemptEscape() {
        // The roll is drawn first. A fixed battle refuses escape; otherwise a roll at or below 50
        // escapes. On refusal or failure, the stored requests are dropped, the left team is marked
        // as having chosen, and the turn passes through checkBattleEnd.
        int roll = GraphicsUtil.nextRandomInt(GameCanvas.random, 100);
        if (game.fixedBattle) {
            game.queueDialog("固定战斗中不能逃脱！");
            game.actionQueue.removeAllElements();
            switchState(2);
            lockTeam(game.leftTeam);
            checkBattleEnd();
            return;
        }
        if (roll <= 50) {
            game.escapeBattle();
            game.queueDialog("逃跑成功");
        } else {
            game.queueDialog("逃跑失败!");
            game.actionQueue.removeAllElements();
            switchState(2);
            lockTeam(game.leftTeam);
            checkBattleEnd();
        }
    }

    void handleReserveKey(int keyCode) {
        // Keys are ignored while the reserve list is empty; the cursor wraps at both ends.
        int size = game.enemyList.size();
        if (size <= 0) {
            return;
        }
        switch (keyCode) {
            case -7:
                GameCanvas.popScriptState();
                break;
            case -6:
            case -5:
            case '5':
                openStatusMenu();
                break;
            case -2:
            case '8':
                game.cursor++;
                if (game.cursor >= size) {
                    game.cursor = 0;
                }
                break;
            case -1:
            case '2':
                game.cursor--;
                if (game.cursor < 0) {
                    game.cursor = size - 1;
                }
                break;
            default:
                break;
        }
    }

    void handleStatusMenuKey(int keyCode) {
        switch (keyCode) {
            case -7:
                GameCanvas.popScriptState();
                game.menuTexts = null;
                break;
            case -6:
            case -5:
            case '5':
                runStatusCommand();
                break;
            case -2:
            case '8':
                GameCanvas.menuIndex++;
                if (GameCanvas.menuIndex >= game.menuTexts.length) {
                    GameCanvas.menuIndex = 0;
                }
                break;
            case -1:
            case '2':
                GameCanvas.menuIndex--;
                if (GameCanvas.menuIndex < 0) {
                    GameCanvas.menuIndex = game.menuTexts.length - 1;
                }
                break;
            default:
                break;
        }
    }

    void onSkillCast(Fighter caster, int effectId, int count) {}

    // 执行技能, 计算每个目标的效果
    void startAction(int skillId, int skillLevel, Fighter caster, Fighter[] targets) {
        // One type 6 entry is queued before the per-target loop, so any switch-out entries queued
        // inside the loop play after the skill. The damages array is shared with the entry and
        // filled in place; the effects array is attached at the end.
        int hp = caster.hp;
        int attack = caster.atk;
        int defense = caster.spd;
        int spirit = caster.crit;
        int intellect = caster.def;
        int agility = caster.magic;
        int[] t_damages = new int[targets.length];
        ActionEffect[] t_effects = new ActionEffect[targets.length];
        QueuedAction t_aq = new QueuedAction();
        t_aq.type = 6;
        t_aq.side = -1;
        t_aq.damages = t_damages;
        t_aq.skillId = skillId;
        t_aq.level = skillLevel;
        t_aq.source = caster;
        game.chatList.addElement(t_aq);
        for (int i = 0; i < targets.length; i++) {
            Fighter target = targets[i];
            int tHp = target.hp;
            int tAttack = target.atk;
            int tDefense = target.spd;
            int tSpirit = target.crit;
            int tIntellect = target.def;
            int tAgility = target.magic;
            onSkillCast(caster, game.skillEffectId(caster, skillId), 1);
            int t_value = 0;
            int t_effectType = Action2.getEffectType(skillId, game);
            ActionEffect t_effect = new ActionEffect();
            switch (t_effectType) {
                case 0:
                    t_value = computeDamage(attack, defense, spirit, agility, intellect, Fighter.getMonsterUseId(caster.kind, game),
                            tAttack, tDefense, tSpirit, tAgility, tIntellect, Fighter.getMonsterUseId(target.kind, game),
                            skillId, skillLevel);
                    t_effect.effectType = t_effectType;
                    t_effect.power = -1 * t_value;
                    t_effect.amount = -1 * t_value;
                    // A hit that would take the target to 0 hp or below queues its switch-out
                    // immediately.
                    if (tHp + t_effect.power <= 0) {
                        queueSwitchOut(1, target);
                    }
                    break;
                case 1:
                    // Heal amount is maxHp / 10 * skill power / 10 * level; e.g. maxHp 200, power
                    // 15, level 1 gives 20 * 15 / 10 = 30.
                    t_value = target.maxHp / 10 * Action2.getSkillPower(skillId, game) / 10 * skillLevel;
                    t_effect.effectType = t_effectType;
                    t_effect.power = t_value;
                    t_effect.amount = t_value;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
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
                    t_effect.effectType = t_effectType;
                    t_effect.value = Action2.getDuration(skillId, game);
                    t_effect.power = Action2.getEffectValue(skillId, game);
                    // The status lands when the roll is at or below the chance and checkUsableItem
                    // does not cancel it. Damage is computed only for a status that landed and a
                    // skill with power.
                    int t_chance = Action2.getChance(skillId, game);
                    if (GraphicsUtil.nextRandomInt(GameCanvas.random, 100) <= t_chance) {
                        t_effect.active = true;
                    } else {
                        t_effect.active = false;
                    }
                    if (t_effect.active && !Fighter.checkUsableItem(target, t_effectType)) {
                        t_effect.active = false;
                    }
                    if (t_effect.active && Action2.getSkillPower(skillId, game) > 0) {
                        t_value = computeDamage(attack, defense, spirit, agility, intellect, Fighter.getMonsterUseId(caster.kind, game),
                                tAttack, tDefense, tSpirit, tAgility, tIntellect, Fighter.getMonsterUseId(target.kind, game),
                                skillId, skillLevel) * -1;
                        t_effect.amount = t_value;
                        if (tHp + t_value <= 0) {
                            queueSwitchOut(1, target);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // applyDamage is called for every target, and its result is added to the caster's
            // damage record.
            addDamageRecord(caster, game.applyDamage(caster, t_value, target));
            t_damages[i] = t_value;
            t_effects[i] = t_effect;
        }
        t_aq.effects = t_effects;
        t_aq.damages = t_damages;
    }

    void consumeMp(Fighter unit, int cost) {
        // Deducts the skill cost after the effects are queued; a cost above the current mp empties
        // it rather than going negative.
        unit.mp -= cost;
        if (unit.mp < 0) {
            unit.mp = 0;
        }
    }

    void confirmSkillTarget() {
        // The mp check uses the skill in slot cursor. On success two states are popped, the target
        // select and the skill menu. On failure only the target select is popped, so the skill
        // menu stays open.
        if (Action2.getSkillCost(game.activeUnit.skillSlots[game.cursor][0], game) <= game.activeUnit.mp) {
            queueAction(game.animFrame, game.isBarShown);
            GameCanvas.popScriptState();
            GameCanvas.popScriptState();
        } else {
            GameCanvas.popScriptState();
            GameCanvas.showDialog("内力不够!", null);
        }
    }

    void useGroupSkill(boolean fromParty) {
        // Group skills skip target selection, so one pop closes the skill menu.
        if (Action2.getSkillCost(game.activeUnit.skillSlots[game.cursor][0], game) <= game.activeUnit.mp) {
            queueSkill(fromParty);
            GameCanvas.popScriptState();
        } else {
            GameCanvas.popScriptState();
            GameCanvas.showDialog("内力不够!", null);
        }
    }

    public void queueSkill(boolean fromParty) {
        // Same bookkeeping as queueAction, but for a skill request: the column comes from
        // fromParty and the skill slot from cursor.
        game.statusPanel.fromParty = fromParty;
        game.statusPanel.isSkill = true;
        game.statusPanel.actor = game.activeUnit;
        game.activeUnit.defeated = true;
        game.statusPanel.index = game.cursor;
        game.guardUnit = null;
        game.actionQueue.addElement(game.statusPanel);
        game.statusPanel = new ActionRequest();
        beginSelection();
        processActionQueue();
    }

    void runStatusCommand() {
        String command = game.menuTexts[GameCanvas.menuIndex];
        // Switch: pops the status menu and the reserve list, closes the panel through
        // switchState(2), and queues the swap for the active unit.
        if (command.equals("更换出战")) {
            GameCanvas.popScriptState();
            GameCanvas.popScriptState();
            switchState(2);
            game.menuTexts = null;
            queueSwitch();
        } else if (command.equals("状态属性")) {
            Fighter unit = (Fighter) game.enemyList.elementAt(game.cursor);
            game.showFighterStatus(unit);
        } else if (command.equals("取消")) {
            GameCanvas.popScriptState();
            game.menuTexts = null;
        }
    }

    void queueSwitch() {
        QueuedAction t_aq = new QueuedAction();
        // The swap is a type 7 entry on the left side. currentUnit is set now so processDeaths can
        // place the reserve unit once activeUnit reaches state 8.
        t_aq.type = 7;
        t_aq.side = -1;
        t_aq.skillId = -1;
        t_aq.level = -1;
        game.currentUnit = (Fighter) game.enemyList.elementAt(game.cursor);
        t_aq.source = game.activeUnit;
        t_aq.target = game.currentUnit;
        game.chatList.addElement(t_aq);
    }

    void handleSkillKey(int keyCode) {
        // Skill ids 49 to 58 are passive and refused. Target type 0 opens single selection on the
        // right column and 2 on the left column; types 1 and 3 use the whole right or left column
        // without selection.
        int skillCount = game.getSkillCount(game.activeUnit);
        if (skillCount <= 0) {
            return;
        }
        switch (keyCode) {
            case -7:
                GameCanvas.popScriptState();
                break;
            case -6:
            case -5:
            case '5':
                // 被动技能不能直接使用
                if (game.activeUnit.skillSlots[game.cursor][0] >= 49 && game.activeUnit.skillSlots[game.cursor][0] <= 58) {
                    GameCanvas.showDialog(Action2.getSkillName(game.activeUnit.skillSlots[game.cursor][0], game)
                            + "是被动技能，无法直接使用！", null);
                    return;
                }
                switch (Action2.getTargetType(game.activeUnit.skillSlots[game.cursor][0], game)) {
                    case 0:
                        openTargetSelect(1, true);
                        break;
                    case 1:
                        useGroupSkill(true);
                        break;
                    case 2:
                        openTargetSelect(1, false);
                        break;
                    case 3:
                        useGroupSkill(false);
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case '6':
                // Left and right scroll ExitMenuScreen's text lines, which must already be built;
                // up and down change the skill and clear those lines.
                ExitMenuScreen.scrollIndex++;
                if (ExitMenuScreen.scrollIndex >= ExitMenuScreen.textLines.length) {
                    ExitMenuScreen.scrollIndex = 0;
                }
                break;
            case -3:
            case '4':
                ExitMenuScreen.scrollIndex--;
                if (ExitMenuScreen.scrollIndex < 0) {
                    ExitMenuScreen.scrollIndex = ExitMenuScreen.textLines.length - 1;
                }
                break;
            case -2:
            case '8':
                game.cursor++;
                ExitMenuScreen.textLines = null;
                if (game.cursor >= skillCount) {
                    game.cursor = 0;
                }
                break;
            case -1:
            case '2':
                game.cursor--;
                ExitMenuScreen.textLines = null;
                if (game.cursor < 0) {
                    game.cursor = skillCount - 1;
                }
                break;
            default:
                break;
        }
    }

    // 敌方回合: 随机或选体力最低的角色作为目标
    void startEnemyAction(int loadFlag) {
        Fighter target = null;
        // The choice between the two is 50/50, and the random pick loops until it hits an alive
        // unit. During the enemy's move, activeUnit holds the target and guardUnit holds the
        // acting enemy from pickTarget, the reverse of the player's turn.
        if (GraphicsUtil.nextRandomInt(GameCanvas.random, 2) != 0) {
            while (target == null || !target.alive) {
                target = game.leftTeam[GraphicsUtil.nextRandomInt(GameCanvas.random, game.leftTeam.length)];
            }
        } else {
            target = findWeakest(game.leftTeam);
        }
        game.activeUnit = target;
        game.guardUnit = pickTarget(game.backupMembers);
        QueuedAction t_aq = buildEnemyAction(game.activeUnit.hp, game.activeUnit.atk, game.activeUnit.spd, GameCanvas.instance.activeUnit.crit,
                game.activeUnit.magic, game.activeUnit.def, Fighter.getMonsterUseId(game.activeUnit.kind, game));
        // Knockouts are predicted from the queued entry. A plain attack has no damages array, so
        // hp plus value is checked once. A skill checks each target in enemyList2 against its
        // damages entry. Switch-outs are queued behind the action.
        int count = 1;
        if (t_aq.damages != null && t_aq.damages.length > 0) {
            count = t_aq.damages.length;
        }
        for (int i = 0; i < count; i++) {
            if (t_aq.damages == null) {
                int remainingHp = game.activeUnit.hp + t_aq.value;
                t_aq = null;
                if (remainingHp <= 0) {
                    queueSwitchOut(-1, game.activeUnit);
                }
            } else if (game.enemyList2[i].hp + t_aq.damages[i] <= 0) {
                queueSwitchOut(-1, game.enemyList2[i]);
            }
        }
    }

    Fighter lowerHp(Fighter first, Fighter second) {
        // Ties go to the first argument, so findWeakest keeps the earliest slot among equal hp.
        if (first.hp <= second.hp) {
            return first;
        }
        return second;
    }

    Fighter findWeakest(Fighter[] units) {
        // Returns the alive fighter with the lowest hp, or null when no slot qualifies.
        Fighter weakest = null;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].alive) {
                if (weakest == null) {
                    weakest = units[i];
                } else {
                    weakest = lowerHp(weakest, units[i]);
                }
            }
        }
        return weakest;
    }

    // 回合结束时的处理, 返回是否已切换回合
    boolean checkBattleEnd() {
        // isReady true is the player's turn. When no left unit is ready, the turn passes: isReady
        // drops, both columns are unmarked, and left-side effects and statuses tick. Returns false
        // while a left unit can still act.
        if (game.isReady) {
            if (noneReady(game.leftTeam)) {
                game.isReady = false;
                unlockTeam(game.leftTeam);
                unlockTeam(game.backupMembers);
                for (int i = 0; i < game.leftTeam.length; i++) {
                    if (game.leftTeam[i] != null) {
                        if (game.leftTeam[i].activeEffect != null) {
                            // activeEffect counts down and, at 0, is removed and the stats
                            // recomputed. activeStatus counts down, applies its per-turn effect,
                            // and is removed at 0. The tick runs after the decrement, so a status
                            // with value 1 gets its last tick seeing 0.
                            game.leftTeam[i].activeEffect.value--;
                            if (game.leftTeam[i].activeEffect.value <= 0) {
                                game.leftTeam[i].activeEffect = null;
                                Fighter.refreshStats(game.leftTeam[i]);
                            }
                        }
                        if (game.leftTeam[i].activeStatus != null) {
                            game.leftTeam[i].activeStatus.value--;
                            applyStatusTick(game.leftTeam[i], game.leftTeam[i].activeStatus);
                            if (game.leftTeam[i].activeStatus.value <= 0) {
                                game.leftTeam[i].activeStatus = null;
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // While it is the enemy side's turn, every call either ends that turn or lets one more
        // enemy act through `startEnemyAction`.
        if (noneReady(game.backupMembers)) {
            // Enemy side finished: both columns are unmarked and right-side effects tick. If any
            // left unit can act, the player gets the turn and false is returned so the caller
            // reopens the panel; otherwise isReady stays false and true is returned.
            unlockTeam(game.leftTeam);
            unlockTeam(game.backupMembers);
            for (int i = 0; i < game.backupMembers.length; i++) {
                if (game.backupMembers[i] != null) {
                    if (game.backupMembers[i].activeEffect != null) {
                        game.backupMembers[i].activeEffect.value--;
                        if (game.backupMembers[i].activeEffect.value <= 0) {
                            game.backupMembers[i].activeEffect = null;
                            Fighter.refreshStats(game.backupMembers[i]);
                        }
                    }
                    if (game.backupMembers[i].activeStatus != null) {
                        game.backupMembers[i].activeStatus.value--;
                        applyStatusTick(game.backupMembers[i], game.backupMembers[i].activeStatus);
                        if (game.backupMembers[i].activeStatus.value <= 0) {
                            game.backupMembers[i].activeStatus = null;
                        }
                    }
                }
            }
            if (!noneReady(game.leftTeam)) {
                game.isReady = true;
                return false;
            }
            game.isReady = false;
            return true;
        }
        startEnemyAction(0);
        return true;
    }

    // 每回合的异常状态效果
    void applyStatusTick(Fighter unit, ActionEffect status) {
        // Types 3 and 5 take maxHp / 10 * power / 10 each turn but leave at least 1 hp; type 6
        // restores the same amount, capped at maxHp. For example, maxHp 250 and power 20 give 25 *
        // 20 / 10 = 50. Types 2 and 4 only report while more than one turn remains.
        switch (status.effectType) {
            case 2:
                if (status.value > 1) {
                    game.queueDialog(game.describeCard(unit, true) + "继续睡眠中");
                }
                break;
            case 3: {
                int t_damage = unit.maxHp / 10 * status.power / 10;
                unit.hp -= t_damage;
                if (unit.hp <= 0) {
                    unit.hp = 1;
                }
                game.queueDialog(game.describeCard(unit, true) + "中毒中，受到伤害" + t_damage);
                break;
            }
            case 4:
                if (status.value > 1) {
                    game.queueDialog(game.describeCard(unit, true) + "继续冰冻中");
                }
                break;
            case 5: {
                int t_damage = unit.maxHp / 10 * status.power / 10;
                unit.hp -= t_damage;
                if (unit.hp <= 0) {
                    unit.hp = 1;
                }
                game.queueDialog(game.describeCard(unit, true) + "燃烧中，受到伤害" + t_damage);
                break;
            }
            case 6: {
                int t_heal = unit.maxHp / 10 * status.power / 10;
                unit.hp += t_heal;
                if (unit.hp > unit.maxHp) {
                    unit.hp = unit.maxHp;
                }
                game.queueDialog(game.describeCard(unit, true) + "恢复体力" + t_heal);
                break;
            }
            default:
                break;
        }
    }

    // 所有角色都处于空闲(0)或退场(8)状态
    boolean allIdle(Fighter[] units) {
        // A null list and null slots count as idle, and so does state 8, so a leaving unit does
        // not hold up the queue.
        if (units == null) {
            return true;
        }
        boolean result = true;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].actionState != 0 && units[i].actionState != 8) {
                return false;
            }
        }
        return result;
    }

    Fighter pickTarget(Fighter[] units) {
        // Returns the first right unit that can act, or the first occupied slot when none is
        // ready. An all-null array gives index -1 and throws ArrayIndexOutOfBoundsException.
        int index = findActiveIndex(units);
        if (index == -1) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    index = i;
                    break;
                }
            }
        }
        return units[index];
    }

    int findActiveIndex(Fighter[] units) {
        int index = -1;
        // Returns -1 when noneReady finds no ready unit; otherwise the first slot that is not
        // defeated and can act.
        if (noneReady(units)) {
            return -1;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && !units[i].defeated && canBeTargeted(units[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    // 处理退场的角色, 有候补则替换上场
    void processDeaths() {
        // A left unit in state 8 leaves: its sprite is released and its slot emptied. A
        // replacement parked in currentUnit takes the slot, set off by its frame width plus 30 in
        // slotIds, starts its drain with side -1 and is announced. Without one, the leaving unit
        // is reset, and dropIndex becomes -1 if the left side has no units left.
        if (game.activeUnit != null && game.activeUnit.actionState == 8) {
            int slot = game.findSlotIndex(game.activeUnit, true);
            if (slot == -1) {
                // A unit not found in leftTeam ends the method, which also skips the right-side
                // check for this update.
                return;
            }
            Fighter.releaseSprite(game.activeUnit.kind);
            game.leftTeam[slot] = null;
            boolean replaced = false;
            if (game.currentUnit != null) {
                game.activeUnit = game.currentUnit;
                game.currentUnit = null;
                replaced = true;
            }
            if (replaced) {
                game.leftTeam[slot] = game.activeUnit;
                game.slotIds[slot] = Animation.getFrameSize(Fighter.loadSprite(game.activeUnit.kind, game), game.activeUnit.frame, game.activeUnit.frameCounter)[0] + 30;
                Fighter.startDrain(game.activeUnit, -1);
                game.queueDialog(game.describeCard(game.activeUnit, true) + " 加入战斗");
            } else {
                Fighter.resetState(game.activeUnit);
                if (!game.hasActiveUnits(true)) {
                    game.dropIndex = -1;
                }
            }
        }
        // Mirror for the right column, using nextUnit, rowWidths and dropIndex 1.
        if (game.guardUnit != null && game.guardUnit.actionState == 8) {
            int slot = game.findSlotIndex(game.guardUnit, false);
            if (slot == -1) {
                return;
            }
            Fighter.releaseSprite(game.guardUnit.kind);
            game.backupMembers[slot] = null;
            boolean replaced = false;
            if (game.nextUnit != null) {
                game.guardUnit = game.nextUnit;
                game.nextUnit = null;
                replaced = true;
            }
            if (replaced) {
                game.backupMembers[slot] = game.guardUnit;
                game.rowWidths[slot] = Animation.getFrameSize(Fighter.loadSprite(game.guardUnit.kind, game), game.guardUnit.frame, game.guardUnit.frameCounter)[0] + 30;
                Fighter.startDrain(game.guardUnit, 1);
                game.queueDialog(game.describeCard(game.guardUnit, true) + " 加入战斗");
            } else {
                Fighter.resetState(game.guardUnit);
                if (!game.hasActiveUnits(false)) {
                    game.dropIndex = 1;
                }
            }
        }
    }

    // 绘制候补列表
    void drawReserveList(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        int size = game.enemyList.size();
        // The box is 80 px high, so visibleRows = 80 / line height. The window starts at 0 until
        // the cursor passes it, then keeps the cursor on the last visible row. For example, line
        // height 16, size 10 and cursor 7 give 5 rows, first 3, end 8.
        int boxHeight = 80;
        int boxWidth = canvas.getWidth() - 20;
        int boxX = (canvas.getWidth() - boxWidth) / 2;
        int boxY = (canvas.getHeight() - boxHeight) / 2;
        GameCanvas.drawOutlineBox(g, boxX, boxY, boxWidth, boxHeight, true, false);
        if (size > 0) {
            int lineHeight = GameCanvas2.font.getHeight();
            int visibleRows = boxHeight / lineHeight;
            int first;
            int end;
            if (game.cursor < visibleRows) {
                first = 0;
                end = first + visibleRows < size ? first + visibleRows : size;
            } else {
                first = game.cursor - (visibleRows - 1);
                end = first + visibleRows < size ? first + visibleRows : size;
            }
            int lineY = boxY + 3;
            for (int i = first; i < end; i++) {
                Fighter unit = (Fighter) game.enemyList.elementAt(i);
                if (game.cursor == i) {
                    g.drawImage(GameCanvas.cursorImage2, boxX + GameCanvas.frameTick / 6 % 2 * 3, lineY + (lineHeight - GameCanvas.cursorImage2.getHeight()) / 2, 0);
                }
                String line = game.describeCard(unit, true) + " LV:" + unit.level;
                // Units accepted by isLearnable are drawn white, the others grey.
                if (game.isLearnable(unit)) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(200, 200, 200);
                }
                g.drawString(line, boxX + 18, lineY, 0);
                lineY += lineHeight;
            }
            // Scroll arrows appear above the box when rows are hidden above and below it when rows
            // remain; both bob by 2 px with frameTick.
            if (first > 0) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, canvas.getWidth() - 14 >> 1, boxY - 6 - GameCanvas.frameTick / 6 % 2 * 2, 14, 8, 0);
            }
            if (end < size) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, canvas.getWidth() - 14 >> 1, boxY + boxHeight - GameCanvas.frameTick / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            String empty = "无";
            g.drawString(empty, boxX + (boxWidth - GameCanvas2.font.stringWidth(empty) >> 1), boxY + 20, 0);
        }
        g.setColor(oldColor);
        GameCanvas.drawHud(g, true, true);
    }

    void drawStatusMenu(Graphics g) {
        int lineHeight = GameCanvas2.font.getHeight();
        // The width fits the switch label plus 40 px and the height is one line per label plus 10;
        // the box is centered on the canvas.
        int menuWidth = GameCanvas2.font.stringWidth("更换出战") + 40;
        int menuHeight = lineHeight * game.menuTexts.length + 10;
        int menuX = canvas.getWidth() - menuWidth >> 1;
        int menuY = canvas.getHeight() - menuHeight >> 1;
        game.drawMenuList(g, game.menuTexts, menuX, menuY, menuWidth, menuHeight, GameCanvas.menuIndex);
        GameCanvas.drawHud(g, true, true);
    }
}
