import javax.microedition.lcdui.Image;

public class Sprite
{

     int index;
     String name;

         boolean loop;

     boolean flipped;

       
    boolean visible;
    int count;
    EquipLevel frames[];

     boolean mirror;

     boolean loaded;

     String imagePath;

    Image image;

    // An item category (Equipment.groups): index is its id, frames its items, image its icon.
    boolean unlocked, hidden, buyable, sellable, discardable;
    int baseBonus;

         public Sprite()
    {
        imagePath = null;
        image = null;
	}

             /**
              * Returns the first frame with a matching level, or null if none matches. frames must
              * not be null.
              */
             EquipLevel findFrame(int level)
    {
        for(int i = 0; i < frames.length; i++)
            if(frames[i].level == level)
                return frames[i];
		return null;
	}
}
