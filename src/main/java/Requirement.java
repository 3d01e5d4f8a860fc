/**
 * A part that an item is made of (Item.parts). Nothing builds one yet.
 */
public class Requirement
{
}
