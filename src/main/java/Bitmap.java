/*
 * Wraps an AWT Image with its pixel size and, when built as drawable, a Painter over the image's
 * Graphics clipped to its bounds. Every factory (raw bytes, an existing image, a blank surface, a
 * classpath resource) ends in the private constructor. The constructor waits on a MediaTracker
 * tied to the engine canvas before it reads the width and height. Resources pass through
 * readStream, which reuses one static scratch array under a lock.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Bitmap
{
	private int width;
	private int height;
	private boolean drawable;
	private Painter graphics;
	private Image image;
	/**
	 * Scratch array for readStream, which locks on it so loads take turns. Its length only sets
	 * the chunk read per call, not a limit on image size.
	 */
	private static byte buffer[] = new byte[200 * 1024];

	private Bitmap(Image image, boolean drawable)
	{
		this.image = image;

		MediaTracker tracker = new MediaTracker(Display.getEngine());
		tracker.addImage(this.image, 0);

		try
		{
			// Waiting here lets getWidth and getHeight below report real sizes instead of -1 for a
			// still-loading image. An interrupt is swallowed and construction carries on.
			tracker.waitForAll();
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			/* Ignore */
		}
		width = this.image.getWidth(null);
		height = this.image.getHeight(null);
		this.drawable = drawable;

		if (drawable)
		{
			graphics = new Painter(this.image.getGraphics());
			// Clipping to the image bounds discards drawing that falls outside the bitmap.
			this.graphics.getGraphics().setClip(0, 0, width, height);
		}
	}

	public static Bitmap fromBytes(byte data[], int offset, int length)
	{
		Image image = Toolkit.getDefaultToolkit().createImage(data, offset, length);
		return new Bitmap(image, false);
	}

	public static Bitmap wrap(Image image, boolean drawable)
	{
		return new Bitmap(image, drawable);
	}

	public static Bitmap createBlank(int w, int h)
	{
		Image img = Display.getEngine().createImage(w, h);

		if (img == null)
		{
			// The component could not create the image, so use a separate one.
			img = GraphicsUtil.createCompatibleImage(w, h);
		}

		return new Bitmap(img, true);
	}

	public static Bitmap load(String filename) throws IOException
	{
		InputStream in = null;
		try
		{
			// A leading slash makes getResourceAsStream resolve from the classpath root, e.g.
			// "a.png" becomes "/a.png".
			if (!filename.startsWith("/"))
			{
				filename = new StringBuffer().append("/").append(filename).toString();
			}
			in = Bitmap.class.getResourceAsStream(filename);

			return readStream(in);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					// Close failures are dropped so they cannot replace the bitmap or the
					// exception from readStream.
					in.close();
				}
				catch (IOException e)
				{

				}
			}
		}
	}

	public Painter getGraphics()
	{
		// Bitmaps from fromBytes, load, or wrap with false have no Painter.
		if (!this.drawable)
			throw new IllegalStateException();

		return graphics;
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}

	private static Bitmap readStream(InputStream in) throws IOException
	{
		synchronized (buffer)
		{
			BufferedInputStream bin = new BufferedInputStream(in);
			ByteArrayOutputStream data = new ByteArrayOutputStream();

			// The whole stream is read, a buffer at a time.
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = bin.read(buffer)) > 0)
			{
				data.write(buffer, 0, length);
			}

			// Each image keeps its own bytes, since it decodes them again when it is flushed.
			return fromBytes(data.toByteArray(), 0, data.size());
		}
	}

	public Image getImage()
	{
		return image;
	}
}
