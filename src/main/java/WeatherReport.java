/*
 * A MIDlet that lets the user pick a city and fetch its forecast image. The quick form lists the
 * names from cityStore.loadCityNames() plus a trailing change entry. Selecting that entry, or
 * asking for a forecast when it is the only entry, opens a multiple-choice list of all cities.
 * Saving that list stores its flags and rebuilds the quick form. The logo canvas is shown while
 * screens are being built, and each forecast request hands the selected city's code to a new
 * ForecastLoader.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

public class WeatherReport extends MIDlet implements CommandListener, ItemStateListener
{
    private CityStore cityStore;

    private Display display;

    private Form fullForm;

    private ChoiceGroup fullGroup;

    private static final Command saveCommand =
        new Command("Сохранить", Command.OK, 1);

    private Form cityForm;

    private ChoiceGroup cityGroup;

    private static final Command forecastCommand =
        new Command("Прогноз", Command.OK, 1);

    private static final Command exitCommand =
        new Command("Выход", Command.EXIT, 1);

    private LogoCanvas logoCanvas;

    public WeatherReport()
    {
        logoCanvas = new LogoCanvas();

        try
        {
            // A load failure is ignored, leaving image unset.
            logoCanvas.image = Image.createImage("/logo.png");
        }
        catch (IOException ex)
        {
        }

        display = Display.getDisplay(this);

        // The logo is shown during construction, until startApp replaces it with the quick form.
        logoScreen();

        cityStore = new CityStore();
    }

    public void startApp()
    {
        // The quick form is rebuilt each time startApp runs.
        quickForm();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c == exitCommand)
        {
            destroyApp(false);
            notifyDestroyed();
        }
        else if(c == forecastCommand)
        {
            // The same index is passed to cityStore.cityCode below.
            int index = cityGroup.getSelectedIndex();

            // The last entry is the "change list" item, not a city
            if(index < cityGroup.size() - 1)
            {
                // A new loader is made per request, so each request gets its own thread and wait
                // form, and its Back returns to the quick form.
                ForecastLoader loader = new ForecastLoader(display);
                loader.requestForecast(String.valueOf(cityStore.cityCode(index)));
            }

            // A size of 1 means only the change entry is present. For example, with no saved
            // names, index 0 fails the check above (0 < 0), and this branch opens the full list
            // instead.
            if(cityGroup.size() == 1)
            {
                fullList();
            }
        }
        else if(c == saveCommand)
        {
            // The array holds one flag per entry in CityStore.cityNames, matching the full list.
            boolean[] selection = new boolean[fullGroup.size()];
            fullGroup.getSelectedFlags(selection);
            cityStore.saveSelection(selection);
            quickForm();
        }
    }

    public void itemStateChanged(Item item)
    {
        // This fires on any selection change in the form; only selecting the trailing change entry
        // opens the full list.
        if((item == cityGroup) &&
            (cityGroup.isSelected(cityGroup.size() - 1)))
        {
            fullList();
        }
    }

    public void fullList()
    {
        // The logo stays visible while the store loads and the form is built.
        logoScreen();

        cityStore.load();

        fullGroup = new ChoiceGroup(null, Choice.MULTIPLE
            , CityStore.cityNames, null);
        fullGroup.setSelectedFlags(cityStore.selectedFlags());

        fullForm = new Form("Список городов");
        fullForm.append(fullGroup);
        fullForm.addCommand(saveCommand);
        fullForm.setCommandListener(this);
        display.setCurrent(fullForm);
    }

    public void quickForm()
    {
        cityForm = new Form("Выберите город");

        // When this returns null, an empty group is made, so the list holds only the change entry.
        String[] names = cityStore.loadCityNames();

        if(names != null)
        {
            cityGroup = new ChoiceGroup("Город:", Choice.EXCLUSIVE, names, null);
        }
        else
        {
            cityGroup = new ChoiceGroup("Город:", Choice.EXCLUSIVE);
        }
        // The change entry is appended last, so its index is always size() - 1, which
        // commandAction and itemStateChanged rely on.
        cityGroup.append("Изменить", null);
        cityForm.append(cityGroup);
        cityForm.setItemStateListener(this);
        cityForm.addCommand(exitCommand);
        cityForm.addCommand(forecastCommand);
        cityForm.setCommandListener(this);

        display.setCurrent(cityForm);
    }

    public void logoScreen()
    {
        display.setCurrent(logoCanvas);
        logoCanvas.repaint();
        // serviceRepaints returns only after pending paints finish, so the logo is drawn before
        // the slower work that follows.
        logoCanvas.serviceRepaints();
    }
}
