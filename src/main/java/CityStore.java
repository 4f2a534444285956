import javax.microedition.rms.RecordStore;

/**
 * The full list of cities with their forecast codes (WMO station indices), and the user's choice
 * among them, kept in a record store as one record: the indices of the chosen cities, one byte
 * each, in list order.
 */
public class CityStore
{
    public static String[] cityNames =
    {
        "Москва", "Санкт-Петербург", "Новосибирск", "Екатеринбург", "Нижний Новгород",
        "Казань", "Омск", "Ростов-на-Дону", "Уфа", "Пермь", "Воронеж", "Волгоград",
        "Иркутск", "Владивосток"
    };

    private static final int[] cityCodes =
    {
        27612, 26063, 29634, 28440, 27459,
        27595, 28698, 34731, 28722, 28224, 34123, 34560,
        30710, 31960
    };

    private static final String storeName = "cities";

    // Indices into cityNames of the saved cities, as last loaded.
    private byte[] selected = new byte[0];

    /**
     * Resets first, so a missing or empty record, or any exception (all are swallowed), leaves no
     * cities chosen rather than the last list loaded.
     */
    public void load()
    {
        selected = new byte[0];

        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            // Record ID 1 is the only record. MIDP's getRecord gives null for a record with no
            // data, and an empty selection is saved as a zero-length record, so the size check
            // keeps selected non-null.
            if(store.getNumRecords() > 0 && store.getRecordSize(1) > 0)
            {
                selected = store.getRecord(1);
            }
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Reflects the last load, not the store. Every stored byte must be below cityNames.length.
     */
    public boolean[] selectedFlags()
    {
        boolean[] flags = new boolean[cityNames.length];

        for(int i = 0; i < selected.length; i++)
        {
            flags[selected[i]] = true;
        }
        return flags;
    }

    /**
     * Indices are kept in list order, whatever order they were ticked in. Each must be at most 127
     * to read back as the same index from a signed byte.
     */
    public void saveSelection(boolean[] selection)
    {
        // Only the first count bytes are stored.
        byte[] indices = new byte[selection.length];
        int count = 0;

        for(int i = 0; i < selection.length; i++)
        {
            if(selection[i])
            {
                indices[count++] = (byte) i;
            }
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            // In a new store the first added record gets ID 1. Later saves overwrite that record,
            // so only the latest selection is ever kept.
            if(store.getNumRecords() == 0)
            {
                store.addRecord(indices, 0, count);
            }
            else
            {
                store.setRecord(1, indices, 0, count);
            }
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Always reloads from the store first. Gives null, not an empty array, when nothing is saved.
     */
    public String[] loadCityNames()
    {
        load();

        if(selected.length == 0)
        {
            return null;
        }

        String[] names = new String[selected.length];

        for(int i = 0; i < selected.length; i++)
        {
            names[i] = cityNames[selected[i]];
        }
        return names;
    }

    /**
     * index is a position in the saved list, not in cityNames. With saved indices {1, 5},
     * cityCode(1) is cityCodes[5], 27595. Only valid after a load.
     */
    public int cityCode(int index)
    {
        return cityCodes[selected[index]];
    }
}
