/*
 * Moves and draws one effect particle whose kind is fixed at construction. Each frame, update
 * advances it according to its kind and returns true once it has left the screen. render draws it:
 * the diagonal kind as a white slanting streak, the spark kind as a yellow bar sliding left, and
 * the sway kind as a white rounded square that falls while swaying. The bubble kind neither moves
 * nor draws.
 */
import javax.microedition.lcdui.Graphics;

public class Particle
{

    GameCanvas2 screen;

    static final int KIND_DIAGONAL = 0;

    static final int KIND_SWAY = 1;

    static final int KIND_SPARK = 2;

    static final int KIND_BUBBLE = 3;

     /**
      * Stored origin, set to 0 by the constructor; the sway kind is offset by the origin passed in
      * minus this one.
      */
     int originX;

     int originY;

            int posX;
        int posY;

         int velocity;
    int kind;
    int size;
    int swayOffset;
    int swayDir;
    int swayRange;

                public Particle(GameCanvas2 screen, int kind)
    {
        originX = 0;
        originY = 0;
        swayOffset = 0;
        swayDir = 1;
        swayRange = 3;
        this.screen = screen;
        this.kind = kind;
	}

               boolean update(int originX, int originY)
    {
         boolean gone = false;
        switch(kind)
        {
        case KIND_DIAGONAL:
            gone = advanceDiagonal(originX, originY);
            break;

        case KIND_SPARK:
            gone = advanceLeft();
            break;

        case KIND_SWAY:
            gone = advanceSway(originX, originY);
            break;

        case KIND_BUBBLE:
        default:
            break;
        }
        return gone;
	}

          void render(Graphics g, int originX, int originY)
    {
        switch(kind)
        {
        case KIND_DIAGONAL:
            drawStreak(g, originX, originY);
            break;

        case KIND_SPARK:
            drawSpark(g);
            break;

        case KIND_SWAY:
            drawBubble(g, originX, originY);
            break;

        case KIND_BUBBLE:
        default:
            break;
        }
	}

             void drawSpark(Graphics g)
    {
        int prevColor = g.getColor();
        g.setColor(255, 255, 0);
        g.fillRect(posX, posY, size, 1);
        g.setColor(prevColor);
	}

            void drawBubble(Graphics g, int originX, int originY)
    {
        int prevColor = g.getColor();
        g.setColor(255, 255, 255);
        g.fillRoundRect(posX - (originX - this.originX), posY - (originY - this.originY), size, size, 5, 5);
        g.setColor(prevColor);
	}

           void drawStreak(Graphics g, int originX, int originY)
    {
        int prevColor = g.getColor();
        g.setColor(255, 255, 255);
        // The line runs size down and size/4 left, so size 8 ends at (posX - 2, posY + 8).
        g.drawLine(posX, posY, posX - size / 4, posY + size);
        g.setColor(prevColor);
	}

     boolean advanceLeft()
    {
        posX -= velocity;
        // Gone only once the whole width has passed the left edge.
        if(posX < -1 * size)
        {
            return true;
        } else
        {
            return false;
        }
	}

              /**
               * posX gains swayOffset, which moves by 2 until it reaches ±swayRange. With range 3
               * the gains run 0, 2, 4, 2, 0, -2, -4, -2 and then repeat, netting zero.
               */
              boolean advanceSway(int originX, int originY)
    {
        posX += swayOffset;
        swayOffset += 2 * swayDir;
        if(swayOffset >= swayRange)
        {
            swayDir = -1;
        } else
        {
            if(swayOffset <= -1 * swayRange)
                swayDir = 1;
        }
        posY += velocity;
        if(posY - (originY - this.originY) > screen.getHeight())
            return true;
        else
            return false;
	}

         /**
          * Depends only on index and is true just for -1.
          */
         boolean isExpired(int index)
    {
        if(index == -1)
            return true;
        else
            return false;
	}

          boolean advanceDiagonal(int originX, int originY)
    {
        // Integer halving: velocity 3 moves 1 left, and velocity 1 moves none.
        posX -= velocity / 2;
        posY += velocity;
        // Gone only when both conditions hold.
        if(posX < 0 && posY > screen.getHeight())
        {
            return true;
        } else
        {
            return false;
		}
	}

}
