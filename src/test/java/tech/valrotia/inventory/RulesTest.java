/*
 * Unit-level checks on the inventory engine and its helpers, run on the AppTest fixture: storage
 * filters and totals, storing and resetting options, JSON round trips, Amount scaling and
 * formatting, attribute binding, status and exception messages, and number parsing in
 * Configuration. Tests that need an inventory start one from a dataset built with the fixture's
 * helpers, then use manager() for storage, options and tools. The rest call static helpers
 * directly. Settings are written straight into the default SharedPreferences and read back through
 * Configuration.
 */
package tech.valrotia.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import asap.api.thrift.ResponseStatus;
import asap.api.thrift.StatusCode;
import asap.api.thrift.inventory.AddressedStorageOptions;
import asap.api.thrift.inventory.AttributeDescriptor;
import asap.api.thrift.inventory.InventoryDocumentFilter;
import asap.api.thrift.inventory.InventorySession;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.model.InventoryOptions;
import tech.valrotia.inventory.engine.model.InventoryOptions.NomenclatureFilter;
import tech.valrotia.inventory.engine.model.InventoryStorage;
import tech.valrotia.inventory.engine.model.serialization.Json;
import tech.valrotia.inventory.engine.supporting.Amount;
import tech.valrotia.inventory.engine.supporting.Attribute;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;
import tech.valrotia.inventory.supporting.extensions.ThrowableExtensions;

public class RulesTest extends AppTest {

    /**
     * Counts what the current inventory's storage returns for one filter, so startInventory must
     * have run first.
     */
    private static int count(NomenclatureFilter filter) throws Exception {
        return manager().getStorage().getNomenclature(filter).size();
    }

    @Test
    public void storageFiltersAndTotals() throws Exception {
        // Read against the totals below, the second number is the counted amount and the third the
        // plan, with -1 for no plan: Milk 0 of 5, Bread 3 of 2, Salt 2 of 2, and 999 counted 2
        // with no plan.
        startInventory(dataset(true, true, item("100", 0, 5, "Milk", "white"), item("200", 3, 2, "Bread", "brown"),
                item("300", 2, 2, "Salt", "grey"), item("999", 2, -1)));
        InventoryStorage storage = manager().getStorage();
        IndexedNomenclatureItem milk = storage.getNomenclature("100").get(0);
        // The delta of 1 is written back with updateNomenclatureItem, making Milk 1 of 5 and the
        // only Modified item.
        milk.setAmountDelta(1);
        storage.updateNomenclatureItem(milk);

        assertEquals(4, count(NomenclatureFilter.All));
        // Excess holds Bread (3 over 2) and the unplanned 999. Deficit holds only Milk (1 under
        // 5), Salt matches its plan and is in neither, and Unknown is 999 alone.
        assertEquals(2, count(NomenclatureFilter.Excess));
        assertEquals(1, count(NomenclatureFilter.Deficit));
        assertEquals(1, count(NomenclatureFilter.Unknown));
        assertEquals(1, count(NomenclatureFilter.Modified));

        // Plans sum to 5 + 2 + 2 = 9, leaving out the -1 of 999, while counts sum to 1 + 3 + 2 + 2
        // = 8.
        assertEquals(9, storage.getTotalPlannedAmount());
        assertEquals(8, storage.getTotalActualAmount());
        // Unplanned items count as plan 0: (1 - 5) + (3 - 2) + (2 - 2) + (2 - 0).
        assertEquals(-1, storage.getTotalActualAmountDelta());
        // The filtered deltas split the total: Excess gives (3 - 2) + (2 - 0) = 3 and Deficit
        // gives 1 - 5 = -4, which with Salt's 0 add back to -1.
        assertEquals(3, storage.getTotalActualAmountDelta(NomenclatureFilter.Excess));
        assertEquals(-4, storage.getTotalActualAmountDelta(NomenclatureFilter.Deficit));
    }

    @Test
    public void optionsReadBackWhatWasStored() throws Exception {
        // The two true flags come back as getAllowUnknownBarcodes and getAllowPlanExcess, and
        // addressed adds the AddressedStorageOptions pair (true, false) with cell A.
        InventoryManager.Dataset dataset = addressed(dataset(true, true, item("100", 0, 5, "Milk", "white")), true, false, cell("A"));
        dataset.options.decimalPlaces = 3;
        dataset.options.alwaysAllowFractionalAmount = true;
        dataset.options.weighableBarcodeMasks = Arrays.asList("22|CCCCCWWwwww", "23|CCCCCWWwwww");
        startInventory(dataset);
        InventoryOptions options = manager().getOptions();
        // Every getter below runs after invalidate(), so each value must still be returned once
        // that call has run. The filter, which the dataset does not set, defaults to All.
        options.invalidate();

        assertEquals(3, options.getDecimalPlaces());
        assertTrue(options.getAllowUnknownBarcodes());
        assertTrue(options.getAllowPlanExcess());
        assertTrue(options.getAlwaysAllowFractionalAmount());
        assertEquals(dataset.options.weighableBarcodeMasks, options.getWeighableBarcodeMasks());
        assertEquals(new AddressedStorageOptions(true, false), options.getAddressedStorageOptions());
        assertEquals(dataset.countableAttributesDescriptors, options.getCountableAttributesDescriptors());
        assertEquals(dataset.options.inventorySession, options.getInventorySession());
        assertEquals("session-1", options.getConnectionSessionId());
        assertEquals(NomenclatureFilter.All, options.getNomenclatureFilter());

        options.setNomenclatureFilter(NomenclatureFilter.Unknown);
        // Setting the addressed options to null and invalidating again turns addressed storage
        // off, while the changed filter is kept.
        options.setAddressedStorageOptions(null);
        options.invalidate();
        assertEquals(NomenclatureFilter.Unknown, options.getNomenclatureFilter());
        assertFalse(options.isAddressedStorageEnabled());

        // reset() ends the inventory, and the options object fetched earlier then returns null for
        // the masks set above.
        manager().reset();
        assertFalse(manager().isActive());
        assertNull(options.getWeighableBarcodeMasks());
    }

    @Test
    public void jsonRoundTripsTheStoredTypes() throws Exception {
        AddressedStorageOptions addressed = new AddressedStorageOptions(false, true);
        // Each Json serialize/deserialize pair must give back an equal value. The masks are listed
        // in the reverse order from the options test, and that order survives.
        assertEquals(addressed, Json.AddressedStorageOptions.deserialize(Json.AddressedStorageOptions.serialize(addressed)));

        List<String> masks = Arrays.asList("23|CCCCCWWwwww", "22|CCCCCWWwwww");
        assertEquals(masks, Json.BarcodesMasks.deserialize(Json.BarcodesMasks.serialize(masks)));

        List<AttributeDescriptor> descriptors = Arrays.asList(new AttributeDescriptor("Name", true), new AttributeDescriptor("Colour", false));
        assertEquals(descriptors, Json.AttributeDescriptors.deserialize(Json.AttributeDescriptors.serialize(descriptors)));

        // Only the second attribute carries a GUID. After the round trip the first still reports
        // its GUID as unset, so an absent field does not come back as a set one.
        List<asap.api.thrift.inventory.Attribute> attributes = Arrays.asList(attribute("Milk"), attribute("").setGuid("g-1"));
        List<asap.api.thrift.inventory.Attribute> read = Json.Attributes.deserialize(Json.Attributes.serialize(attributes));
        assertEquals(attributes, read);
        assertFalse(read.get(0).isSetGuid());

        InventorySession session = session("U1");
        session.getDocument().setAttributes(attributes);
        assertEquals(session, Json.InventorySession.deserialize(Json.InventorySession.serialize(session)));
        // A session with its user unset must also round trip, so the missing user is handled as
        // well as a set one.
        InventorySession anonymous = session(null);
        anonymous.unsetUser();
        assertEquals(anonymous, Json.InventorySession.deserialize(Json.InventorySession.serialize(anonymous)));
    }

    @Test
    public void amountFormatsAndRounds() {
        // The raw value is the amount times ten to the power of the decimal places: 1.5 at 3
        // places is 1500, and 2.0049 at 2 places is 200.49, rounded to 200.
        assertEquals(1500, new Amount(1.5, (byte) 3).getRawData());
        assertEquals(200, new Amount(2.0049, (byte) 2).getRawData());
        // toPrettyString puts the decimal point back, so 201 at 2 places reads 2.01, while
        // toString gives the raw 201. 123456 at 5 places is 1.23456, shown as 1.235.
        assertEquals("2.01", new Amount(201L, (byte) 2).toPrettyString());
        assertEquals("201", new Amount(201L, (byte) 2).toString());
        assertEquals("1234.5", new Amount(12345L, (byte) 1).toPrettyString());
        assertEquals("1.235", new Amount(123456L, (byte) 5).toPrettyString());
        assertEquals("-5", new Amount(-5L, (byte) 0).toPrettyString());
        // Equal raw value and places compare equal, whether built from a long or a double, but 201
        // at 2 places differs from 2010 at 3 places despite the same value.
        assertEquals(new Amount(201L, (byte) 2), new Amount(2.01, (byte) 2));
        assertNotEquals(new Amount(201L, (byte) 2), new Amount(2010L, (byte) 3));
    }

    @Test
    public void bindAttributesPairsByPositionOrBindsNothing() throws Exception {
        startInventory(dataset(false, false));
        List<AttributeDescriptor> descriptors = Arrays.asList(new AttributeDescriptor("Name", true), new AttributeDescriptor("Colour", false));

        // Attributes are paired with descriptors by position, so the second value, white, takes
        // the name Colour and that descriptor's primary flag, false.
        List<Attribute> bound = manager().getTools().bindAttributes(Arrays.asList(attribute("Milk"), attribute("white")), descriptors);
        assertEquals(2, bound.size());
        assertEquals("Colour", bound.get(1).getName());
        assertEquals("white", bound.get(1).getValue());
        assertFalse(bound.get(1).isPrimary());

        // One attribute against two descriptors gives an empty list, not a partial binding.
        assertTrue(manager().getTools().bindAttributes(Arrays.asList(attribute("Milk")), descriptors).isEmpty());
    }

    @Test
    public void responseStatusMessagesAndSuccess() {
        // WARNING counts as success along with OK, and of the three only ERROR fails.
        assertTrue(ResponseStatusExtensions.isSucceed(new ResponseStatus(StatusCode.OK)));
        assertTrue(ResponseStatusExtensions.isSucceed(new ResponseStatus(StatusCode.WARNING)));
        assertFalse(ResponseStatusExtensions.isSucceed(new ResponseStatus(StatusCode.ERROR)));

        // A message set on the status wins even on ERROR. Without one, WARNING gets the success
        // text and ERROR the failure text.
        assertEquals("Sent", ResponseStatusExtensions.extractMessage(new ResponseStatus(StatusCode.ERROR).setMessage("Sent"), "ok", "failed"));
        assertEquals("ok", ResponseStatusExtensions.extractMessage(new ResponseStatus(StatusCode.WARNING), "ok", "failed"));
        assertEquals("failed", ResponseStatusExtensions.extractMessage(new ResponseStatus(StatusCode.ERROR), "ok", "failed"));
        // The one-argument form gives null for a plain OK and the R.string.pita text for an ERROR
        // with no message.
        assertNull(ResponseStatusExtensions.extractMessage(new ResponseStatus(StatusCode.OK)));
        assertEquals(App.getContext().getString(R.string.pita), ResponseStatusExtensions.extractMessage(new ResponseStatus(StatusCode.ERROR)));
    }

    @Test
    public void throwableMessagesAreCapitalizedOrFallBack() {
        // The first letter is capitalised. An empty message stays empty, and only an exception
        // with no message at all falls back to the unknown-error text.
        assertEquals("Timeout", ThrowableExtensions.extractMessage(new Exception("timeout")));
        assertEquals("", ThrowableExtensions.extractMessage(new Exception("")));
        assertEquals(App.getContext().getString(R.string.unknown_error), ThrowableExtensions.extractMessage(new Exception()));
    }

    private static void setting(int key, String value) {
        // commit() writes synchronously, so the next Configuration read already sees the value.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString(App.getContext().getString(key), value).commit();
    }

    @Test
    public void numberSettingsParseToZeroOrMilliseconds() {
        setting(R.string.settings_key_connection_timeout, "30");
        // The timeout is stored in seconds and returned in milliseconds, so 30 becomes 30000.
        // Non-numeric text, or an empty string for a port, gives 0.
        assertEquals(30000, Configuration.Connection.getTimeout());
        setting(R.string.settings_key_connection_timeout, "soon");
        assertEquals(0, Configuration.Connection.getTimeout());
        setting(R.string.settings_key_connection_inventory_port, "");
        assertEquals(0, Configuration.Connection.getInventoryPort());

        setting(R.string.settings_key_documents_filtering_age, "old");
        setting(R.string.settings_key_documents_filtering_limit, "7");
        InventoryDocumentFilter filter = Configuration.DocumentsFiltering.getFilter();
        // An unreadable age leaves the filter's age unset rather than setting 0, while the limit 7
        // still applies. A valid age of 3 is then set.
        assertFalse(filter.isSetAge());
        assertEquals(7, filter.getLimit());
        setting(R.string.settings_key_documents_filtering_age, "3");
        assertEquals(3, Configuration.DocumentsFiltering.getFilter().getAge());
    }
}
