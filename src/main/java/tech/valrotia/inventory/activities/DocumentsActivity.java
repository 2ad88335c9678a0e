/*
 * Shows the inventory documents of one profile, lets the user narrow them by code and starts an
 * inventory on a chosen document. The profile arrives as a serialized intent extra.
 * GetInventoryDocumentsTask fetches the documents and their attribute descriptors into two lists,
 * which updateDocumentsList hands to the inner adapter, filtered by the search pattern when one is
 * set. Picking a document asks for confirmation, then FetchInventoryDataTask loads its data and
 * InventoryActivity is launched. A flag in Configuration.Temporary makes onResume reload the list
 * once if automatic refresh is enabled, and while a search is active the first back or up press
 * clears it instead of leaving.
 */
package tech.valrotia.inventory.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import asap.api.thrift.accounting.InventoryProfile;
import asap.api.thrift.accounting.User;
import asap.api.thrift.inventory.AttributeDescriptor;
import asap.api.thrift.inventory.FetchInventoryDataResponse;
import asap.api.thrift.inventory.GetInventoryDocumentsResponse;
import asap.api.thrift.inventory.InventoryDocument;
import asap.api.thrift.inventory.InventorySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tech.valrotia.inventory.App;
import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.api.FetchInventoryDataTask;
import tech.valrotia.inventory.api.GetInventoryDocumentsTask;
import tech.valrotia.inventory.controls.dialogs.DocumentsSearchDialog;
import tech.valrotia.inventory.engine.supporting.Attribute;
import tech.valrotia.inventory.supporting.Remote;

public class DocumentsActivity extends InventoryActivityBase {
    /**
     * Key in the process-wide Temporary store; the flag stays set until onResume consumes it.
     */
    private static String KEY_REFRESH_DOCUMENTS_ON_START =
            "DocumentsActivity.refresh_documents_on_start";

    /**
     * Milliseconds that onResume waits, with touches blocked, before the automatic reload.
     */
    private static long AUTOMATIC_REFRESH_DOCUMENTS_DELAY = 200L;

    private DocumentsListAdapter documentsListAdapter;
    private TextView documentsListPlaceholder;

    private InventoryProfile profile;
    /**
     * Replaced by the response lists on each successful fetch and emptied in place by
     * clearDocuments. When no search is active the adapter holds this same list object.
     */
    private List<InventoryDocument> documents = new ArrayList<>();
    private List<AttributeDescriptor> attributeDescriptors = new ArrayList<>();

    /**
     * Null means no search. updateSearchOptions turns an empty pattern into null, so an empty
     * string is never stored here.
     */
    private String documentCodeSearchPattern;

    /**
     * Public and static, so any code in the app can request a reload for the next time this
     * activity resumes.
     */
    public static void setNeedRefreshDocuments() {
        Configuration.Temporary.set(KEY_REFRESH_DOCUMENTS_ON_START, true);
    }

    private static void resetNeedRefreshDocuments() {
        Configuration.Temporary.set(KEY_REFRESH_DOCUMENTS_ON_START, false);
    }

    /**
     * set(key, true) autoboxes to the shared Boolean.TRUE instance, so this identity check holds
     * for values set here. An absent key or false reads as no refresh.
     */
    private static boolean needRefreshDocuments() {
        return Configuration.Temporary.get(KEY_REFRESH_DOCUMENTS_ON_START) == Boolean.TRUE;
    }

    /**
     * The profile travels under the "profile" extra, which extractProfile reads back with the same
     * key. If only one side were renamed, the activity would fall back to an empty profile.
     */
    public static Intent getLaunchingIntent(final Context context, final InventoryProfile profile) {
        final Intent intent = new Intent(context, DocumentsActivity.class);
        intent.putExtra("profile", profile);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);

        profile = extractProfile(getIntent());

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (profile.isSetDescription() && !profile.getDescription().isEmpty()) {
                bar.setSubtitle(profile.getDescription());
            }
        }

        documentsListAdapter = new DocumentsListAdapter(this);

        documentsListPlaceholder =
                findViewById(R.id.inventory_documents_list_placeholder_text_view);

        final ListView inventoryDocumentsListView =
                findViewById(R.id.inventory_documents_list);
        // The placeholder becomes the list's empty view, so it appears whenever the adapter
        // reports zero items. updateDocumentsList switches its text between a no-documents message
        // and a no-search-results message.
        inventoryDocumentsListView.setEmptyView(documentsListPlaceholder);
        inventoryDocumentsListView.setAdapter(documentsListAdapter);
        inventoryDocumentsListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        onListItemClick(position);
                    }
                });

        // No fetch happens here. The list stays empty until a refresh comes from onRefreshClick or
        // from the flag in onResume.
        updateTitle();
        updateDocumentsList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before it is acted on, so each request causes at most one reload,
        // and it is consumed even when automatic refresh is off.
        if (needRefreshDocuments()) {
            resetNeedRefreshDocuments();
            if (Configuration.DocumentsFiltering.isAutomaticRefreshEnabled()) {
                clearDocuments();
                // The window ignores touches during the delay, so the emptied screen takes no
                // input. The runnable turns touches back on before starting the fetch.
                setInteractionEnabled(false);
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                setInteractionEnabled(true);
                                refreshDocuments();
                            }
                        },
                        AUTOMATIC_REFRESH_DOCUMENTS_DELAY);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up first drops an active search and stays on this screen; with no search active it
        // finishes the activity.
        if (resetSearchOptions()) {
            return true;
        }
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (resetSearchOptions()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Toggles FLAG_NOT_TOUCHABLE on the whole window. Every disable needs a matching enable, or
     * the screen stays unresponsive.
     */
    private void setInteractionEnabled(final boolean enabled) {
        if (enabled) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private InventoryProfile extractProfile(final Intent intent) {
        final InventoryProfile profile = (InventoryProfile) intent.getSerializableExtra("profile");
        // A missing extra yields a profile built from two empty strings, so later calls on profile
        // do not hit null.
        return (profile == null ? new InventoryProfile("", "") : profile);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_documents, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                showSearchDialog();
                return true;
            case R.id.action_settings:
                showSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The active search pattern is kept, so the fetched documents are shown filtered by it.
     */
    public void onRefreshClick(final View v) {
        refreshDocuments();
    }

    private void onListItemClick(final int position) {
        // The position indexes the adapter's current list, which is the filtered copy during a
        // search, so the tapped row and the returned document match.
        final InventoryDocument document = (InventoryDocument) documentsListAdapter.getItem(position);
        initiateInventory(document);
    }

    private void updateTitle() {
        if (documentCodeSearchPattern != null) {
            setTitle(R.string.activity_documents_search_result_title);
        } else {
            setTitle(profile.getName());
        }
    }

    /**
     * Filtering is a case-insensitive substring match on the code: pattern "ab" matches the codes
     * "AB-12" and "xaby". Without a pattern the adapter gets the activity's own list, not a copy.
     */
    private void updateDocumentsList() {
        final List<InventoryDocument> documents;
        if (documentCodeSearchPattern == null) {
            documents = this.documents;
        } else {
            documents = new ArrayList<>();
            for (final InventoryDocument document : this.documents) {
                if (document.getCode()
                            .toLowerCase()
                            .contains(documentCodeSearchPattern.toLowerCase())) {
                    documents.add(document);
                }
            }
        }
        documentsListPlaceholder.setText(
                documentCodeSearchPattern == null
                        ? R.string.activity_documents_no_inventory_documents
                        : R.string.activity_nomenclature_search_result_empty);
        documentsListAdapter.refresh(documents, attributeDescriptors);
    }

    private void showSettings() {
        final Intent intent = SettingsActivity.getLaunchingIntent(this);
        startActivity(intent);
    }

    /**
     * Clears first so the old documents disappear before the fetch. The list is filled only in
     * onSucceed, so a failed fetch leaves it empty.
     */
    private void refreshDocuments() {
        clearDocuments();
        new GetInventoryDocumentsTask(this, getManager(), profile) {
            @Override
            protected void onSucceed(final Remote.Task.Result result) {
                handleRefreshDocumentsResponse((GetInventoryDocumentsResponse) result.getData());
            }
        }.execute();
    }

    private void handleRefreshDocumentsResponse(final GetInventoryDocumentsResponse response) {
        // The response lists replace the fields outright, and the next clearDocuments empties
        // these lists in place.
        documents = response.getDocuments();
        attributeDescriptors = response.getAttributesDescriptors();
        updateDocumentsList();
    }

    /**
     * Clears in place rather than allocating new lists, so an adapter holding the same list
     * objects sees them empty after the refresh call.
     */
    private void clearDocuments() {
        documents.clear();
        attributeDescriptors.clear();
        updateDocumentsList();
    }

    /**
     * The date goes through R.string.datetime_format with day, month, year, hour, minute and
     * second in that order, the same as in the list rows. Choosing no only closes the dialog.
     */
    private void initiateInventory(final InventoryDocument document) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.activity_documents_start_inventory_alert_title);
        builder.setMessage(
                getString(
                        R.string.activity_documents_start_inventory_alert_message,
                        document.code,
                        getString(R.string.datetime_format,
                                document.getDate().getDay(),
                                document.getDate().getMonth(),
                                document.getDate().getYear(),
                                document.getDate().getHour(),
                                document.getDate().getMinute(),
                                document.getDate().getSecond())));
        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        startInventory(document);
                    }
                });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * A User must already be stored under KEY_USER; without one this throws before any request is
     * made. The session carries the profile code, the whole document and the user's code.
     */
    private void startInventory(final InventoryDocument document) {
        final User user = (User) Configuration.Temporary.get(Configuration.Temporary.KEY_USER);
        if (user == null) {
            throw new NullPointerException(
                    "Unexpectedly found null while extracting user from temporary configuration");
        }
        final InventorySession inventorySession =
                new InventorySession(profile.getCode(), document).setUser(user.getCode());
        new FetchInventoryDataTask(this, getManager(), inventorySession) {
            @Override
            protected void onSucceed(final Remote.Task.Result result) {
                handleFetchInventoryDataResponse((FetchInventoryDataResponse) result.getData());
            }
        }.execute();
    }

    /**
     * The refresh flag is set after InventoryActivity is launched. This activity's onResume runs
     * only when the user returns, so the flag is in place by then and the list reloads if
     * automatic refresh is on. The search is dropped too. The toast shows the nomenclature count,
     * so 120 items give the message formatted with 120.
     */
    private void handleFetchInventoryDataResponse(final FetchInventoryDataResponse response) {
        final Intent intent = InventoryActivity.getLaunchingIntent(this);
        startActivity(intent);
        setNeedRefreshDocuments();
        resetSearchOptions();

        final String toastText =
                String.format(getString(R.string.activity_documents_load_inventory_succeed_message),
                        response.getNomenclature().size());
        Toast.makeText(App.getContext(), toastText, Toast.LENGTH_LONG).show();
    }

    private void showSearchDialog() {
        final SearchDialog dialog = new SearchDialog(this);
        // Pre-fills the dialog with the current pattern, or with null when no search is active.
        dialog.setCode(documentCodeSearchPattern);
        dialog.show();
    }

    private boolean resetSearchOptions() {
        if (documentCodeSearchPattern != null) {
            updateSearchOptions(null);
            return true;
        }
        return false;
    }

    private void updateSearchOptions(@Nullable final String documentCodePattern) {
        final String pattern;
        if (documentCodePattern == null || documentCodePattern.isEmpty()) {
            pattern = null;
        } else {
            pattern = documentCodePattern;
        }
        // Only a real change re-renders. Confirming the same pattern, or an empty one while no
        // search is active, does nothing.
        if (Objects.equals(this.documentCodeSearchPattern, pattern) == false) {
            this.documentCodeSearchPattern = pattern;
            updateTitle();
            updateDocumentsList();
        }
    }

    /**
     * Routes the dialog's buttons: confirm applies the entered code, reset clears the search and
     * cancel changes nothing; all three return false.
     */
    private class SearchDialog extends DocumentsSearchDialog {
        SearchDialog(final Context context) {
            super(context);
        }

        @Override
        public boolean onConfirm() {
            updateSearchOptions(getCode());
            return false;
        }

        @Override
        public boolean onCancel() {
            return false;
        }

        @Override
        public boolean onReset() {
            resetSearchOptions();
            return false;
        }
    }

    /**
     * Keeps references to the lists it is given, not copies, so changes made to those lists appear
     * after the next notifyDataSetChanged.
     */
    private class DocumentsListAdapter extends BaseAdapter {
        private List<InventoryDocument> documents = new ArrayList<>();
        private List<AttributeDescriptor> attributeDescriptors = new ArrayList<>();

        private LayoutInflater inflater;

        public DocumentsListAdapter(final Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void refresh(final List<InventoryDocument> documents,
                final List<AttributeDescriptor> attributeDescriptors) {
            this.documents = documents;
            this.attributeDescriptors = attributeDescriptors;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty. getItem and getView have no null check and rely on
            // being asked only for positions below this count.
            return (documents != null) ? documents.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return documents.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Reuses convertView when the list supplies one and inflates only otherwise. Every field
         * is set on each call, so a reused row shows no stale values.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.inventory_documents_list_item, parent, false);
            }

            final InventoryDocument document = documents.get(position);

            ((TextView) view.findViewById(R.id.code_text_view)).setText(document.code);
            ((TextView) view.findViewById(R.id.date_text_view)).setText(
                    getString(R.string.datetime_format,
                            document.getDate().getDay(),
                            document.getDate().getMonth(),
                            document.getDate().getYear(),
                            document.getDate().getHour(),
                            document.getDate().getMinute(),
                            document.getDate().getSecond()));

            // Pairs the document's attributes with the descriptors that came in the same response.
            final List<Attribute> attributes =
                    getTools().bindAttributes(document.getAttributes(), attributeDescriptors);
            final StringBuilder text = new StringBuilder();
            int nonEmptyAttributes = 0;
            for (int i = 0; i < attributes.size(); ++i) {
                final String value = attributes.get(i).getValue();
                if (value.isEmpty() == false) {
                    // The post-increment puts a newline before every non-empty value except the
                    // first: values "A", "", "B" give "A\nB".
                    text.append((nonEmptyAttributes++ > 0) ? "\n" : "").append(value);
                }
            }
            final TextView attributesTextView = view.findViewById(R.id.attributes_text_view);
            attributesTextView.setText(text.toString());
            // With no non-empty values the attribute view is hidden rather than showing a blank
            // line.
            attributesTextView.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);

            return view;
        }
    }
}
