/*
 * Search dialog with a nomenclature barcode field and a cell barcode field; the cell field is
 * shown only in ADDRESSED mode. The superclass constructor builds the layout before this
 * constructor sets the mode, so setMode applies the visibility again.
 */
package tech.valrotia.inventory.controls.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import tech.valrotia.inventory.R;

public abstract class NomenclatureSearchDialog extends SearchDialog {
    private Mode mode;
    private EditText nomenclatureBarcodeEditText;
    private EditText cellBarcodeEditText;

    public NomenclatureSearchDialog(Context context, Mode mode) {
        super(context);
        // buildLayout has already run with mode still null, which hid the cell field. This call
        // applies the given mode.
        setMode(mode);
    }

    @Override
    protected View buildLayout(Context context) {
        View view = View.inflate(context, R.layout.dialog_nomenclature_search, null);
        nomenclatureBarcodeEditText = view.findViewById(R.id.nomenclature_barcode_edit_text);
        nomenclatureBarcodeEditText.setText("");
        cellBarcodeEditText = view.findViewById(R.id.cell_barcode_edit_text);
        cellBarcodeEditText.setText("");
        updateLayout();
        return view;
    }

    private void updateLayout() {
        // Any mode other than ADDRESSED, including null, hides the field with GONE, so it also
        // takes up no space.
        cellBarcodeEditText.setVisibility(mode == Mode.ADDRESSED ? View.VISIBLE : View.GONE);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        updateLayout();
    }

    public String getNomenclatureBarcode() {
        return nomenclatureBarcodeEditText.getText().toString();
    }

    public void setNomenclatureBarcode(String barcode) {
        nomenclatureBarcodeEditText.setText(barcode);
    }

    public String getCellBarcode() {
        return cellBarcodeEditText.getText().toString();
    }

    public void setCellBarcode(String barcode) {
        cellBarcodeEditText.setText(barcode);
    }

    public enum Mode {
        REGULAR,
        ADDRESSED
    }
}
