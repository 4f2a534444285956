/*
 * Fills the whole screen with solid blue and draws the image horizontally centred at the top;
 * image must be set before painting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends Canvas
{
    public Image image;

    public final void paint(Graphics g)
    {
        setFullScreenMode(true);

        int w = getWidth();
        int h = getHeight();

        g.setColor(0x336699);
        g.fillRect(0, 0, w, h);

        g.drawImage(image, (w - image.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
    }
}
