/*
 * Holds the SQLite table, column and index names shared by the schema helper and the code that
 * reads and writes the inventory database. Each nested class groups the names for one table and
 * cannot be instantiated, so its constants are only reached statically. Keeping the names here
 * lets the CREATE and DROP statements and the queries use the same strings.
 */
package tech.valrotia.inventory.engine.model;

final class InventoryStorageContract {

    private InventoryStorageContract() {
    }

    static final class Nomenclature {
        static final String TABLE = "nomenclature";

        /**
         * Row key that Barcodes.COLUMN_NOMENCLATURE_ID references; the helper declares it as an
         * autoincrement primary key.
         */
        static final String COLUMN_ID = "id";
        /**
         * Optional link to Cells.COLUMN_GUID; the helper leaves this column nullable.
         */
        static final String COLUMN_CELL_GUID = "cell_guid";
        static final String COLUMN_ACTUAL_AMOUNT = "actual_amount";
        static final String COLUMN_PLANNED_AMOUNT = "planned_amount";
        static final String COLUMN_AMOUNT_DELTA = "amount_delta";
        static final String COLUMN_WEIGHABLE = "weighable";
        static final String COLUMN_ATTRIBUTES = "attributes";

        private Nomenclature() {
        }
    }

    static final class Barcodes {
        static final String TABLE = "barcodes";

        static final String COLUMN_BARCODE = "barcode";
        /**
         * Points at Nomenclature.COLUMN_ID, so one item can own many barcode rows.
         */
        static final String COLUMN_NOMENCLATURE_ID = "nomenclature_id";

        static final String INDEX_BARCODE = "idx_barcodes_barcode";

        private Barcodes() {
        }
    }

    static final class Cells {
        static final String TABLE = "cells";

        /**
         * Text primary key that Nomenclature.COLUMN_CELL_GUID references.
         */
        static final String COLUMN_GUID = "guid";
        static final String COLUMN_BARCODE = "barcode";
        static final String COLUMN_DESCRIPTION = "description";

        static final String INDEX_BARCODE = "idx_cells_barcode";

        private Cells() {
        }
    }

    static final class AttributesDescriptors {
        static final String TABLE = "attributes_descriptors";

        /**
         * Named idx; a column called index would need quoting, since INDEX is an SQL keyword.
         */
        static final String COLUMN_INDEX = "idx";
        static final String COLUMN_NAME = "name";
        static final String COLUMN_PRIMARY = "is_primary";
        static final String COLUMN_TARGET = "target";

        private AttributesDescriptors() {
        }
    }

    static final class WeighableBarcodeMasks {
        static final String TABLE = "weighable_barcode_masks";

        static final String COLUMN_ID = "id";
        static final String COLUMN_RAW = "raw";

        private WeighableBarcodeMasks() {
        }
    }

    static final class Properties {
        static final String TABLE = "properties";

        /**
         * The key column is named id, not key; queries must use this constant rather than guess
         * the name.
         */
        static final String COLUMN_KEY = "id";
        static final String COLUMN_VALUE = "value";

        private Properties() {
        }
    }
}
