package tech.valrotia.inventory;

import android.app.Activity;
import android.content.Intent;

import asap.api.thrift.inventory.AddressedStorageOptions;
import asap.api.thrift.inventory.Attribute;
import asap.api.thrift.inventory.AttributeDescriptor;
import asap.api.thrift.inventory.Cell;
import asap.api.thrift.inventory.InventoryDocument;
import asap.api.thrift.inventory.InventorySession;
import asap.api.thrift.inventory.NomenclatureItem;
import asap.api.thrift.types.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tech.valrotia.inventory.engine.InventoryManager;

/**
 * Base of the tests that open screens over a stored inventory. The manager is a process-wide
 * singleton, so every screen a test opens is closed afterwards to drop its listener.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    protected static InventoryManager manager() {
        return InventoryManager.getShared();
    }

    protected static Attribute attribute(String value) {
        return new Attribute().setValue(value);
    }

    protected static NomenclatureItem item(String barcode, long actual, long planned, String... values) {
        List<Attribute> attributes = new ArrayList<>();
        for (String value : values) {
            attributes.add(attribute(value));
        }
        return new NomenclatureItem(new HashSet<>(Arrays.asList(barcode.split(","))), actual, planned, 0L, false, attributes);
    }

    protected static Cell cell(String name) {
        return new Cell("guid-" + name, "cell-" + name, "Cell " + name);
    }

    protected static InventorySession session(String user) {
        InventoryDocument document = new InventoryDocument("DOC-1", new DateTime(2026, (byte) 12, (byte) 1, (byte) 9, (byte) 30, (byte) 0),
                new ArrayList<Attribute>());
        return new InventorySession("P1", document).setUser(user);
    }

    /** A dataset like the one FetchInventoryDataTask stores, with "Name" (primary) and "Colour" attributes. */
    protected static InventoryManager.Dataset dataset(boolean allowUnknownBarcodes, boolean allowPlanExcess, NomenclatureItem... items) {
        InventoryManager.Dataset dataset = new InventoryManager.Dataset();
        dataset.options.connectionSessionId = "session-1";
        dataset.options.inventorySession = session("U1");
        dataset.options.allowUnknownBarcodes = allowUnknownBarcodes;
        dataset.options.allowPlanExcess = allowPlanExcess;
        dataset.nomenclature = new ArrayList<>(Arrays.asList(items));
        dataset.countableAttributesDescriptors = Arrays.asList(new AttributeDescriptor("Name", true), new AttributeDescriptor("Colour", false));
        dataset.weighableAttributesDescriptors = Arrays.asList(new AttributeDescriptor("Name", true));
        return dataset;
    }

    protected static InventoryManager.Dataset addressed(InventoryManager.Dataset dataset, boolean route, boolean updateCells, Cell... cells) {
        dataset.cells = Arrays.asList(cells);
        dataset.options.addressedStorageOptions = new AddressedStorageOptions(route, updateCells);
        return dataset;
    }

    protected static InventoryManager startInventory(InventoryManager.Dataset dataset) throws Exception {
        manager().start(dataset);
        return manager();
    }
}
