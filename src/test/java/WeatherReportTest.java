/*
 * Drives the WeatherReport MIDlet in headless MicroEmulator the way a user would. start launches
 * it and waits for the city screen. press fires a command as a soft key does and waits for the
 * next title, and waitFor polls for up to about ten seconds. The midlet field holds the MIDlet
 * from the latest start, and screen, form and press all read it, so each test must call start
 * first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The jobs of WeatherReport in headless MicroEmulator, worked as a user works them. */
public class WeatherReportTest
{
    private MIDlet midlet;

    @Test
    public void startShowsOnlyChangeAndForecastOpensTheFullListWhileNothingIsSaved() throws Exception
    {
        start("memory");
        assertArrayEquals(new String[] {"Изменить"}, entries());
        // createImage throws if the logo resource cannot be loaded.
        Image.createImage("/logo.png");
        press("Прогноз", "Список городов");
    }

    @Test
    public void changeSavesTheTickedCitiesAndTheyStayAfterARestart() throws Exception
    {
        // The file store keeps the record across restarts, so the second start below reads what
        // this one saved.
        start("file");
        ChoiceGroup quick = (ChoiceGroup) form().get(0);
        quick.setSelectedIndex(quick.size() - 1, true);
        // Setting the selection in code does not notify item listeners, so Form's private
        // fireItemStateListener is called to act as a user's choice.
        Method changed = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        changed.setAccessible(true);
        changed.invoke(form(), quick);
        waitFor("Список городов");

        ChoiceGroup full = (ChoiceGroup) form().get(0);
        // All ticks are cleared first, since the file store may still hold an earlier selection.
        full.setSelectedFlags(new boolean[full.size()]);
        full.setSelectedIndex(4, true);
        full.setSelectedIndex(1, true);
        press("Сохранить", "Выберите город");
        // Saved cities come in list order, index 1 before index 4, followed by the change entry.
        String[] saved = {"Санкт-Петербург", "Нижний Новгород", "Изменить"};
        assertArrayEquals(saved, entries());

        start("file");
        assertArrayEquals(saved, entries());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        start("memory");
        press("Выход", null);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void forecastShowsThePictureDrawnForTheCityThenGoesBack() throws Exception
    {
        int port = freePort();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/ForecastServer.java", "" + port).start();
        try
        {
            // Reading the server's first output line waits until it is listening, so the request
            // cannot go out before it starts.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            forecastOfKazan(port);
            waitFor(() -> screen() instanceof LogoCanvas);

            // 27595 is Казань's code; the stub draws the same picture for a plain path as for a
            // proxied one.
            java.awt.Image drawn = ImageIO.read(new URL("http://127.0.0.1:" + port + "/27595.GIF"));
            Image shown = ((LogoCanvas) screen()).image;
            assertEquals(drawn.getWidth(null), shown.getWidth());
            assertEquals(drawn.getHeight(null), shown.getHeight());
            press("Назад", "Выберите город");
        }
        finally
        {
            server.destroy();
        }
    }

    @Test
    public void failedForecastShowsAnErrorAndCancelGoesBack() throws Exception
    {
        // Nothing listens on a fresh free port, so the proxied request fails.
        forecastOfKazan(freePort());
        waitFor(() -> form().size() == 3);
        assertEquals("Ошибка при загрузке", ((StringItem) form().get(2)).getText());
        press("Отмена", "Выберите город");
    }

    /** Saves Москва and Казань, then asks for Казань's forecast through a proxy at port. */
    private void forecastOfKazan(int port) throws Exception
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        start("memory");
        press("Прогноз", "Список городов");
        ChoiceGroup full = (ChoiceGroup) form().get(0);
        full.setSelectedIndex(0, true);
        full.setSelectedIndex(5, true);
        press("Сохранить", "Выберите город");
        ((ChoiceGroup) form().get(0)).setSelectedIndex(1, true);
        press("Прогноз", null);
    }

    private void start(String rms) throws Exception
    {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "WeatherReport"});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("Выберите город");
    }

    private Displayable screen()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    private Form form()
    {
        return (Form) screen();
    }

    private String[] entries()
    {
        ChoiceGroup group = (ChoiceGroup) form().get(0);
        return IntStream.range(0, group.size()).mapToObj(group::getString).toArray(String[]::new);
    }

    /** Gives the labelled command of the current screen as a soft key does, then waits for next. */
    private void press(String label, String next) throws Exception
    {
        Displayable current = screen();
        // getCommands is not public in Displayable, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);

        for(Object command : (Iterable<?>) commands.invoke(current))
        {
            if(((Command) command).getLabel().equals(label))
            {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                    .commandAction((Command) command, current);
            }
        }
        if(next != null)
        {
            waitFor(next);
        }
    }

    private void waitFor(String title) throws Exception
    {
        waitFor(() -> screen() != null && title.equals(screen().getTitle()));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception
    {
        // Polls up to 100 times, 100 ms apart, then checks once more so that a timeout fails the
        // test.
        for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int freePort() throws Exception
    {
        // Port 0 lets the system pick a free port; the socket closes on return, so the port is
        // free for the caller to use.
        try(ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
}
