/**
 * A part that an item is made of: the type of Item.parts. Nothing builds or reads one.
 */
public class Requirement
{
}
