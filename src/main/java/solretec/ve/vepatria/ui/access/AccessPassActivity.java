/*
 * Asks for a password for the user id passed in the intent, posts it with that id and the device
 * name as a form to the service's /login/token endpoint, and stores the returned token. onCreate
 * reads the extras before building the views. A login tap or the keyboard Done action runs
 * attemptLogin, then validatePassword, startLogin and sendLoginRequest. The OkHttp callback runs
 * off the main thread, so view changes go through runOnUiThread, and loggingIn blocks a second
 * request while one is in flight. On success with add_user 1 it updates the stored active user and
 * user set and finishes; otherwise it opens PinActivity and finishes with RESULT_OK when that
 * returns.
 */
package solretec.ve.vepatria.ui.access;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import solretec.ve.vepatria.R;
import solretec.ve.vepatria.model.AuthResponse;

import databinding.ActivityAccessPassBinding;

import app.util.AppUtils;
import app.util.OnViewClickListener;

import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AccessPassActivity extends AppCompatActivity {
    /**
     * Holds the int extra "add_user" (default 0); only the value 1 selects the add-user branch in
     * onAuthSuccess, and changeUser likewise only matters when it is 1.
     */
    private int addUser;
    private int changeUser;
    private ActivityAccessPassBinding binding;
    /**
     * True from startLogin until the network callback ends; onLoginClick ignores taps while it is
     * set.
     */
    private boolean loggingIn;
    private String userId = "";
    private String password = "";

    /**
     * With an empty password and the field unfocused, an attempt only moves focus to the field;
     * once the field has focus, validatePassword shows the empty-password toast instead.
     */
    private final void attemptLogin() {
        this.readPassword();
        if((this.password.length() == 0) && !this.binding
                .passwordField
                .hasFocus()) {
            this.binding.passwordField.requestFocus();
        }
        else if(this.validatePassword()) {
            this.startLogin();
        }
    }

    private final boolean validatePassword() {
        if(this.password.length() == 0) {
            Toast.makeText(this, this.getString(R.string.validate_pass_empty), Toast.LENGTH_SHORT).show();
            this.binding.passwordField.requestFocus();
            return false;
        }

        return true;
    }

    private final void startLogin() {
        // The flag is set before the request is enqueued, so a tap arriving during the call is
        // ignored.
        this.loggingIn = true;
        this.sendLoginRequest();
        this.binding.progressBar.setVisibility(View.VISIBLE);
    }

    private final void readPassword() {
        this.password = this.binding.passwordField.getText().toString();
    }

    private final void onAuthSuccess(AuthResponse authResponse) {
        // The token is stored before the branch, so both the add-user and PIN paths keep it.
        AppUtils.putStringPref(this, "key_token", authResponse.getToken());
        if(this.addUser == 1) {
            String selectedUserId = AppUtils.getStringPref(this, "user_active");
            Set<String> userIdList = AppUtils.getStringSetPref(this, "users");
            // Edits a mutable copy that is written back below, and drops any empty id entry.
            Set userIdListTemp = kotlin.collections.CollectionsKt.toMutableSet(userIdList);
            userIdListTemp.remove("");
            // Example: users {A,B}, active A, logging in as B removes B, then adds A back, so
            // users becomes {A} and the active user becomes B.
            if(this.changeUser == 1 || userIdListTemp.contains(this.userId)) {
                userIdListTemp.remove(this.userId);
            }

            // Keep the previously active user in the list of known users
            if(!selectedUserId.isEmpty() && !selectedUserId.contentEquals(this.userId)) {
                userIdListTemp.add(selectedUserId);
            }

            AppUtils.putStringPref(this, "user_active", this.userId);
            AppUtils.putStringSetPref(this, "users", userIdListTemp);
            this.setResult(RESULT_OK);
            this.finish();
        }
        else {
            // Not adding a user: the id goes to PinActivity under "u" with request code 123, and
            // because this runs on OkHttp's thread the view reset is posted to the UI thread.
            Intent pinIntent = new Intent(this, PinActivity.class);
            pinIntent.putExtra("u", this.userId);
            this.startActivityForResult(pinIntent, 123);
            this.runOnUiThread(() -> AccessPassActivity.resetLoginViews(this));
        }
    }

    /**
     * Static helper called from lambdas; hides the progress shown by startLogin and re-enables the
     * button.
     */
    private static final void resetLoginViews(AccessPassActivity activity) {
        activity.binding.progressBar.setVisibility(View.GONE);
        activity.binding.loginButton.setEnabled(true);
    }

    @SuppressLint(value = {"InflateParams"})
    private final void initViews() {
        LayoutInflater layoutInflater = this.getLayoutInflater();
        // The layout is inflated with no parent, bound, and then set as the content view; every
        // other method depends on binding being set here.
        this.binding = ActivityAccessPassBinding.bind(layoutInflater
                .inflate(R.layout.access_pass_activity, null));
        this.setContentView(this.binding.getRoot());
        this.binding.closeButton.setOnClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(View v) {
                AccessPassActivity.this.finish();
            }
        });
        // Keyboard Done becomes a login click, so both paths share the loggingIn guard.
        this.binding.passwordField.setOnEditorActionListener((v, id, event) -> AccessPassActivity.onPasswordEditorAction(this, v, id, event));
        this.binding.progressBar.setVisibility(View.GONE);
        this.binding.loginButton.setOnClickListener(v -> AccessPassActivity.onLoginClick(this, v));
        String version = this.getResources().getString(R.string.version) + " " + AppUtils.getAppVersionName(this);
        this.binding.versionLabel.setText(version);
    }

    /**
     * Returns true only for IME_ACTION_DONE to consume it; other actions are left to default
     * handling.
     */
    private static final boolean onPasswordEditorAction(AccessPassActivity activity, TextView v, int id, KeyEvent event) {
        if(id == EditorInfo.IME_ACTION_DONE) {
            AppUtils.INSTANCE.hideKeyboard(v);
            activity.binding.loginButton.performClick();
            return true;
        }

        return false;
    }

    private static final void onLoginClick(AccessPassActivity activity, View v) {
        if(!activity.loggingIn) {
            activity.attemptLogin();
        }
    }

    private final void sendLoginRequest() {
        // The form fields are: ac from a string resource, u the user id, p the current field text,
        // and d the device name.
        FormBody formBody = new FormBody.Builder().add("ac", this.getString(R.string.ac))
                .add("u", this.userId)
                .add("p", this.binding.passwordField.getText().toString())
                .add("d", AppUtils.INSTANCE.getDeviceName())
                .build();
        Request request = new Request.Builder().url(this.getString(R.string.url_service) + "/login/token")
                .post(formBody)
                .build();
        // A new client is built for each attempt, with every timeout set to one minute and
        // retryOnConnectionFailure enabled.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        Call call = clientBuilder.callTimeout(1L, unit)
                .connectTimeout(1L, unit)
                .readTimeout(1L, unit)
                .writeTimeout(1L, unit)
                .retryOnConnectionFailure(true)
                .build()
                .newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on OkHttp's thread; showError posts the view changes to the UI thread.
                showError(AccessPassActivity.this.getString(R.string.ERROR_CONNECT));
                loggingIn = false;
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    ResponseBody responseBody = response.body();
                    // A null body is passed to Gson as null, which yields a null authResponse;
                    // malformed JSON throws and reaches the catch below.
                    AuthResponse authResponse = gson.fromJson((responseBody == null ? null : responseBody.string()), AuthResponse.class);
                    // Success needs response.isSuccessful() to hold and no error text that isBlank accepts.
                    // A server error text is shown in both branches; otherwise the generic connect
                    // error is shown.
                    if(response.isSuccessful()) {
                        String error = authResponse == null ? null : authResponse.getError();
                        if(!(error == null || StringsKt.isBlank(error))) {
                            showError(error);
                        }
                        else {
                            onAuthSuccess(authResponse);
                        }
                    }
                    else {
                        String error = authResponse == null ? null : authResponse.getError();
                        if(!(error == null || StringsKt.isBlank(error))) {
                            showError(error);
                        }
                        else {
                            showError(AccessPassActivity.this.getString(R.string.ERROR_CONNECT));
                        }
                    }
                }
                catch(Exception e) {
                    // Any exception here, including a parse error or one thrown from
                    // onAuthSuccess, shows the generic connect error.
                    showError(AccessPassActivity.this.getString(R.string.ERROR_CONNECT));
                }

                // Cleared after every outcome, success included, so the user can try again.
                loggingIn = false;
            }
        });
    }

    /**
     * The intent must carry extras, because getExtras() is dereferenced directly; "id" defaults to
     * an empty string and both flags default to 0.
     */
    private final void readIntentExtras() {
        this.loggingIn = false;
        String userIdExtra = this.getIntent()
                .getExtras()
                .getString("id", "");
        this.userId = userIdExtra;
        this.changeUser = this.getIntent()
                .getExtras()
                .getInt("change_user", 0);
        this.addUser = this.getIntent()
                .getExtras()
                .getInt("add_user", 0);
    }

    private final void showError(String error) {
        // Callable from any thread; on the UI thread it re-enables the button, hides the progress
        // bar and toasts the text.
        this.runOnUiThread(() -> AccessPassActivity.displayError(this, error));
    }

    private static final void displayError(AccessPassActivity activity, String error) {
        activity.binding.loginButton.setEnabled(true);
        activity.binding.progressBar.setVisibility(View.GONE);
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the started activity, whatever its request or result code, finishes this
        // screen with RESULT_OK.
        this.runOnUiThread(() -> AccessPassActivity.finishWithOk(this));
    }

    private static final void finishWithOk(AccessPassActivity activity) {
        activity.setResult(RESULT_OK);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before the views are built, so userId and the flags are set before
        // any login can start.
        this.readIntentExtras();
        this.initViews();
    }
}
