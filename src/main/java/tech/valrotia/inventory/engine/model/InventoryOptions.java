/*
 * Exposes inventory settings as typed getters and setters backed by string values in an
 * InventoryStorage, each under a fixed key from Keys. A getter reads from storage only when its
 * key is missing from the cached set, parses the string into its field and then marks the key. A
 * setter drops the key from the cache before writing, so the next get reads storage again. Every
 * accessor that touches the cache is synchronized on the instance, so the field and its cache mark
 * change together.
 */
package tech.valrotia.inventory.engine.model;

import asap.api.thrift.inventory.AddressedStorageOptions;
import asap.api.thrift.inventory.AttributeDescriptor;
import asap.api.thrift.inventory.InventorySession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tech.valrotia.inventory.engine.model.serialization.Json;

public class InventoryOptions {

    // Keys whose values have already been loaded from storage into the fields below
    private Set<String> cached = new HashSet<>();

    /**
     * Source and destination of every option; values pass through as strings via getOption(key)
     * and setOption(value, key).
     */
    private InventoryStorage storage;

    private InventorySession inventorySession = null;

    private String connectionSessionId = null;

    private byte decimalPlaces;

    private boolean allowUnknownBarcodes;

    private boolean allowPlanExcess;

    private boolean alwaysAllowFractionalAmount;

    private List<String> weighableBarcodeMasks = null;

    private List<AttributeDescriptor> countableAttributesDescriptors = null;

    private List<AttributeDescriptor> weighableAttributesDescriptors = null;

    private AddressedStorageOptions addressedStorageOptions = null;

    /**
     * Holds the enum ordinal rather than the constant, because the stored form is the ordinal.
     */
    private Integer nomenclatureFilterOrdinal = null;

    /**
     * The order of these constants is part of the stored format: getNomenclatureFilter maps a
     * stored number back by position, so Deficit is stored as "2". Reordering or inserting
     * constants changes the meaning of values already stored.
     */
    public enum NomenclatureFilter {
        All,
        Excess,
        Deficit,
        Unknown,
        Modified
    }

    public InventoryOptions(InventoryStorage storage) {
        this.storage = storage;
    }

    /**
     * Forgets every loaded value, so each getter reads storage again on its next call; nothing is
     * written.
     */
    public synchronized void invalidate() {
        cached.clear();
    }

    public synchronized InventorySession getInventorySession() {
        if (!cached.contains(Keys.INVENTORY_SESSION)) {
            try {
                String json = storage.getOption(Keys.INVENTORY_SESSION);
                inventorySession = (json != null) ? Json.InventorySession.deserialize(json) : null;
                cached.add(Keys.INVENTORY_SESSION);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read inventory session", ex);
            }
        }
        return inventorySession;
    }

    public synchronized void setInventorySession(InventorySession inventorySession) throws Exception {
        // Unmarking first means that if the write below throws, the next get still reads storage
        // rather than returning the old field.
        cached.remove(Keys.INVENTORY_SESSION);
        String json = null;
        if (inventorySession != null) {
            json = Json.InventorySession.serialize(inventorySession);
        }
        // A null session removes the stored value, which the getter reads back as null.
        storage.setOption(json, Keys.INVENTORY_SESSION);
    }

    public synchronized String getConnectionSessionId() {
        if (!cached.contains(Keys.CONNECTION_SESSION_ID)) {
            try {
                connectionSessionId = storage.getOption(Keys.CONNECTION_SESSION_ID);
                cached.add(Keys.CONNECTION_SESSION_ID);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read connection session id", ex);
            }
        }
        return connectionSessionId;
    }

    public synchronized void setConnectionSessionId(String connectionSessionId) throws Exception {
        cached.remove(Keys.CONNECTION_SESSION_ID);
        storage.setOption(connectionSessionId, Keys.CONNECTION_SESSION_ID);
    }

    public synchronized byte getDecimalPlaces() {
        if (!cached.contains(Keys.DECIMAL_PLACES)) {
            try {
                String string = storage.getOption(Keys.DECIMAL_PLACES);
                // A missing value reaches parseByte as null and throws NumberFormatException,
                // which surfaces as the RuntimeException below; this option has no default.
                decimalPlaces = Byte.parseByte(string);
                cached.add(Keys.DECIMAL_PLACES);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read decimal places", ex);
            }
        }
        return decimalPlaces;
    }

    public synchronized void setDecimalPlaces(byte decimalPlaces) {
        cached.remove(Keys.DECIMAL_PLACES);
        storage.setOption(Byte.toString(decimalPlaces), Keys.DECIMAL_PLACES);
    }

    public synchronized boolean getAllowUnknownBarcodes() {
        if (!cached.contains(Keys.ALLOW_UNKNOWN_BARCODES)) {
            try {
                String string = storage.getOption(Keys.ALLOW_UNKNOWN_BARCODES);
                // Boolean.parseBoolean returns true only for "true" ignoring case, so a missing
                // (null) or malformed value reads as false.
                allowUnknownBarcodes = Boolean.parseBoolean(string);
                cached.add(Keys.ALLOW_UNKNOWN_BARCODES);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read `allow unknown barcodes` option", ex);
            }
        }
        return allowUnknownBarcodes;
    }

    public synchronized void setAllowUnknownBarcodes(boolean allowUnknownBarcodes) {
        cached.remove(Keys.ALLOW_UNKNOWN_BARCODES);
        storage.setOption(Boolean.toString(allowUnknownBarcodes), Keys.ALLOW_UNKNOWN_BARCODES);
    }

    public synchronized boolean getAllowPlanExcess() {
        if (!cached.contains(Keys.ALLOW_PLAN_EXCESS)) {
            try {
                String string = storage.getOption(Keys.ALLOW_PLAN_EXCESS);
                allowPlanExcess = Boolean.parseBoolean(string);
                cached.add(Keys.ALLOW_PLAN_EXCESS);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read `allow plan excess` option", ex);
            }
        }
        return allowPlanExcess;
    }

    public synchronized void setAllowPlanExcess(boolean allowPlanExcess) {
        cached.remove(Keys.ALLOW_PLAN_EXCESS);
        storage.setOption(Boolean.toString(allowPlanExcess), Keys.ALLOW_PLAN_EXCESS);
    }

    public synchronized boolean getAlwaysAllowFractionalAmount() {
        if (!cached.contains(Keys.ALWAYS_ALLOW_FRACTIONAL_AMOUNT)) {
            try {
                String string = storage.getOption(Keys.ALWAYS_ALLOW_FRACTIONAL_AMOUNT);
                alwaysAllowFractionalAmount = Boolean.parseBoolean(string);
                cached.add(Keys.ALWAYS_ALLOW_FRACTIONAL_AMOUNT);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read `always allow fractional amount` option", ex);
            }
        }
        return alwaysAllowFractionalAmount;
    }

    public synchronized void setAlwaysAllowFractionalAmount(boolean alwaysAllowFractionalAmount) {
        cached.remove(Keys.ALWAYS_ALLOW_FRACTIONAL_AMOUNT);
        storage.setOption(Boolean.toString(alwaysAllowFractionalAmount), Keys.ALWAYS_ALLOW_FRACTIONAL_AMOUNT);
    }

    public synchronized List<String> getWeighableBarcodeMasks() {
        if (!cached.contains(Keys.WEIGHABLE_BARCODE_MASKS)) {
            try {
                String json = storage.getOption(Keys.WEIGHABLE_BARCODE_MASKS);
                // A missing value yields a null list, not an empty one, so callers must handle
                // null.
                weighableBarcodeMasks = (json != null) ? Json.BarcodesMasks.deserialize(json) : null;
                cached.add(Keys.WEIGHABLE_BARCODE_MASKS);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read weighable barcode masks", ex);
            }
        }
        return weighableBarcodeMasks;
    }

    public synchronized void setWeighableBarcodeMasks(List<String> weighableBarcodeMasks) throws Exception {
        cached.remove(Keys.WEIGHABLE_BARCODE_MASKS);
        String json = null;
        if (weighableBarcodeMasks != null) {
            json = Json.BarcodesMasks.serialize(weighableBarcodeMasks);
        }
        storage.setOption(json, Keys.WEIGHABLE_BARCODE_MASKS);
    }

    public synchronized List<AttributeDescriptor> getCountableAttributesDescriptors() {
        if (!cached.contains(Keys.COUNTABLE_ATTRIBUTES_DESCRIPTORS)) {
            // The private helper does the storage read and wraps its failures; the key is marked
            // only after it returns.
            countableAttributesDescriptors = getAttributesDescriptors(Keys.COUNTABLE_ATTRIBUTES_DESCRIPTORS);
            cached.add(Keys.COUNTABLE_ATTRIBUTES_DESCRIPTORS);
        }
        return countableAttributesDescriptors;
    }

    /**
     * Null descriptors remove the stored value through the helper, and the getter then returns
     * null.
     */
    public synchronized void setCountableAttributesDescriptors(List<AttributeDescriptor> descriptors) throws Exception {
        cached.remove(Keys.COUNTABLE_ATTRIBUTES_DESCRIPTORS);
        setAttributesDescriptors(descriptors, Keys.COUNTABLE_ATTRIBUTES_DESCRIPTORS);
    }

    public synchronized List<AttributeDescriptor> getWeighableAttributesDescriptors() {
        if (!cached.contains(Keys.WEIGHABLE_ATTRIBUTES_DESCRIPTORS)) {
            weighableAttributesDescriptors = getAttributesDescriptors(Keys.WEIGHABLE_ATTRIBUTES_DESCRIPTORS);
            cached.add(Keys.WEIGHABLE_ATTRIBUTES_DESCRIPTORS);
        }
        return weighableAttributesDescriptors;
    }

    public synchronized void setWeighableAttributesDescriptors(List<AttributeDescriptor> descriptors) throws Exception {
        cached.remove(Keys.WEIGHABLE_ATTRIBUTES_DESCRIPTORS);
        setAttributesDescriptors(descriptors, Keys.WEIGHABLE_ATTRIBUTES_DESCRIPTORS);
    }

    /**
     * Shared by the countable and weighable descriptor options; it does not cache, so callers mark
     * the key themselves while holding the lock.
     */
    private List<AttributeDescriptor> getAttributesDescriptors(String key) {
        try {
            String json = storage.getOption(key);
            return (json != null) ? Json.AttributeDescriptors.deserialize(json) : null;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to read attributes descriptors for key " + key, ex);
        }
    }

    /**
     * Serializes only a non-null list; null is passed straight to setOption.
     */
    private void setAttributesDescriptors(List<AttributeDescriptor> descriptors, String key) throws Exception {
        String json = null;
        if (descriptors != null) {
            json = Json.AttributeDescriptors.serialize(descriptors);
        }
        storage.setOption(json, key);
    }

    /**
     * Not synchronized itself, but the getter it calls is; enabled means a stored options value
     * exists.
     */
    public boolean isAddressedStorageEnabled() {
        return getAddressedStorageOptions() != null;
    }

    public synchronized AddressedStorageOptions getAddressedStorageOptions() {
        if (!cached.contains(Keys.ADDRESSED_STORAGE_OPTIONS)) {
            try {
                String json = storage.getOption(Keys.ADDRESSED_STORAGE_OPTIONS);
                addressedStorageOptions = (json != null) ? Json.AddressedStorageOptions.deserialize(json) : null;
                cached.add(Keys.ADDRESSED_STORAGE_OPTIONS);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read addressed storage options", ex);
            }
        }
        return addressedStorageOptions;
    }

    public synchronized void setAddressedStorageOptions(AddressedStorageOptions options) throws Exception {
        cached.remove(Keys.ADDRESSED_STORAGE_OPTIONS);
        String json = null;
        if (options != null) {
            json = Json.AddressedStorageOptions.serialize(options);
        }
        storage.setOption(json, Keys.ADDRESSED_STORAGE_OPTIONS);
    }

    public synchronized NomenclatureFilter getNomenclatureFilter() {
        if (!cached.contains(Keys.NOMENCLATURE_FILTER)) {
            try {
                String string = storage.getOption(Keys.NOMENCLATURE_FILTER);
                // With no stored value the filter defaults to All. A number outside 0 to 4 passes
                // parsing and is marked cached, but the array lookup below then throws on every
                // call until the value is replaced.
                nomenclatureFilterOrdinal = (string != null) ? Integer.parseInt(string) : NomenclatureFilter.All.ordinal();
                cached.add(Keys.NOMENCLATURE_FILTER);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read nomenclature filter", ex);
            }
        }
        return NomenclatureFilter.values()[nomenclatureFilterOrdinal];
    }

    public synchronized void setNomenclatureFilter(NomenclatureFilter filter) throws Exception {
        cached.remove(Keys.NOMENCLATURE_FILTER);
        // A null filter throws NullPointerException here, after the cache mark has already been
        // cleared.
        storage.setOption(Integer.toString(filter.ordinal()), Keys.NOMENCLATURE_FILTER);
    }

    /**
     * Storage keys for every option; renaming one orphans values already stored under the old
     * name.
     */
    private static final class Keys {
        static final String INVENTORY_SESSION = "inventory_session";
        static final String CONNECTION_SESSION_ID = "connection_session_id";
        static final String DECIMAL_PLACES = "decimal_places";
        static final String ALLOW_UNKNOWN_BARCODES = "allow_unknown_barcodes";
        static final String ALLOW_PLAN_EXCESS = "allow_plan_excess";
        static final String ALWAYS_ALLOW_FRACTIONAL_AMOUNT = "always_allow_fractional_amount";
        static final String WEIGHABLE_BARCODE_MASKS = "weighable_barcode_masks";
        static final String COUNTABLE_ATTRIBUTES_DESCRIPTORS = "countable_attributes_descriptors";
        static final String WEIGHABLE_ATTRIBUTES_DESCRIPTORS = "weighable_attributes_descriptors";
        static final String ADDRESSED_STORAGE_OPTIONS = "addressed_storage_options";
        static final String NOMENCLATURE_FILTER = "nomenclature_filter";
    }
}
