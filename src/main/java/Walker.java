/*
 * Drives a moving widget through per-frame behaviours. Callers switch behaviour with the static
 * enter methods and fadeOutAll, which save the running lastFrame in savedLastFrame, and tick runs
 * the selected behaviour once per frame. Moving and pushing head for targetX and targetY one axis
 * at a time through tryStep, which applies the game's collision and tile-range tests, and then
 * take the next queued waypoint. Ending a wait, push, stop effect or fade restores the saved
 * behaviour and, when a target Item is held, releases its focus and advances the game's actions.
 */
import java.util.Vector;

/**
 * Moving widget whose behaviour in tick is chosen by lastFrame (1 idle sway, 2 move, 3 push, 4
 * wait, 10 stop effect, 11 spin, 200 fade-out). savedLastFrame holds the lastFrame value to return
 * to when the current one ends.
 */
public class Walker extends Widget {
 
    
     static final int STATE_IDLE = 0;
    
	 static final int STATE_MOVE = 1;
    
	 static final int STATE_WAIT = 3;
    
	 static final int STATE_PUSH = 4;
    
	 static final int STATE_PAUSE = 5;
     
	 static final int STATE_ACTION = 7;

         
    Vector queue = new Vector();

            /**
             * Pixel position that updateWalk heads for; waypoints are scaled from tiles to pixels
             * before they land here.
             */
            int targetX;
        int targetY;

     /**
      * Pixels per step: the constructor takes moveSpeed, enterMoveState sets 2 and enterPushState
      * sets 4.
      */
     int speed = 2;

     /**
      * While set, every successful step also moves the game by the same amount in the same
      * heading; cleared on arrival.
      */
     boolean pushing = false;
 
     int direction = -1;
    
     /**
      * Counts ticks while direction is non-negative; past 1000 it drops back to 4, so it stays
      * above 3 without growing without bound.
      */
     int stepCount = 0;

     int waitFrames = 0;

     /**
      * Half-cycle length of the idle sway; tick divides by it, so it must be nonzero while
      * lastFrame is 1.
      */
     int period = 0;

     int tick;
     int counter = 0;

     /**
      * Queue that updateWalk consumes from the front each time the current target is reached; null
      * until loadWaypoints first runs.
      */
     Vector waypoints = null;

     boolean blocked = false;

     int id; // scene walker id (SaveManager saves it for queued actors)

     int slot; // the hero's slot: its heading on arrival, saved by SaveManager and given back to loadMap

                    /**
                     * Saves the current lastFrame in savedLastFrame and switches to 11, where tick
                     * rotates row every fifth frame.
                     */
                    static void enterSpinState(Walker walker)
    {
        walker.savedLastFrame = walker.lastFrame;
        walker.lastFrame = 11;
	}

                       /**
                        * Every element must be a Walker, since each is cast. state restarts at 0
                        * as the fade counter in tick, and a null actionTarget keeps each walker's
                        * existing target.
                        */
                       static void fadeOutAll(Widget[] widgets, Item actionTarget)
    {
             Walker walker;
        for(int i = 0; i < widgets.length; i++)
        {
            walker = (Walker)widgets[i];
            walker.state = 0;
            walker.savedLastFrame = walker.lastFrame;
            walker.lastFrame = 200;
            if(actionTarget != null)
                walker.target = actionTarget;
            walker = null;
        }
	}
     
                                                    static void enterStopState(Walker walker, Item actionTarget)
    {
        // Starts the stop effect's frame counter one below 0, so tick's first increment reaches 0.
        walker.cursorY = -1;
        walker.savedLastFrame = walker.lastFrame;
        walker.lastFrame = 10;
                if(actionTarget != null)
            walker.target = actionTarget;
    }

                              /**
                               * Resets stepCount. Only directions 0 to 8 load an effect animation,
                               * and a negative direction stops tick's step counting.
                               */
                              static void setDirection(Walker walker, int direction)
    {
        walker.direction = direction;
        walker.stepCount = 0;
        if(direction >= 0 && direction <= 8)
            GameCanvas.loadEffectAnim(direction);
	}

        
         /**
          * mode becomes the starting lastFrame, so it picks the first behaviour tick runs.
          */
         public Walker(GameCanvas game, int posX, int posY, int mode, int moveSpeed, int width, int kind, int height)
    {
        super(game, posX, posY, width, kind, null, height);
                speed = moveSpeed;
        lastFrame = mode;
        // Row 0 heads up, because tryStep decreases posY for it; -1 and 1 move left and right, and
        // 2 moves down.
        row = 0;
        pushing = false;
	}

               /**
                * Sets the facing frame for row: 7 for left and right alike, 4 for up and 5 for
                * down. Other rows leave the frame as it is.
                */
               static void updateFacing(Walker walker)
    {
        switch(walker.row)
        {
        case -1: 
        case 1: // '\001'
            walker.setFrame(7, walker.game.getObjectSprite(walker));
            break;

        case 0: // '\0'
            walker.setFrame(4, walker.game.getObjectSprite(walker));
            break;

        case 2: // '\002'
            walker.setFrame(5, walker.game.getObjectSprite(walker));
            break;

        default:
            break;
        }
	}

                    /**
                     * Uses the same mapping as updateFacing but with the walking frames 3, 0 and
                     * 1; a width-1 walker also resets the game's cursorIndex.
                     */
                    static void setMoveAnimation(Walker walker)
    {
        if(walker.width == 1)
            walker.game.cursorIndex = 0;
        switch(walker.row)
        {
        case -1: 
        case 1: // '\001'
            walker.setFrame(3, walker.game.getObjectSprite(walker));
            break;

        case 0: // '\0'
            walker.setFrame(0, walker.game.getObjectSprite(walker));
            break;

        case 2: // '\002'
            walker.setFrame(1, walker.game.getObjectSprite(walker));
            break;

        default:
            break;
        }
	}

               /**
                * elapsed advances every second frameTick and wraps at the entry's length:
                * frameTick 9 with length 4 gives 4 % 4 = 0. An out-of-range currentIndex restarts
                * at entry 0.
                */
               static void updateFrameIndex(Walker walker)
    {
        if(walker.currentIndex < walker.game.getObjectSprite(walker).frames.length)
            walker.elapsed = (GameCanvas.frameTick / 2) % walker.game.getObjectSprite(walker).frames[walker.currentIndex].length;
		else
        {
            walker.currentIndex = 0;
            walker.elapsed = 0;
        }
	}

                   /**
                    * Ends a fade: restores the saved behaviour, parks the walker at (-1, -1) and
                    * hands a held target back to the game.
                    */
                   static void stopAndRelease(Walker walker)
    {
        walker.lastFrame = walker.savedLastFrame;
        walker.state = 0;
        walker.posX = -1;
        walker.posY = -1;
                if(walker.target != null)
        {
            walker.game.releaseFocus(walker.target);
            walker.target = null;
            walker.game.advanceActions();
        }
	}

               /**
                * Ends the stop effect. A saved value of 10 becomes 0 so the effect does not rerun.
                * The animation the game holds in shanguangAnim is released, and a held target,
                * which must be a Command, is disarmed and released.
                */
               static void finishAction(Walker walker)
    {
 		walker.lastFrame = walker.savedLastFrame;
        if(walker.lastFrame == 10)
            walker.lastFrame = 0;
        if(walker.game.shanguangAnim != null)
		  Animation.release(walker.game.shanguangAnim);
        walker.game.shanguangAnim = null;
        if(walker.target != null)
        {
            ((Command)walker.target).armed = false;
            walker.game.releaseFocus(walker.target);
            walker.target = null;
            walker.game.advanceActions();
        }
	}

         
         static void tick(Walker walker)
    {
        updateFrameIndex(walker);
        if(walker.direction >= 0)
        {
            walker.stepCount++;
            if(walker.stepCount > 3)
            {
                if(walker.stepCount > 1000)
                    walker.stepCount = 4;
            }
        }
        switch(walker.lastFrame)
        {
        case 1: // '\001'
	            			// The idle sway pauses while menuState is 3 or 12.
	            			if(GameCanvas.menuState != 3 && GameCanvas.menuState != 12)
	                        {
	                walker.tick++;
	                if(walker.tick == 1000)
        	                    walker.tick = 0;
				// Even halves of tick/period show the walking frame in place. Odd halves turn the
				// walker around once, at their first tick, and step it 1 pixel per tick. With
				// period 20, ticks below 20 animate, tick 20 flips row (-1 and 1 swap, as do 0 and
				// 2), and ticks 20 to 39 step.
				if (walker.tick / walker.period % 2 == 0){
	                    setMoveAnimation(walker);
				}else
                {
                    if(walker.tick % walker.period == 0)
                        if(walker.row == -1)
                            walker.row = 1;
                        else
                        if(walker.row == 1)
                            walker.row = -1;
                        else if(walker.row == 0)
                            walker.row = 2;
						else if(walker.row == 2)
                            walker.row = 0;
                    updateFacing(walker);
                    // The step's result is not used; a blocked step leaves the walker where it is.
                    if (!tryStep(walker, 1));
                }
				}
            break;

        case 2: // '\002'
        case 3: // '\003'
            updateWalk(walker);
            break;

        case 4: // '\004'
	                         updateWait(walker);
            break;

        case 10: // '\n'
            // cursorY rises on even frame ticks until it passes the frame count of sequence 0 of
            // the game's shared animation. With 6 frames it runs from -1 to 7, eight increments.
            if(GameCanvas.frameTick % 2 == 0)
            {
                walker.cursorY++;
                                 Animation anim = walker.game.getShanguangAnim();
                 if (walker.cursorY > Animation.getFrameCount(anim, 0)){
		    finishAction(walker);
	} }
            break;

        case 11: // '\013'
            // Turns row on every fifth frame in the order -1, 0, 1, 2, that is left, up, right,
            // down.
            if(GameCanvas.frameTick % 5 == 0)
                switch(walker.row)
                {
                case -1: 
                    walker.row = 0;
                    setMoveAnimation(walker);
                    break;

                case 0: // '\0'
                    walker.row = 1;
                    setMoveAnimation(walker);
                    break;

                case 1: // '\001'
                    walker.row = 2;
                    setMoveAnimation(walker);
                    break;

                case 2: // '\002'
                    walker.row = -1;
                    setMoveAnimation(walker);
                    break;
                }
            break;

        case 200: 
            // state rises on even frame ticks; the eleventh rise, to 11, ends the fade.
            if(GameCanvas.frameTick % 2 == 0)
            {
                walker.state++;
				if(walker.state > 10){
                   						   stopAndRelease(walker);
					}  }
            break;
        }
	}

     

    
          static void setTarget(Walker walker, int posX, int posY)
    {
        walker.targetX = posX;
        walker.targetY = posY;
	}

     
                            /**
                             * Replaces the waypoint list in the given or reversed order, reusing
                             * the vector; null points leaves it as is. Points {{3,4},{5,4}} give
                             * 3&4 then 5&4 forward, and the reverse backward. No target is set
                             * here.
                             */
                            public static void loadWaypoints(Walker walker, int points[][], boolean forward)
    {
        if(points == null)
            return;
        if(walker.waypoints == null)
            walker.waypoints = new Vector();
        else
            walker.waypoints.removeAllElements();
        // each waypoint is stored as "x&y" in tile units
        int i;
        if(forward)
        {
            for(i = 0; i <= points.length - 1; i++)
                walker.waypoints.addElement(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(points[i][0]))).append("&").append(points[i][1])));

        } else
        {
            for(i = points.length - 1; i >= 0; i--)
                walker.waypoints.addElement(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(points[i][0]))).append("&").append(points[i][1])));

        }
	}

     


     
                                          /**
                                           * Saves lastFrame only when not already waiting, so a
                                           * second wait still returns to what ran before the
                                           * first. A null actionTarget keeps the current target.
                                           */
                                          static void enterWaitState(Walker walker, int waitFrames, Item actionTarget)
    {
        if(walker.lastFrame != 4)
            walker.savedLastFrame = walker.lastFrame;
        walker.waitFrames = waitFrames;
        walker.lastFrame = 4;
        if(actionTarget != null)
            walker.target = actionTarget;
	}

                                /**
                                 * The saved behaviour is kept when retargeting mid-walk. The
                                 * target Item is untouched, so reaching the point only restores
                                 * the saved behaviour.
                                 */
                                static void enterMoveState(Walker walker, int posX, int posY)
    {
        if(walker.lastFrame != 3 && walker.lastFrame != 2)
            walker.savedLastFrame = walker.lastFrame;
        setTarget(walker, posX, posY);
        walker.speed = 2;
        walker.lastFrame = 2;
	}

                       /**
                        * Unlike the other enter methods, this assigns actionTarget even when it is
                        * null; on arrival updateWalk releases it.
                        */
                       static void enterPushState(Walker walker, int posX, int posY, Item actionTarget, boolean pushing)
    {
        if(walker.lastFrame != 3 && walker.lastFrame != 2)
            walker.savedLastFrame = walker.lastFrame;
        walker.pushing = pushing;
        setTarget(walker, posX, posY);
        walker.lastFrame = 3;
        walker.speed = 4;
        walker.target = actionTarget;
	}
     
                 /**
                  * With waitFrames 3, three ticks count it down to 0 and the fourth tick ends the
                  * wait.
                  */
                 static void updateWait(Walker walker)
    {
        if(walker.waitFrames > 0)
        {
            walker.waitFrames--;
            return;
        }
        walker.lastFrame = walker.savedLastFrame;
                if(walker.target != null)
        {
            walker.game.releaseFocus(walker.target);
            walker.target = null;
            walker.game.advanceActions();
        }
	}

                       static void updateWalk(Walker walker)
    {
        if(walker.posX == walker.targetX && walker.posY == walker.targetY)
        {
            // On arrival the next waypoint becomes the target and this tick does not move. With
            // 16-pixel tiles, 3&4 becomes (48, 64).
            if(walker.waypoints != null && walker.waypoints.size() > 0)
            {
                String waypoint = (String)walker.waypoints.elementAt(0);
                walker.waypoints.removeElementAt(0);
                int sep = waypoint.indexOf("&");
                String x = waypoint.substring(0, sep);
                String y = waypoint.substring(sep + 1, waypoint.length());
                setTarget(walker, Integer.parseInt(x) * Resources.tileWidth, Integer.parseInt(y) * Resources.tileHeight);
                return;
            }
            walker.pushing = false;
            setMoveAnimation(walker);
            // Only a push (3) releases its target and advances the game's actions, turning a saved
            // 10 into 0 as finishAction does; a move (2) just restores the saved behaviour.
            if(walker.lastFrame == 3)
            {
                walker.blocked = false;
                if(walker.width == 1)
                    walker.game.cursorIndex = 0;
                walker.lastFrame = walker.savedLastFrame;
                if(walker.lastFrame == 10)
                    walker.lastFrame = 0;
                walker.game.releaseFocus(walker.target);
                walker.target = null;
                walker.game.advanceActions();
            } else
            {
                walker.lastFrame = walker.savedLastFrame;
			}
            return;
        }
        // X is closed first and then y, so paths run horizontally and then vertically.
        if(walker.posX < walker.targetX)
            walker.row = 1;
		else if(walker.posX > walker.targetX)
            walker.row = -1;
		else if(walker.posY < walker.targetY)
            walker.row = 2;
		else if(walker.posY > walker.targetY)
            walker.row = 0;
        tryStep(walker, walker.speed);
                // Each axis snaps to the target once it is closer than speed, checked after the
                // step: with speed 4, posX 10 and target 13, the walker steps to 14 and then snaps
                // to 13. The snap also happens when the step was blocked.
                if(Math.abs(walker.targetX - walker.posX) < walker.speed)
            walker.posX = walker.targetX;
        if(Math.abs(walker.targetY - walker.posY) < walker.speed)
            walker.posY = walker.targetY;
	}

     
     /**
      * Moves speed pixels along row when the game reports no entity collision and a valid tile
      * range at the new position, and returns false otherwise. The game's current NPC only
      * animates and reports success; a row outside -1 to 2 moves nothing and returns true.
      */
     static boolean tryStep(Walker walker, int speed)
    {
        if(walker.game.currentNpc == walker)
        {
            setMoveAnimation(walker);
            return true;
        }
        boolean ok = true;
                // A width-1 walker advances the game's phase before the step and animates
                // positions after it, whether or not the step succeeds.
                if(walker.width == 1)
            walker.game.nextPhase();
        updateFacing(walker);
        switch(walker.row)
        {
        case -1: 
            if(walker.game.collidesEntity(-1, speed, walker.posX, walker.posY, walker) == 0 && walker.game.isTileRangeValid(walker.posX - speed, walker.posY))
            {
                walker.posX -= speed;
                if(walker.pushing)
                    walker.game.moveLeft(speed);
            } else
            {
                ok = false;
			}
            break;

        case 0: // '\0'
            if(walker.game.collidesEntity(0, speed, walker.posX, walker.posY, walker) == 0 && walker.game.isTileRangeValid(walker.posX, walker.posY - speed))
            {
                walker.posY -= speed;
                if(walker.pushing)
                    walker.game.moveUp(speed);
            } else
            {
                ok = false;
			}
            break;

        case 1: // '\001'
            if(walker.game.collidesEntity(1, speed, walker.posX, walker.posY, walker) == 0 && walker.game.isTileRangeValid(walker.posX + speed, walker.posY))
            {
                walker.posX += speed;
                if(walker.pushing)
                    walker.game.moveRight(speed);
            } else
            {
                ok = false;
			}
            break;

        case 2: // '\002'
            if(walker.game.collidesEntity(2, speed, walker.posX, walker.posY, walker) == 0 && walker.game.isTileRangeValid(walker.posX, walker.posY + speed))
            {
                walker.posY += speed;
                if(walker.pushing)
                    walker.game.moveDown(speed);
            } else
            {
                ok = false;
			}
            break;

        default:
            break;
        }
                if(walker.width == 1)
            walker.game.animatePositions();
        return ok;
	}

}
