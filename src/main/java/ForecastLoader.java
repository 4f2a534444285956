/*
 * Shows a wait form with a progress gauge while a background thread downloads a forecast image,
 * then shows that image on a full-screen canvas. requestForecast builds the URL from a code, makes
 * the wait form current and starts the thread. run calls downloadImage, which reads the stream
 * byte by byte into memory, advancing the gauge, and then decodes the bytes. On success the canvas
 * becomes current; on failure an error line is appended to the wait form. Cancel and Back both
 * return to the screen that was current when the loader was constructed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class ForecastLoader implements Runnable, CommandListener
{
    private Command cancelCommand =
        new Command("Отмена", Command.CANCEL, 1);

    private Command backCommand =
        new Command("Назад", Command.BACK, 1);

    private Display display;

    /**
     * Captured in the constructor, so it is whatever screen was current when this loader was
     * created.
     */
    private Displayable previousScreen;

    private Thread loaderThread;

    private Gauge progressGauge;

    private Form waitForm;

    private LogoCanvas imageCanvas;

    private String imageUrl;

    public ForecastLoader(Display display)
    {
        this.display = display;

        previousScreen = display.getCurrent();

        // The thread runs this object's run method; requestForecast is what starts it.
        loaderThread = new Thread(this);

        imageCanvas = new LogoCanvas();
        imageCanvas.addCommand(backCommand);
        imageCanvas.setCommandListener(this);

        // A non-interactive gauge with maximum 50 that starts at 0; at one step per 100 bytes it
        // reaches its maximum at 5000 bytes.
        progressGauge = new Gauge(null, false, 50, 0);
        progressGauge.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        waitForm = new Form("Подождите");
        waitForm.append("Загрузка...");
        waitForm.append(progressGauge);
        waitForm.addCommand(cancelCommand);
        waitForm.setCommandListener(this);
    }

    public final synchronized void run()
    {
        Image image = downloadImage(imageUrl);

        if(image != null)
        {
            // The image is assigned before the canvas is made current, so paint has it when it
            // draws.
            imageCanvas.image = image;
            display.setCurrent(imageCanvas);
            imageCanvas.repaint();
        }
        else
        {
            waitForm.append("Ошибка при загрузке");
        }
    }

    public final void requestForecast(String code)
    {
        display.setCurrent(waitForm);
        // The code sits between a fixed host prefix and a .GIF suffix; imageUrl must be set before
        // the thread starts, because run reads it on that thread.
        imageUrl = new StringBuffer()
            .append("http://informer.gismeteo.ru/")
            .append(code)
            .append(".GIF").toString();
        loaderThread.start();
    }

    public final Image downloadImage(String url)
    {
        InputStream stream = null;

        try
        {
            // Any failure, from connecting to decoding, is caught below and reported as a null
            // image; the stream is closed either way.
            stream = Connector.openInputStream(url);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            int i;

            while((i = stream.read()) != -1)
            {
                bytes.write(i);

                // Advance the gauge by one step per 100 bytes read
                if(bytes.size() % 100 == 0)
                {
                    // For example, after 1200 bytes the gauge shows 12.
                    progressGauge.setValue(bytes.size() / 100);
                }
            }

            // If the bytes are not a decodable image, createImage throws and the catch below
            // returns null.
            return Image.createImage(
                bytes.toByteArray(), 0, bytes.size());
        }
        catch(Exception ex)
        {
            return null;
        }
        finally
        {
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(Exception ex)
                {
                }
            }
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(c == cancelCommand)
        {
            display.setCurrent(previousScreen);
        }
        else if(c == backCommand)
        {
            display.setCurrent(previousScreen);
        }
    }
}
