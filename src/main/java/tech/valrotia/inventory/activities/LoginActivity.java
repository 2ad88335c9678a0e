/*
 * Login screen that turns a typed login and password, the default button, or a scanned barcode
 * into credentials, authorizes them on the server, and stores the credentials and returned user in
 * temporary configuration. After success it opens the profile list built from the user's allowed
 * inventory profiles. If the inventory manager is already active, it instead tries to resume the
 * stored session by starting the profiles, documents and inventory screens as one stack. Resuming
 * requires the session to belong to the same user and its profile to be allowed. Otherwise the
 * user can abort or reset the inventory and then continue the normal login. Temporary storage is
 * cleared on every resume of this screen and whenever login is aborted.
 */
package tech.valrotia.inventory.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import asap.api.thrift.AuthorizationMethod;
import asap.api.thrift.Credentials;
import asap.api.thrift.accounting.AccessRules;
import asap.api.thrift.accounting.AuthorizeResponse;
import asap.api.thrift.accounting.InventoryProfile;
import asap.api.thrift.accounting.User;
import asap.api.thrift.inventory.InventorySession;
import asap.api.thrift.inventory.ResetInventoryResponse;

import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.api.AuthorizeTask;
import tech.valrotia.inventory.api.ResetInventoryTask;
import tech.valrotia.inventory.supporting.Remote;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;
import tech.valrotia.inventory.supporting.extensions.ThrowableExtensions;
import tech.valrotia.inventory.tools.AlertsFabric;
import tech.valrotia.inventory.tools.ScannerReceiver;

public class LoginActivity extends InventoryActivityBase {

    /**
     * Delay in milliseconds passed to Handler.postDelayed before the crash notice appears.
     */
    private static long RESTARTED_AFTER_CRASH_MESSAGE_DELAY = 500;

    private Button loginButton;
    private EditText loginEditText;
    private EditText passwordEditText;

    private Button loginDefaultButton;

    /**
     * Each scanned barcode goes straight to authorization as BARCODE credentials without the login
     * button; the receiver is registered only between onResume and onPause.
     */
    private ScannerReceiver scannerReceiver = new ScannerReceiver() {
        @Override
        public void onScanned(String barcode) {
            LoginActivity.this.authorize(new Credentials(barcode, AuthorizationMethod.BARCODE));
        }
    };

    /**
     * The restartedAfterCrash extra set here is read back in handleLaunchingIntent during
     * onCreate.
     */
    public static Intent getLaunchingIntent(Context context, boolean restartedAfterCrash) {
        Intent intent = new Intent(context, LoginActivity.class);

        intent.putExtra("restartedAfterCrash", restartedAfterCrash);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Letting the window extend beyond the screen bounds
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Initializing action bar
        setTitle(R.string.activity_login_title);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setSubtitle(R.string.activity_login_subtitle);
            bar.hide();
        }

        // Initializing bindings
        loginButton = findViewById(R.id.login_button);
        loginEditText = findViewById(R.id.login_edit_text);
        // Only onTextChanged does work, so the button state is recomputed after every edit of the
        // login field.
        loginEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Updating login button state
                updateLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        passwordEditText = findViewById(R.id.password_edit_text);
        passwordEditText.setTypeface(Typeface.DEFAULT);
        // Characters are masked by a transformation method set in code.
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        loginDefaultButton = findViewById(R.id.login_default_button);

        // Sets the starting state; with an empty login field the button starts disabled.
        updateLoginButtonState();

        handleLaunchingIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        scannerReceiver.registerReceiver(this);

        // Run on every resume, so coming back to this screen discards any previously stored user
        // and credentials.
        clearTemporaryStorage();
    }

    @Override
    protected void onPause() {
        super.onPause();

        scannerReceiver.unregisterReceiver(this);
    }


    /**
     * The Handler is created during onCreate on the UI thread, so the snackbar is shown on that
     * thread once the delay has passed.
     */
    private void handleLaunchingIntent(Intent intent) {
        // If we are restarted after crash
        // Then we should notify user about it
        if (intent.getBooleanExtra("restartedAfterCrash", false)) {
            // Initializing handler
            Handler handler = new Handler();

            // Scheduling message
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorMessage(getString(R.string.activity_login_restarted_after_crash_message));
                }
            }, RESTARTED_AFTER_CRASH_MESSAGE_DELAY);
        }
    }

    /**
     * Only the login is checked; an empty password still enables the button.
     */
    private void updateLoginButtonState() {
        String login = loginEditText.getText().toString();

        loginButton.setEnabled(!login.isEmpty());
    }

    /**
     * Settings are opened limited to the three listed categories.
     */
    private void showSettings() {
        Intent intent = SettingsActivity.getLaunchingIntent(this, new SettingsActivity.SettingsCategory[] {
            SettingsActivity.SettingsCategory.DOCUMENTS_FILTERING,
            SettingsActivity.SettingsCategory.NOTIFICATIONS_AUDIO,
            SettingsActivity.SettingsCategory.NOTIFICATIONS_VISUAL
        });

        startActivity(intent);
    }

    /**
     * The password is not sent. The SHA-1 of login concatenated with password gives 20 bytes, hex
     * encoding makes 40 lowercase characters, and the first 16 are kept and uppercased as the
     * MANUAL credential token.
     */
    private void authorize(String login, String password) {
        byte[] digestBytes = DigestUtils.sha1(login + password);
        String digest = new String(Hex.encodeHex(digestBytes)).substring(0, 16).toUpperCase();

        authorize(new Credentials(digest, AuthorizationMethod.MANUAL));
    }

    /**
     * Only onSucceed is overridden, so only a successful result continues the login; its data is
     * cast to AuthorizeResponse and paired with the task's own credentials.
     */
    private void authorize(Credentials credentials) {
        new AuthorizeTask(this, credentials) {
            @Override
            protected void onSucceed(Remote.Task.Result result) {
                onAuthorizationSucceed(this.credentials, (AuthorizeResponse) result.getData());
            }
        }.execute();
    }

    /**
     * Credentials and user are stored before login() runs, so they are in place before any
     * following screen starts.
     */
    private void onAuthorizationSucceed(Credentials credentials, AuthorizeResponse response) {
        // Initializing temporary storage with credentials and user object
        Configuration.Temporary.set(Configuration.Temporary.KEY_CREDENTIALS, credentials);
        Configuration.Temporary.set(Configuration.Temporary.KEY_USER, response.getUser());

        // Login into UI
        login(response.getUser());
    }

    /**
     * When the manager is active, the session held in its options is resumed instead of showing
     * the profile list.
     */
    private void login(User user) {
        if (getManager().isActive()) {
            resumeInventory(getManager().getOptions().getInventorySession(), user);
        } else {
            // Extracting profiles
            InventoryProfile[] profiles = extractAllowedProfiles(user.getAccessRules());

            // Initializing intent and starting activity
            Intent intent = ProfilesActivity.getLaunchingIntent(this, profiles);
            startActivity(intent);
        }
    }

    private void abortLogin() {
        // Clearing out temporary storage
        clearTemporaryStorage();
    }

    /**
     * A user whose access rules carry no inventory section gets an empty array rather than null.
     */
    private InventoryProfile[] extractAllowedProfiles(AccessRules accessRules) {
        if (!accessRules.isSetInventory()) {
            return new InventoryProfile[0];
        }

        List<InventoryProfile> profilesList = accessRules.getInventory().getAllowedProfiles();

        return profilesList.toArray(new InventoryProfile[0]);
    }

    private void clearTemporaryStorage() {
        Configuration.Temporary.erase(Configuration.Temporary.KEY_USER, Configuration.Temporary.KEY_CREDENTIALS);
    }

    /**
     * Both checks must pass before the stack is started; the user check compares the session user
     * to the user code with null-safe Objects.equals, and each failing check shows the
     * resume-failed alert and returns.
     */
    private void resumeInventory(InventorySession session, User user) {
        // Verifying user of session
        if (!Objects.equals(session.getUser(), user.getCode())) {
            // Obviously we could not resume inventory
            // Session belongs to another user
            onResumeInventoryFailed(session, user, getString(R.string.activity_login_resume_inventory_failed_incorrect_user));

            // Nothing more to do
            return;
        }

        // Verifying profile access rights
        String profileCode = session.getProfile();
        InventoryProfile profile = null;

        // Iterating over allowed profiles and looking for specified one
        InventoryProfile[] profiles = extractAllowedProfiles(user.getAccessRules());
        // Profiles are matched by code, and the first match is used.
        for (InventoryProfile p : profiles) {
            if (p.getCode().equals(profileCode)) {
                profile = p;
                break;
            }
        }

        // If profile is not found or simply not available
        // Then promting user about resume inventory failure
        if (profile == null) {
            // Promting user
            onResumeInventoryFailed(session, user, getString(R.string.activity_login_resume_inventory_failed_profile_not_available));

            // Nothing more to do
            return;
        }

        // We are about to resume inventory. Constructing
        // nagivation stack of activities: ProfilesActivity, DocumentsActivity and InventoryActivity
        Intent[] intents = new Intent[] {
            ProfilesActivity.getLaunchingIntent(this, profiles),
            DocumentsActivity.getLaunchingIntent(this, profile),
            InventoryActivity.getLaunchingIntent(this)
        };

        // Indicating DocumentsActivity to load fresh documents
        DocumentsActivity.setNeedRefreshDocuments();

        // startActivities opens the intents in array order, so the inventory screen ends up on top
        // with documents and profiles beneath it.
        startActivities(intents);
    }

    /**
     * The message is formatted with the reason first and the session owner second; a session with
     * no user falls back to the default-user string. The first action aborts login and the second
     * resets the inventory.
     */
    private void onResumeInventoryFailed(InventorySession session, User user, String reason) {
        // Constructing message
        String title = getString(R.string.activity_login_resume_inventory_failed_title);
        String messageFormat = getString(R.string.activity_login_resume_inventory_failed_message_format);
        String currentUser = session.getUser();

        if (currentUser == null) {
            currentUser = getString(R.string.activity_login_resume_inventory_failed_default_user);
        } else {
            currentUser = String.format(getString(R.string.activity_login_resume_inventory_failed_user_format), currentUser);
        }

        String message = String.format(messageFormat, reason, currentUser);

        AlertsFabric.getAlert(this, title, message, new AlertsFabric.Action(getString(R.string.no_choice), new Runnable() {
            @Override
            public void run() {
                abortLogin();
            }
        }), new AlertsFabric.Action(getString(R.string.activity_login_reset_inventory_action), new Runnable() {
            @Override
            public void run() {
                resetInventory(user);
            }
        })).show();
    }

    /**
     * Resets the inventory through a server task. On success, a local I/O error recorded by the
     * task is reported and login is aborted; otherwise login continues. A response with a failed
     * status replaces the completion alert with a failure alert whose yes action resets the
     * manager locally and continues, and whose no action aborts.
     */
    private void resetInventory(final User user) {
        new ResetInventoryTask(this, getManager()) {
            @Override
            protected void onSucceed(Remote.Task.Result result) {
                if (hasIoError()) {
                    dbIoErrorOccurred(getIoError());
                    onResetInventoryFailed(user);
                } else {
                    onResetInventorySucceed(user);
                }
            }

            @Override
            protected void onError(Exception exception) {
                // Building and displaying error alert
                constructFailureAlert(ThrowableExtensions.extractMessage(exception)).show();
            }

            @Override
            protected AlertDialog constructCompletionAlert(Remote.Task.Result result, Runnable completion) {
                // Extracting status
                ResetInventoryResponse response = (ResetInventoryResponse)result.getData();
                if (ResponseStatusExtensions.isSucceed(response.getStatus())) {
                    return super.constructCompletionAlert(result, completion);
                } else {
                    return constructFailureAlert(ResponseStatusExtensions.extractMessage(response.getStatus()));
                }
            }

            private AlertDialog constructFailureAlert(String reason) {
                // Substituting reason
                if (reason == null) {
                    // A null reason falls back to the generic error string before formatting.
                    reason = getContext().getString(R.string.pita);
                }

                // Building alert
                String messageFormat = getContext().getString(R.string.activity_login_reset_inventory_failed_message_format);
                String message = String.format(messageFormat, reason);
                return AlertsFabric.getAlert(getContext(),
                        getString(STRING_FAILED_TITLE),
                        message,
                        new AlertsFabric.Action(getContext().getString(R.string.yes), new Runnable() {
                            @Override
                            public void run() {
                                // If the local reset throws, it is reported like a database error
                                // and the login attempt ends.
                                try {
                                    // Resetting inventory
                                    getManager().reset();

                                    // Moving on with login process
                                    onResetInventorySucceed(user);
                                } catch (Exception ex) {
                                    // Notifying user
                                    dbIoErrorOccurred(ex);

                                    // And continuing to abort login
                                    onResetInventoryFailed(user);
                                }
                            }
                        }),
                        new AlertsFabric.Action(getContext().getString(R.string.no), new Runnable() {
                            @Override
                            public void run() {
                                onResetInventoryFailed(user);
                            }
                        }));
            }
        }.execute();
    }

    /**
     * After a reset the manager is expected to be inactive, so login() normally leads to the
     * profile list.
     */
    private void onResetInventorySucceed(User user) {
        // Delegating handling to normal login process
        login(user);
    }

    /**
     * Abort only clears the temporary user and credentials and leaves this screen showing.
     */
    private void onResetInventoryFailed(User user) {
        abortLogin();
    }


    // Events bridge
    public void onLoginClick(View view) {
        // The two buttons are told apart by view identity; the default button sends an empty login
        // and password through the same digest path.
        if(view == loginButton) {
            authorize(loginEditText.getText().toString(), passwordEditText.getText().toString());
        } else if(view == loginDefaultButton) {
            authorize("", "");
        }
    }

    public void onSettingsClick(View view) {
        showSettings();
    }

}
