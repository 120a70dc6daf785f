/*
 * Turns raw image bytes into an Image. One type is a one-bit bitmap, drawn pixel by pixel. Type 3
 * on platform 3 goes to a GIF decoder, and everything else goes to the platform decoder.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.Main;

public final class ImageLoader
{
  public static Image decodeImage(byte[] data)
  {
    if ((data == null) || (data.length < 1)) {
      return null;
    }
    int[] info = new int[4];
    LayoutEngine.readImageSize(data, info);
    // Type 4: one bit per pixel, size in bytes 2 and 3, every row starts on a new byte
    if (info[0] == 4)
    {
      if (data.length < 4) {
        return null;
      }
      // Width and height are single signed bytes, so sizes above 127 read as negative and return
      // null.
      int width = data[2];
      int height = data[3];
      if ((width < 0) || (height < 0)) {
        return null;
      }
      Image image;
      Graphics graphics = (image = Image.createImage(width, height)).getGraphics();
      int x = 0;
      int y = 0;
      graphics.setColor(0);
      for (int index = 4; index < data.length; index++)
      {
        int bits = data[index];
        if (bits < 0) {
          // Java bytes are signed; -1 becomes 255.
          bits += 256;
        }
        for (int bit = 0; bit < 8; bit++)
        {
          // Clear bits are drawn black. Set bits keep the white that a new mutable Image starts
          // with.
          if ((bits & 128 >> bit) == 0) {
            graphics.drawLine(x, y, x, y);
          }
          if (++x >= width)
          {
            x = 0;
            if (++y >= height) {
              return image;
            }
            // With width 10, each row takes two bytes and the last six bits of the second are
            // skipped.
            break;
          }
        }
      }
      return image;
    }
    if ((Main.platform == 3) && (info[0] == 3))
    {
      return new GifDecoder(data).decodeFrame();
    }
    return Image.createImage(data, 0, data.length);
  }
}
