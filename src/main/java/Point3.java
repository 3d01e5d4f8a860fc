/**
 * Short coordinates limit each axis to -32768 to 32767.
 */
final public class Point3 {
	public short posX;
	public short posY;
	public short posZ;
}
