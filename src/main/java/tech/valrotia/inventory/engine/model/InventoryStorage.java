/*
 * Keeps an inventory dataset in a local SQLite database and answers queries over it. Bulk loads go
 * through reset(Dataset), which clears every table and then stores cells, nomenclature items with
 * their barcodes, and settings inside one transaction. Settings are written through the
 * InventoryOptions object, which is built with this storage and is told to invalidate after a
 * wipe. Reads build raw SQL in the nested QueryBuilder, which joins each item to its cell and
 * concatenates its barcodes, and then turn cursor rows into IndexedNomenclatureItem objects.
 * Public methods are synchronized on the instance, so calls from different threads run one at a
 * time.
 */
package tech.valrotia.inventory.engine.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import asap.api.thrift.inventory.AddressedStorageOptions;
import asap.api.thrift.inventory.AttributeDescriptor;
import asap.api.thrift.inventory.Cell;
import asap.api.thrift.inventory.InventorySession;
import asap.api.thrift.inventory.NomenclatureItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import tech.valrotia.inventory.App;
import tech.valrotia.inventory.engine.model.InventoryStorageContract.AttributesDescriptors;
import tech.valrotia.inventory.engine.model.InventoryStorageContract.Barcodes;
import tech.valrotia.inventory.engine.model.InventoryStorageContract.Cells;
import tech.valrotia.inventory.engine.model.InventoryStorageContract.Nomenclature;
import tech.valrotia.inventory.engine.model.InventoryStorageContract.Properties;
import tech.valrotia.inventory.engine.model.InventoryStorageContract.WeighableBarcodeMasks;
import tech.valrotia.inventory.engine.model.InventoryOptions.NomenclatureFilter;
import tech.valrotia.inventory.engine.model.serialization.Json;

public class InventoryStorage {
    /**
     * Every method takes its database from this one helper; SQLiteOpenHelper caches the opened
     * database, so the nested transactions started by setCells and setNomenclature during reset
     * run on the same connection as the outer one.
     */
    private InventoryStorageHelper helper = new InventoryStorageHelper(App.getContext());
    /**
     * Built with this storage; storeDataset writes dataset settings through it, and reset tells it
     * to invalidate after clearing tables.
     */
    private InventoryOptions options = new InventoryOptions(this);

    /**
     * Produces SQL strings only and never touches the database. String values from callers are
     * embedded as quoted literals after escape doubles their quotes, while ids are formatted as
     * plain numbers.
     */
    private static final class QueryBuilder {
        static final class Constants {
            static final String COLUMN_CELL_BARCODE = "cell_barcode";
            static final String COLUMN_CELL_DESCRIPTION = "cell_description";
            static final String COLUMN_BARCODES = "barcodes";
            static final String COLUMN_TOTAL = "total";
            /**
             * GROUP_CONCAT joins barcodes with this delimiter and extractNomenclatureItem splits
             * on it again, so a barcode that itself contained a newline would come back as two.
             */
            static final String BARCODES_DELIMITER = "\n";

            private Constants() {
            }
        }

        /**
         * Selects each item with its id duplicated as _id, the column Android cursor adapters
         * expect, plus the cell barcode and description from a LEFT JOIN so items without a cell
         * still appear with NULLs there. The barcode LEFT JOIN yields one row per barcode; GROUP
         * BY on the id folds them back into one row per item, and GROUP_CONCAT joins the barcodes,
         * giving NULL when the item has none. The lone %s is the WHERE slot that
         * buildNomenclatureQuery fills.
         */
        private static final String NOMENCLATURE_QUERY_TEMPLATE = "SELECT "
                + String.format("%s AS %s, ", Nomenclature.COLUMN_ID, "_id")
                + String.format("%s, ", Nomenclature.COLUMN_ID)
                + String.format("%s, ", Nomenclature.COLUMN_CELL_GUID)
                + String.format("%s, ", Nomenclature.COLUMN_ACTUAL_AMOUNT)
                + String.format("%s, ", Nomenclature.COLUMN_PLANNED_AMOUNT)
                + String.format("%s, ", Nomenclature.COLUMN_AMOUNT_DELTA)
                + String.format("%s, ", Nomenclature.COLUMN_WEIGHABLE)
                + String.format("%s, ", Nomenclature.COLUMN_ATTRIBUTES)
                + String.format("%s.%s AS %s, ", Cells.TABLE, Cells.COLUMN_BARCODE, Constants.COLUMN_CELL_BARCODE)
                + String.format("%s.%s AS %s, ", Cells.TABLE, Cells.COLUMN_DESCRIPTION, Constants.COLUMN_CELL_DESCRIPTION)
                + String.format("GROUP_CONCAT(%s.%s, '%s') AS %s ", Barcodes.TABLE, Barcodes.COLUMN_BARCODE, Constants.BARCODES_DELIMITER, Constants.COLUMN_BARCODES)
                + String.format("FROM %s ", Nomenclature.TABLE)
                + String.format("LEFT JOIN %s ON %s = %s.%s ", Cells.TABLE, Nomenclature.COLUMN_CELL_GUID, Cells.TABLE, Cells.COLUMN_GUID)
                + String.format("LEFT JOIN %s ON %s = %s.%s ", Barcodes.TABLE, Nomenclature.COLUMN_ID, Barcodes.TABLE, Barcodes.COLUMN_NOMENCLATURE_ID)
                + "%s "
                + String.format("GROUP BY %s", Nomenclature.COLUMN_ID);

        /**
         * The doubled %% survives this format as a single %s, so the finished template keeps two
         * slots: the summed expression first, then the WHERE clause. For example
         * buildNomenclatureTotalQuery("x", (String) null) gives SELECT SUM(x) AS total FROM the
         * nomenclature table with an empty tail.
         */
        private static final String NOMENCLATURE_TOTAL_QUERY_TEMPLATE = "SELECT "
                + String.format("SUM(%%s) AS %s ", Constants.COLUMN_TOTAL)
                + String.format("FROM %s ", Nomenclature.TABLE)
                + "%s";


        static String getNomenclature(NomenclatureFilter filter) {
            return getNomenclature(null, null, filter);
        }

        static String getNomenclature(String barcode) {
            return getNomenclature(barcode, null);
        }

        static String getNomenclature(String barcode, String cellBarcode) {
            return getNomenclature(barcode, cellBarcode, NomenclatureFilter.All);
        }

        /**
         * Collects up to three conditions and joins them with AND; with none, no WHERE is emitted
         * at all. The barcode matches through a subquery on the barcodes table rather than on the
         * joined rows, so GROUP_CONCAT still lists every barcode of a matching item, not only the
         * searched one. For example barcode 123, cell A1 and filter All give WHERE id IN (subquery
         * for '123') AND cell_barcode = 'A1'.
         */
        static String getNomenclature(String barcode, String cellBarcode, NomenclatureFilter filter) {
            List<String> where = new ArrayList<>();

            if (barcode != null) {
                where.add(String.format("%s IN (SELECT %s FROM %s WHERE %s = '%s')", Nomenclature.COLUMN_ID, Barcodes.COLUMN_NOMENCLATURE_ID, Barcodes.TABLE, Barcodes.COLUMN_BARCODE, escape(barcode)));
            }

            // Uses the cell_barcode alias from the select list; an item without a cell has NULL
            // there and never matches.
            if (cellBarcode != null) {
                where.add(String.format("%s = '%s'", Constants.COLUMN_CELL_BARCODE, escape(cellBarcode)));
            }

            String filterClause = buildNomenclatureFilterClause(filter);
            if (filterClause != null) {
                where.add(filterClause);
            }

            StringBuilder whereBuilder = new StringBuilder();
            for (int i = 0; i < where.size(); ++i) {
                if (i > 0) {
                    whereBuilder.append(" AND ");
                }
                whereBuilder.append(where.get(i));
            }

            return buildNomenclatureQuery(whereBuilder.length() == 0 ? null : whereBuilder.toString());
        }

        /**
         * The id is a long, so it is formatted directly without quotes or escaping.
         */
        static String getNomenclature(long id) {
            return buildNomenclatureQuery(String.format("%s = %s", Nomenclature.COLUMN_ID, id));
        }

        /**
         * Selects items whose id is at least the given id, so the item with that id qualifies
         * itself; callers read the first row. Each excluded cell adds one inequality on the item's
         * cell guid, and an empty array adds nothing.
         */
        static String getNextNomenclature(long id, NomenclatureFilter filter, Cell[] cellsToExclude) {
            StringBuilder where = new StringBuilder(String.format("%s >= %s", Nomenclature.COLUMN_ID, id));

            String filterClause = buildNomenclatureFilterClause(filter);
            if (filterClause != null) {
                where.append(String.format(" AND %s", filterClause));
            }

            for (Cell cellToExclude : cellsToExclude) {
                where.append(String.format(" AND %s != '%s'", Nomenclature.COLUMN_CELL_GUID, escape(cellToExclude.getGuid())));
            }

            return buildNomenclatureQuery(where.toString());
        }

        /**
         * Rows whose plan holds the undefined marker are left out so the marker never enters the
         * sum. With filter Unknown the added clause demands exactly that marker, so both
         * conditions together match no row.
         */
        static String getTotalPlannedAmount(NomenclatureFilter filter) {
            String where = String.format("%s != %s", Nomenclature.COLUMN_PLANNED_AMOUNT, tech.valrotia.inventory.supporting.Constants.UNDEFINED_PLAN_VALUE);

            String filterClause = buildNomenclatureFilterClause(filter);
            if (filterClause != null) {
                where += String.format(" AND %s", filterClause);
            }

            return buildNomenclatureTotalQuery(Nomenclature.COLUMN_PLANNED_AMOUNT, where);
        }

        /**
         * Sums the effective amount, the stored actual plus the recorded delta; for example actual
         * 5 with delta 2 counts as 7.
         */
        static String getTotalActualAmount(NomenclatureFilter filter) {
            return buildNomenclatureTotalQuery(String.format("%s + %s", Nomenclature.COLUMN_ACTUAL_AMOUNT, Nomenclature.COLUMN_AMOUNT_DELTA), filter);
        }

        /**
         * Sums actual plus delta minus plan, with an undefined plan counted as zero. For example
         * actual 5, delta 2 and plan 4 add 3, while the same item with the undefined marker as
         * plan adds 7.
         */
        static String getTotalActualAmountDelta(NomenclatureFilter filter) {
            return buildNomenclatureTotalQuery(String.format("%s + %s - (CASE WHEN %s = %s THEN 0 ELSE %s END)", Nomenclature.COLUMN_ACTUAL_AMOUNT, Nomenclature.COLUMN_AMOUNT_DELTA, Nomenclature.COLUMN_PLANNED_AMOUNT, tech.valrotia.inventory.supporting.Constants.UNDEFINED_PLAN_VALUE, Nomenclature.COLUMN_PLANNED_AMOUNT), filter);
        }

        private static String buildNomenclatureQuery(String where) {
            return String.format(NOMENCLATURE_QUERY_TEMPLATE, where == null ? "" : "WHERE " + where);
        }

        private static String buildNomenclatureTotalQuery(String columnName, NomenclatureFilter filter) {
            return buildNomenclatureTotalQuery(columnName, buildNomenclatureFilterClause(filter));
        }

        private static String buildNomenclatureTotalQuery(String columnName, String where) {
            return String.format(NOMENCLATURE_TOTAL_QUERY_TEMPLATE, columnName, where == null ? "" : "WHERE " + where);
        }

        /**
         * Excess and Deficit compare the effective amount, actual plus delta, against the plan.
         * Unknown matches the undefined plan marker, and Modified catches only positive deltas, so
         * a negative delta does not count as modified.
         */
        private static String buildNomenclatureFilterClause(NomenclatureFilter filter) {
            switch (filter) {
                case Excess:
                    return String.format("(%s + %s) > %s", Nomenclature.COLUMN_ACTUAL_AMOUNT, Nomenclature.COLUMN_AMOUNT_DELTA, Nomenclature.COLUMN_PLANNED_AMOUNT);
                case Deficit:
                    return String.format("(%s + %s) < %s", Nomenclature.COLUMN_ACTUAL_AMOUNT, Nomenclature.COLUMN_AMOUNT_DELTA, Nomenclature.COLUMN_PLANNED_AMOUNT);
                case Unknown:
                    return String.format("%s = %s", Nomenclature.COLUMN_PLANNED_AMOUNT, tech.valrotia.inventory.supporting.Constants.UNDEFINED_PLAN_VALUE);
                case Modified:
                    return String.format("%s > %s", Nomenclature.COLUMN_AMOUNT_DELTA, 0);
            }

            // Reached for All and for any value without a case above, meaning no extra condition.
            return null;
        }

        // Doubles single quotes so the value can be placed inside a quoted SQL literal.
        private static String escape(String value) {
            return value == null ? null : value.replace("'", "''");
        }
    }

    /**
     * Plain holder for a full load passed to reset(Dataset). Null cells, descriptor lists, masks
     * or addressed options are skipped, so nothing is stored for them after the wipe; nomenclature
     * has no such check and must be non-null because storeDataset passes it to setNomenclature,
     * which iterates it.
     */
    public static class Dataset {
        public Options options = new Options();
        public List<Cell> cells;
        public List<NomenclatureItem> nomenclature;
        public List<AttributeDescriptor> countableAttributesDescriptors;
        public List<AttributeDescriptor> weighableAttributesDescriptors;

        public static class Options {
            public String connectionSessionId;
            public InventorySession inventorySession;
            public byte decimalPlaces;
            public boolean allowUnknownBarcodes;
            public boolean allowPlanExcess;
            public boolean alwaysAllowFractionalAmount;
            public List<String> weighableBarcodeMasks;
            public AddressedStorageOptions addressedStorageOptions;
        }
    }

    private static InventoryStorage shared;

    public InventoryOptions getOptions() {
        return options;
    }

    /**
     * Clears all tables in one transaction and then invalidates the options object.
     */
    public synchronized void reset() throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();
        reset(db);
    }

    /**
     * Replaces the whole content atomically: if any insert throws, the outer transaction ends
     * without success and the wipe is rolled back with it.
     */
    public synchronized void reset(Dataset dataset) throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();
        reset(db, dataset);
    }

    private void reset(SQLiteDatabase db) throws Exception {
        db.beginTransaction();
        try {
            db.delete(Barcodes.TABLE, null, null);
            db.delete(Nomenclature.TABLE, null, null);
            db.delete(Cells.TABLE, null, null);
            db.delete(AttributesDescriptors.TABLE, null, null);
            db.delete(WeighableBarcodeMasks.TABLE, null, null);
            db.delete(Properties.TABLE, null, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs after the inner transaction ends; when called from reset(db, dataset) this still
        // happens inside the outer transaction, before storeDataset writes the new settings.
        options.invalidate();
    }

    private void reset(SQLiteDatabase db, Dataset dataset) throws Exception {
        db.beginTransaction();
        try {
            // A nested transaction on Android only records success when it ends; nothing is
            // committed until this outer transaction ends successfully.
            reset(db);
            storeDataset(db, dataset);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Session id and session are written even when null. setCells and setNomenclature are the
     * public methods; they open their own transactions, which nest inside the caller's, and
     * re-enter the instance lock that reset already holds.
     */
    private void storeDataset(SQLiteDatabase db, Dataset dataset) throws Exception {
        options.setConnectionSessionId(dataset.options.connectionSessionId);
        options.setInventorySession(dataset.options.inventorySession);

        if (dataset.cells != null) {
            setCells(dataset.cells);
        }

        setNomenclature(dataset.nomenclature);

        if (dataset.countableAttributesDescriptors != null) {
            options.setCountableAttributesDescriptors(dataset.countableAttributesDescriptors);
        }

        if (dataset.weighableAttributesDescriptors != null) {
            options.setWeighableAttributesDescriptors(dataset.weighableAttributesDescriptors);
        }

        // Primitive settings are always written, so a default Options gives zero decimal places
        // and every flag false.
        options.setDecimalPlaces(dataset.options.decimalPlaces);
        options.setAllowUnknownBarcodes(dataset.options.allowUnknownBarcodes);
        options.setAllowPlanExcess(dataset.options.allowPlanExcess);
        options.setAlwaysAllowFractionalAmount(dataset.options.alwaysAllowFractionalAmount);

        if (dataset.options.weighableBarcodeMasks != null) {
            options.setWeighableBarcodeMasks(dataset.options.weighableBarcodeMasks);
        }

        if (dataset.options.addressedStorageOptions != null) {
            options.setAddressedStorageOptions(dataset.options.addressedStorageOptions);
        }
    }

    /**
     * Looks a cell up by exact barcode through a bound argument and returns the first matching
     * row, or null when none matches.
     */
    public synchronized Cell getCell(String barcode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] columns = new String[]{Cells.COLUMN_GUID, Cells.COLUMN_BARCODE, Cells.COLUMN_DESCRIPTION};
        String selection = "barcode = ?";
        String[] selectionArgs = new String[]{barcode};

        try (Cursor c = db.query(Cells.TABLE, columns, selection, selectionArgs, null, null, null)) {
            if (c.moveToFirst()) {
                return new Cell(
                        c.getString(c.getColumnIndexOrThrow(Cells.COLUMN_GUID)),
                        c.getString(c.getColumnIndexOrThrow(Cells.COLUMN_BARCODE)),
                        c.getString(c.getColumnIndexOrThrow(Cells.COLUMN_DESCRIPTION))
                );
            }
        }

        return null;
    }

    /**
     * Replaces every cell in one transaction; a failing insert throws from insertOrThrow and rolls
     * back the delete too, leaving the old cells. Nomenclature rows keep their cell guids, so an
     * item pointing at a removed cell then joins to a NULL barcode and description.
     */
    public synchronized void setCells(List<Cell> cells) throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(Cells.TABLE, null, null);

            for (Cell c : cells) {
                storeCell(db, c);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void storeCell(SQLiteDatabase db, Cell cell) {
        ContentValues values = new ContentValues();
        values.put(Cells.COLUMN_GUID, cell.getGuid());
        values.put(Cells.COLUMN_BARCODE, cell.getBarcode());
        values.put(Cells.COLUMN_DESCRIPTION, cell.getDescription());

        db.insertOrThrow(Cells.TABLE, null, values);
    }

    public synchronized List<IndexedNomenclatureItem> getNomenclature() throws Exception {
        return getNomenclature(NomenclatureFilter.All);
    }

    /**
     * The cursor is closed by try-with-resources once every row has been copied into the list.
     */
    public synchronized List<IndexedNomenclatureItem> getNomenclature(NomenclatureFilter filter) throws Exception {
        try (Cursor c = getNomenclatureCursor(filter)) {
            return getNomenclature(c);
        }
    }

    public synchronized List<IndexedNomenclatureItem> getNomenclature(String barcode) throws Exception {
        try (Cursor c = getNomenclatureCursor(barcode)) {
            return getNomenclature(c);
        }
    }

    public synchronized List<IndexedNomenclatureItem> getNomenclature(String barcode, String cellBarcode) throws Exception {
        try (Cursor c = getNomenclatureCursor(barcode, cellBarcode)) {
            return getNomenclature(c);
        }
    }

    public synchronized List<IndexedNomenclatureItem> getNomenclature(String barcode, String cellBarcode, NomenclatureFilter filter) throws Exception {
        try (Cursor c = getNomenclatureCursor(barcode, cellBarcode, filter)) {
            return getNomenclature(c);
        }
    }

    /**
     * Returns null when no item has this id.
     */
    public synchronized IndexedNomenclatureItem getNomenclatureItem(long id) throws Exception {
        try (Cursor c = getNomenclatureCursor(id)) {
            if (c.moveToFirst()) {
                return extractNomenclatureItem(c);
            }
        }

        return null;
    }

    public synchronized IndexedNomenclatureItem getNextNomenclatureItem(long id) throws Exception {
        return getNextNomenclatureItem(id, NomenclatureFilter.All);
    }

    public synchronized IndexedNomenclatureItem getNextNomenclatureItem(long id, NomenclatureFilter filter) throws Exception {
        return getNextNomenclatureItem(id, filter, new Cell[]{});
    }

    /**
     * Returns the first row of the next-item query, or null when nothing remains at or after id.
     * Passing the id of the current item returns that item again, so moving past it needs a larger
     * id.
     */
    public synchronized IndexedNomenclatureItem getNextNomenclatureItem(long id, NomenclatureFilter filter, Cell[] cellsToExclude) throws Exception {
        try (Cursor c = getNextNomenclatureCursor(id, filter, cellsToExclude)) {
            if (c.moveToFirst()) {
                return extractNomenclatureItem(c);
            }
        }

        return null;
    }

    /**
     * Reads from the cursor's current position with moveToNext, so a fresh cursor, positioned
     * before the first row, is read in full, while one already moved is read only from its next
     * row.
     */
    private List<IndexedNomenclatureItem> getNomenclature(Cursor c) throws Exception {
        List<IndexedNomenclatureItem> items = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            items.add(extractNomenclatureItem(c));
        }

        return items;
    }

    /**
     * Cursor methods hand the open cursor to the caller, who must close it; the instance lock
     * covers only the query call, not later reads from the cursor.
     */
    public synchronized Cursor getNomenclatureCursor() {
        return getNomenclatureCursor(NomenclatureFilter.All);
    }

    public synchronized Cursor getNomenclatureCursor(NomenclatureFilter filter) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(QueryBuilder.getNomenclature(filter), null);
    }

    public synchronized Cursor getNomenclatureCursor(String barcode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(QueryBuilder.getNomenclature(barcode), null);
    }

    public synchronized Cursor getNomenclatureCursor(String barcode, String cellBarcode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(QueryBuilder.getNomenclature(barcode, cellBarcode), null);
    }

    public synchronized Cursor getNomenclatureCursor(String barcode, String cellBarcode, NomenclatureFilter filter) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(QueryBuilder.getNomenclature(barcode, cellBarcode, filter), null);
    }

    public synchronized Cursor getNomenclatureCursor(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(QueryBuilder.getNomenclature(id), null);
    }

    public synchronized Cursor getNextNomenclatureCursor(long id, NomenclatureFilter filter, Cell[] cellsToExclude) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(QueryBuilder.getNextNomenclature(id, filter, cellsToExclude), null);
    }

    public synchronized IndexedNomenclatureItem extractNomenclatureItem(Cursor c) throws Exception {
        return extractNomenclatureItem(c, false);
    }

    /**
     * Reads the id and the three amounts from every row. Lightweight mode skips barcodes, the
     * weighable flag, attributes and the cell, filling an empty set, false and an empty list, so
     * it needs only those four columns. Full mode splits the concatenated barcodes, so "111\n222"
     * becomes {111, 222}, parses the weighable text written by Boolean.toString and deserializes
     * the attribute JSON.
     */
    public synchronized IndexedNomenclatureItem extractNomenclatureItem(Cursor c, boolean lightweight) throws Exception {
        long id = c.getLong(c.getColumnIndexOrThrow(Nomenclature.COLUMN_ID));
        long actualAmount = c.getLong(c.getColumnIndexOrThrow(Nomenclature.COLUMN_ACTUAL_AMOUNT));
        long plannedAmount = c.getLong(c.getColumnIndexOrThrow(Nomenclature.COLUMN_PLANNED_AMOUNT));
        long amountDelta = c.getLong(c.getColumnIndexOrThrow(Nomenclature.COLUMN_AMOUNT_DELTA));

        IndexedNomenclatureItem item;
        if (lightweight) {
            item = new IndexedNomenclatureItem(id,
                    new HashSet<>(),
                    actualAmount,
                    plannedAmount,
                    amountDelta,
                    false,
                    new ArrayList<>()
            );
        } else {
            String barcodes = c.getString(c.getColumnIndexOrThrow(QueryBuilder.Constants.COLUMN_BARCODES));
            String weighable = c.getString(c.getColumnIndexOrThrow(Nomenclature.COLUMN_WEIGHABLE));
            String attributes = c.getString(c.getColumnIndexOrThrow(Nomenclature.COLUMN_ATTRIBUTES));

            item = new IndexedNomenclatureItem(id,
                    barcodes != null ? new HashSet(Arrays.asList(barcodes.split(QueryBuilder.Constants.BARCODES_DELIMITER))) : new HashSet<>(),
                    actualAmount,
                    plannedAmount,
                    amountDelta,
                    Boolean.parseBoolean(weighable),
                    Json.Attributes.deserialize(attributes)
            );

            String cellGuid = c.getString(c.getColumnIndexOrThrow(Nomenclature.COLUMN_CELL_GUID));
            // A cell is attached only when the item has a cell guid; its barcode and description
            // come from the LEFT JOIN and are null if the guid matches no stored cell.
            if (cellGuid != null) {
                String cellBarcode = c.getString(c.getColumnIndexOrThrow(QueryBuilder.Constants.COLUMN_CELL_BARCODE));
                String cellDescription = c.getString(c.getColumnIndexOrThrow(QueryBuilder.Constants.COLUMN_CELL_DESCRIPTION));
                item.setCell(new Cell(cellGuid, cellBarcode, cellDescription));
            }
        }

        return item;
    }

    /**
     * Clears barcodes and items together and reinserts each item with its barcodes in one
     * transaction, so a failure keeps the previous list. Cells are left as they are.
     */
    public synchronized void setNomenclature(List<NomenclatureItem> items) throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(Barcodes.TABLE, null, null);
            db.delete(Nomenclature.TABLE, null, null);

            for (NomenclatureItem i : items) {
                storeNomenclatureItem(db, i);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Its own transaction commits the item row and its barcode rows together. A failure propagates
     * as an exception, so the initial undefined id is not what the caller gets back.
     */
    public synchronized long addNomenclatureItem(NomenclatureItem item) throws Exception {
        long id = tech.valrotia.inventory.supporting.Constants.UNDEFINED_IDENTIFIER_VALUE;

        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            id = storeNomenclatureItem(db, item);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return id;
    }

    /**
     * Writes back only the amount delta and, when set, the cell guid; actual and planned amounts,
     * barcodes and attributes stay as stored. A single update needs no transaction, and an id that
     * matches no row changes nothing without any error.
     */
    public synchronized void updateNomenclatureItem(IndexedNomenclatureItem item) {
        ContentValues values = new ContentValues();

        if (item.isSetCell()) {
            values.put(Nomenclature.COLUMN_CELL_GUID, item.getCell().getGuid());
        }

        values.put(Nomenclature.COLUMN_AMOUNT_DELTA, item.getAmountDelta());

        SQLiteDatabase db = helper.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = new String[]{Long.toString(item.getIdentifier())};
        db.update(Nomenclature.TABLE, values, whereClause, whereArgs);
    }

    /**
     * The row id returned by the insert becomes the nomenclature reference on each barcode row.
     * Weighable is stored as the text true or false and attributes as JSON, matching how
     * extractNomenclatureItem reads them back. Without a cell the guid column is left out of the
     * insert.
     */
    private long storeNomenclatureItem(SQLiteDatabase db, NomenclatureItem item) throws Exception {
        ContentValues values = new ContentValues();

        if (item.isSetCell()) {
            values.put(Nomenclature.COLUMN_CELL_GUID, item.getCell().getGuid());
        }

        values.put(Nomenclature.COLUMN_ACTUAL_AMOUNT, item.getActualAmount());
        values.put(Nomenclature.COLUMN_PLANNED_AMOUNT, item.getPlannedAmount());
        values.put(Nomenclature.COLUMN_AMOUNT_DELTA, item.getAmountDelta());
        values.put(Nomenclature.COLUMN_WEIGHABLE, Boolean.toString(item.isWeighable()));
        values.put(Nomenclature.COLUMN_ATTRIBUTES, Json.Attributes.serialize(item.getAttributes()));

        long id = db.insertOrThrow(Nomenclature.TABLE, null, values);
        if (id < 0) {
            throw new Exception("Nomenclature item insertion failed.");
        }

        for (String barcode : item.getBarcodes()) {
            storeBarcode(db, barcode, id);
        }

        return id;
    }

    private void storeBarcode(SQLiteDatabase db, String barcode, long nomenclatureItemId) {
        ContentValues values = new ContentValues();
        values.put(Barcodes.COLUMN_BARCODE, barcode);
        values.put(Barcodes.COLUMN_NOMENCLATURE_ID, nomenclatureItemId);

        db.insertOrThrow(Barcodes.TABLE, null, values);
    }

    /**
     * Moves to the single aggregate row and reads the total column; an aggregate query without
     * GROUP BY returns one row even when no items match. It is private and reached only through
     * the synchronized total methods.
     */
    private long getTotal(String query) {
        SQLiteDatabase db = helper.getReadableDatabase();

        try (Cursor c = db.rawQuery(query, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndexOrThrow(QueryBuilder.Constants.COLUMN_TOTAL));
        }
    }

    public synchronized long getTotalPlannedAmount() {
        return getTotalPlannedAmount(NomenclatureFilter.All);
    }

    public synchronized long getTotalPlannedAmount(NomenclatureFilter filter) {
        return getTotal(QueryBuilder.getTotalPlannedAmount(filter));
    }

    public synchronized long getTotalActualAmount() {
        return getTotalActualAmount(NomenclatureFilter.All);
    }

    public synchronized long getTotalActualAmount(NomenclatureFilter filter) {
        return getTotal(QueryBuilder.getTotalActualAmount(filter));
    }

    public synchronized long getTotalActualAmountDelta() {
        return getTotalActualAmountDelta(NomenclatureFilter.All);
    }

    public synchronized long getTotalActualAmountDelta(NomenclatureFilter filter) {
        return getTotal(QueryBuilder.getTotalActualAmountDelta(filter));
    }

    /**
     * Returns the stored value for the id, or null when none is stored.
     */
    public synchronized String getOption(String id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] columns = new String[]{Properties.COLUMN_VALUE};
        String selection = "id = ?";
        String[] selectionArgs = new String[]{id};

        try (Cursor c = db.query(Properties.TABLE, columns, selection, selectionArgs, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndexOrThrow(Properties.COLUMN_VALUE));
            }
        }

        return null;
    }

    /**
     * The value comes before the id in the parameter list. A null value deletes the option instead
     * of storing it; otherwise the row goes through insertOrThrow, so any insert error is thrown
     * to the caller.
     */
    public synchronized void setOption(String value, String id) {
        if (value == null) {
            resetOption(id);
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Properties.COLUMN_KEY, id);
        values.put(Properties.COLUMN_VALUE, value);

        db.insertOrThrow(Properties.TABLE, null, values);
    }

    /**
     * Deleting an id that is not stored matches no rows and leaves the table unchanged.
     */
    public synchronized void resetOption(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();

        String whereClause = "id = ?";
        String[] whereArgs = new String[]{id};

        db.delete(Properties.TABLE, whereClause, whereArgs);
    }
}
