/*
 * Creates and resets the SQLite schema for the inventory database through Android's
 * SQLiteOpenHelper, using names from InventoryStorageContract. The framework calls onConfigure on
 * each open, then onCreate for a new file or onUpgrade or onDowngrade when the stored version
 * differs from DATABASE_VERSION. Any version mismatch in either direction drops every table and
 * builds the schema again. Foreign key enforcement is switched on for every connection, which
 * makes the barcode to item and item to cell references binding.
 */
package tech.valrotia.inventory.engine.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class InventoryStorageHelper extends SQLiteOpenHelper {

    /**
     * Changing this number makes the next open run onUpgrade or onDowngrade, and both erase all
     * stored data.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "InventoryStorage.db";

    /**
     * Each barcode row must point to an existing item row once foreign keys are enabled, and one
     * item may have several barcodes.
     */
    private static final String CREATE_BARCODES_TABLE =
            "CREATE TABLE " + InventoryStorageContract.Barcodes.TABLE + " (" +
                    InventoryStorageContract.Barcodes.COLUMN_BARCODE + " TEXT    NOT NULL, " +
                    InventoryStorageContract.Barcodes.COLUMN_NOMENCLATURE_ID + " INTEGER NOT NULL REFERENCES "
                    + InventoryStorageContract.Nomenclature.TABLE + "(" + InventoryStorageContract.Nomenclature.COLUMN_ID + ")" +
                    ")";

    private static final String DROP_BARCODES_TABLE =
            "DROP TABLE IF EXISTS " + InventoryStorageContract.Barcodes.TABLE;

    private static final String CREATE_BARCODES_TABLE_INDEX =
            "CREATE INDEX " + InventoryStorageContract.Barcodes.INDEX_BARCODE + " ON " + InventoryStorageContract.Barcodes.TABLE +
                    " (" + InventoryStorageContract.Barcodes.COLUMN_BARCODE + ")";

    private static final String DROP_BARCODES_TABLE_INDEX =
            "DROP INDEX IF EXISTS " + InventoryStorageContract.Barcodes.INDEX_BARCODE;

    /**
     * Amounts are stored as INTEGER, and weighable and attributes as TEXT, so callers convert to
     * and from these column types.
     */
    private static final String CREATE_NOMENCLATURE_TABLE =
            "CREATE TABLE " + InventoryStorageContract.Nomenclature.TABLE + " (" +
                    InventoryStorageContract.Nomenclature.COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    InventoryStorageContract.Nomenclature.COLUMN_CELL_GUID + " TEXT REFERENCES " + InventoryStorageContract.Cells.TABLE +
                    "(" + InventoryStorageContract.Cells.COLUMN_GUID + ")" + ", " +
                    InventoryStorageContract.Nomenclature.COLUMN_ACTUAL_AMOUNT + " INTEGER NOT NULL, " +
                    InventoryStorageContract.Nomenclature.COLUMN_PLANNED_AMOUNT + " INTEGER NOT NULL, " +
                    InventoryStorageContract.Nomenclature.COLUMN_AMOUNT_DELTA + " INTEGER NOT NULL, " +
                    InventoryStorageContract.Nomenclature.COLUMN_WEIGHABLE + " TEXT    NOT NULL, " +
                    InventoryStorageContract.Nomenclature.COLUMN_ATTRIBUTES + " TEXT    NOT NULL" +
                    ")";

    private static final String DROP_NOMENCLATURE_TABLE =
            "DROP TABLE IF EXISTS " + InventoryStorageContract.Nomenclature.TABLE;

    private static final String CREATE_CELLS_TABLE =
            "CREATE TABLE " + InventoryStorageContract.Cells.TABLE + " (" +
                    InventoryStorageContract.Cells.COLUMN_GUID + " TEXT NOT NULL PRIMARY KEY, " +
                    InventoryStorageContract.Cells.COLUMN_BARCODE + " TEXT NOT NULL UNIQUE, " +
                    InventoryStorageContract.Cells.COLUMN_DESCRIPTION + " TEXT NOT NULL" +
                    ")";

    private static final String DROP_CELLS_TABLE =
            "DROP TABLE IF EXISTS " + InventoryStorageContract.Cells.TABLE;

    private static final String CREATE_CELLS_TABLE_INDEX =
            "CREATE INDEX " + InventoryStorageContract.Cells.INDEX_BARCODE + " ON " + InventoryStorageContract.Cells.TABLE +
                    " (" + InventoryStorageContract.Cells.COLUMN_BARCODE + ")";

    private static final String DROP_CELLS_TABLE_INDEX =
            "DROP INDEX IF EXISTS " + InventoryStorageContract.Cells.INDEX_BARCODE;

    private static final String CREATE_ATTRIBUTES_DESCRIPTORS_TABLE =
            "CREATE TABLE " + InventoryStorageContract.AttributesDescriptors.TABLE + " (" +
                    InventoryStorageContract.AttributesDescriptors.COLUMN_INDEX + " INTEGER NOT NULL," +
                    InventoryStorageContract.AttributesDescriptors.COLUMN_NAME + " TEXT    NOT NULL," +
                    InventoryStorageContract.AttributesDescriptors.COLUMN_PRIMARY + " INTEGER NOT NULL," +
                    InventoryStorageContract.AttributesDescriptors.COLUMN_TARGET + " INTEGER NOT NULL" +
                    ")";

    private static final String DROP_ATTRIBUTES_DESCRIPTORS_TABLE =
            "DROP TABLE IF EXISTS " + InventoryStorageContract.AttributesDescriptors.TABLE;

    private static final String CREATE_WEIGHABLE_BARCODE_MASKS_TABLE =
            "CREATE TABLE " + InventoryStorageContract.WeighableBarcodeMasks.TABLE + " (" +
                    InventoryStorageContract.WeighableBarcodeMasks.COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    InventoryStorageContract.WeighableBarcodeMasks.COLUMN_RAW + " TEXT    NOT NULL" +
                    ")";

    private static final String DROP_WEIGHABLE_BARCODE_MASKS_TABLE =
            "DROP TABLE IF EXISTS " + InventoryStorageContract.WeighableBarcodeMasks.TABLE;

    /**
     * ON CONFLICT REPLACE makes an insert with an existing key replace the old row, so writing an
     * option acts as an upsert and each key has at most one value.
     */
    private static final String CREATE_PROPERTIES_TABLE =
            "CREATE TABLE " + InventoryStorageContract.Properties.TABLE + " (" +
                    InventoryStorageContract.Properties.COLUMN_KEY + " TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE," +
                    InventoryStorageContract.Properties.COLUMN_VALUE + " TEXT" +
                    ")";

    private static final String DROP_PROPERTIES_TABLE =
            "DROP TABLE IF EXISTS " + InventoryStorageContract.Properties.TABLE;

    InventoryStorageHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite resolves REFERENCES targets when rows are written, not when tables are created,
        // so barcodes can be created before nomenclature and nomenclature before cells.
        db.execSQL(CREATE_BARCODES_TABLE);
        db.execSQL(CREATE_BARCODES_TABLE_INDEX);
        db.execSQL(CREATE_NOMENCLATURE_TABLE);
        db.execSQL(CREATE_CELLS_TABLE);
        db.execSQL(CREATE_CELLS_TABLE_INDEX);
        db.execSQL(CREATE_ATTRIBUTES_DESCRIPTORS_TABLE);
        db.execSQL(CREATE_WEIGHABLE_BARCODE_MASKS_TABLE);
        db.execSQL(CREATE_PROPERTIES_TABLE);
    }

    // Any version change discards the stored data and recreates the schema
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables that hold references are dropped before the tables they point to, because with
        // foreign keys on a DROP TABLE deletes its rows first and dropping a referenced table
        // while referencing rows exist would fail.
        db.execSQL(DROP_BARCODES_TABLE);
        // Dropping a table also removes its indexes, so IF EXISTS keeps this statement from
        // failing once the index has gone with its table.
        db.execSQL(DROP_BARCODES_TABLE_INDEX);
        db.execSQL(DROP_NOMENCLATURE_TABLE);
        db.execSQL(DROP_CELLS_TABLE);
        db.execSQL(DROP_CELLS_TABLE_INDEX);
        db.execSQL(DROP_ATTRIBUTES_DESCRIPTORS_TABLE);
        db.execSQL(DROP_WEIGHABLE_BARCODE_MASKS_TABLE);
        db.execSQL(DROP_PROPERTIES_TABLE);
        // Rebuilds the empty schema in the same transaction the framework opened for the version
        // change.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper throws on downgrade by default; routing it here wipes and recreates the
        // schema instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs before onCreate and onUpgrade, so the REFERENCES constraints are enforced during
        // those callbacks as well as in normal use.
        db.setForeignKeyConstraintsEnabled(true);
    }
}
