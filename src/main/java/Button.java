/*
 * Holds an on-screen button whose image loads from /emulator/ on the classpath and sets its size.
 * contains hit-tests a point against that rectangle.
 */
import java.io.IOException;

class Button
{
	final String name;
	final int keyCode;
	final Bitmap image;

	// Position
	final int x;
	final int y;

	// Size
	final int width;
	final int height;
	boolean pressed;
	Button imageRegion;

	Button(String name, int keyCode, String filename, int x, int y) throws IOException
	{
		this.name = name;
		this.keyCode = keyCode;
		image = Bitmap.load(new StringBuffer().append("/emulator/").append(filename).toString());
		this.x = x;
		this.y = y;
		width = image.getWidth();
		height = image.getHeight();
	}

	boolean contains(int pointX, int pointY)
	{
		if (pointX < x) { return false; }
		if (pointY < y) { return false; }
		// Right and bottom edges are exclusive, e.g. x 10 and width 20 accept 29 but reject 30.
		if (pointX >= x + width) { return false; }
		if (pointY >= y + this.height) { return false; }
		return true;
	}
}
