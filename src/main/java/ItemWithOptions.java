/**
 * A menu entry: prompt text, option labels with parallel values, and the handling widget.
 */
public class ItemWithOptions extends Item
{
	String text="";
	String options[]=null;
	int[] values;
	Widget handler;



	ItemWithOptions(int id, String text, String[] options, Widget handler, int[] values)
	{
		super(id);
		this.text=text;
		this.options=options;
		this.handler= handler;
		this.values=values;
		
	}
}
