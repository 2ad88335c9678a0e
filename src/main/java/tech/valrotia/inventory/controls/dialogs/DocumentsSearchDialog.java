/*
 * Search dialog with a single code field, whose text is read through getCode and replaced through
 * setCode.
 */
package tech.valrotia.inventory.controls.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import tech.valrotia.inventory.R;

public abstract class DocumentsSearchDialog extends SearchDialog {
    /**
     * Assigned in buildLayout, which runs during the superclass constructor. Because the field has
     * no initializer, it keeps that value afterwards.
     */
    private EditText codeEditText;

    public DocumentsSearchDialog(Context context) {
        super(context);
    }

    @Override
    protected View buildLayout(Context context) {
        View view = View.inflate(context, R.layout.dialog_documents_search, null);
        codeEditText = view.findViewById(R.id.code_edit_text);
        codeEditText.setText("");
        return view;
    }

    public String getCode() {
        return codeEditText.getText().toString();
    }

    public void setCode(String code) {
        codeEditText.setText(code);
        // Selecting the new text lets the next typed input replace it.
        codeEditText.selectAll();
    }
}
