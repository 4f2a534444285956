/*
 * Checks CityStore against a fresh in-memory record store, which each test gets by starting the
 * headless emulator first. Each test fills the shared flags array and saves it with one CityStore,
 * then reads it with another, so each result comes only from the store's single record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/** The rules of CityStore, on the empty in-memory record store of a newly started emulator. */
public class CityStoreTest
{
    private boolean[] flags = new boolean[CityStore.cityNames.length];

    @Before
    public void startEmulator()
    {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "WeatherReport"});
    }

    @Test
    public void aSaveReplacesTheLastOneAndReadsBackInANewStore()
    {
        flags[2] = true;
        new CityStore().saveSelection(flags);
        flags[2] = false;
        flags[5] = true;
        flags[0] = true;
        new CityStore().saveSelection(flags);

        CityStore store = new CityStore();
        store.load();
        assertArrayEquals(flags, store.selectedFlags());
        // The saved flags 0 and 5 become indices {0, 5}, which read back as these names in list
        // order.
        assertArrayEquals(new String[] {"Москва", "Казань"}, new CityStore().loadCityNames());

        // An all-false selection stores a zero-length record, which load treats as nothing saved,
        // so loadCityNames gives null.
        new CityStore().saveSelection(new boolean[flags.length]);
        assertNull(new CityStore().loadCityNames());
    }

    @Test
    public void cityCodeFollowsTheSavedListNotTheFullOne()
    {
        flags[1] = true;
        flags[5] = true;
        CityStore store = new CityStore();
        store.saveSelection(flags);
        // loadCityNames also fills the selected indices; without it, cityCode would index an empty
        // array.
        store.loadCityNames();
        // Position 0 of the saved indices {1, 5} maps to cityCodes[1].
        assertEquals(26063, store.cityCode(0));
        assertEquals(27595, store.cityCode(1));
    }
}
