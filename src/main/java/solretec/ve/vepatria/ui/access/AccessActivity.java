/*
 * First step of a sign-in flow. The user types an identity number, which is rewritten if needed,
 * validated, and then posted with OkHttp to the service's security-image endpoint. A successful
 * reply with a non-blank image opens AccessImgActivity, passing the id, the image URL and the
 * change_user and add_user flags. A RESULT_OK coming back is passed on to this activity's caller.
 * The disabled submit button and the visible progress bar mark a request in flight; every response
 * path restores them on the UI thread.
 */
package solretec.ve.vepatria.ui.access;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import databinding.ActivityAccessBinding;

import solretec.ve.vepatria.R;
import solretec.ve.vepatria.model.ImgAuth;

import app.util.AppUtils;
import app.util.OnViewClickListener;

import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AccessActivity extends AppCompatActivity {

    private ActivityAccessBinding binding;
    /**
     * The constructor sets this to "", but onCreate replaces it with getStringExtra, which yields
     * null when the extra is absent; setupViews checks for null for that reason.
     */
    private String user;
    /**
     * Both flags default to 0 when the extra is missing. Only change_user equal to 1 changes this
     * screen; both are forwarded to the next step unchanged.
     */
    private int changeUser;
    private int addUser;

    public AccessActivity() {
        this.user = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        changeUser = getIntent().getIntExtra("change_user", 0);
        addUser = getIntent().getIntExtra("add_user", 0);
        user = getIntent().getStringExtra("u");

        setupViews();
    }

    @SuppressLint("SetTextI18n")
    private void validateInput() {
        // The empty check runs first because the else branch calls charAt(0), which would throw on
        // empty text.
        boolean isEmpty = binding.userInput.getText().toString().length() == 0;
        if (isEmpty) {
            Toast.makeText(AccessActivity.this, getString(R.string.campos_empty_user_pass), Toast.LENGTH_SHORT).show();
            binding.userInput.requestFocus();
        } else {
            // Input that does not start with a letter is rewritten by addCedulaType before validation.
            if (!Character.isLetter(binding.userInput.getText().toString().charAt(0)))
                binding.userInput.setText(AppUtils.INSTANCE.addCedulaType(binding.userInput.getText().toString()));

            // Validation runs on the text as it stands after the rewrite above. Disabling the
            // button before the request stops a second tap or Done key from starting a parallel
            // request until a response path re-enables it.
            if (AppUtils.INSTANCE.isCedulaValidWithType(binding.userInput.getText().toString())) {
                binding.submitButton.setEnabled(false);
                binding.progressBar.setVisibility(View.VISIBLE);

                requestSecurityImage();

            } else {
                Toast.makeText(AccessActivity.this, getString(R.string.validate_cedula), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * OkHttp runs its callbacks on a worker thread, so the button, progress bar and toast are
     * updated through runOnUiThread.
     */
    private void showError(final String error) {
        runOnUiThread(() -> {
            binding.submitButton.setEnabled(true);
            binding.progressBar.setVisibility(View.GONE);

            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        });
    }

    private void setupViews() {
        binding = ActivityAccessBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Link Register
        binding.registerText.setText(Html.fromHtml(getString(R.string.patria_register)));
        binding.registerText.setMovementMethod(LinkMovementMethod.getInstance());
        binding.userInput.requestFocus();
        // AllCaps upper-cases typed letters, so the validator and the request see capitalised
        // input.
        binding.userInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        setTitle("");

        binding.helpText.setVisibility(View.GONE);

        binding.progressBar.setVisibility(View.GONE);

        // The Done key also ends up here through performClick, so both routes share validateInput.
        binding.submitButton.setOnClickListener(v -> onSubmitClick(AccessActivity.this, v));

        String version = getResources().getString(R.string.version) + " " + AppUtils.getAppVersionName(this);
        binding.versionText.setText(version);

        binding.backButton.setOnClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(View v) {
                finish();
            }
        });

        // Returning true from onEditorAction consumes the Done action; other actions return false
        // and keep their default handling.
        binding.userInput.setOnEditorActionListener((v, actionId, event) ->
                onEditorAction(AccessActivity.this, v, actionId, event));

        // Preset user: lock the field and submit right away
        if (changeUser == 1 && user != null) {
            // With a preset user the field is locked, and performClick runs validateInput straight
            // away while onCreate is still running, so the request starts without any tap.
            binding.userInput.setEnabled(false);
            binding.userInput.setText(user);
            binding.submitButton.performClick();
        }

    }


    private static void onSubmitClick(AccessActivity obj, View v) {
        obj.validateInput();
    }

    private static boolean onEditorAction(AccessActivity obj, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            AppUtils.INSTANCE.hideKeyboard(v);
            obj.binding.submitButton.performClick();
            return true;
        }
        return false;
    }

    private void requestSecurityImage() {

        // The form sends the string resource ac, the current field text as u, and the device name
        // as d.
        FormBody formBody = new FormBody.Builder()
                .add("ac", getString(R.string.ac))
                .add("u", binding.userInput.getText().toString())
                .add("d", AppUtils.INSTANCE.getDeviceName())
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.url_service) + "/login/token/security-image")
                .post(formBody)
                .build();

        // A new client is built for every request, with one-minute connect, read and write
        // timeouts and retries on connection failure.
        Call call = new OkHttpClient.Builder()
                .connectTimeout(1,  TimeUnit.MINUTES)
                .readTimeout(1,  TimeUnit.MINUTES)
                .writeTimeout(1,  TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .build()
                .newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read once as a string. A null body makes fromJson return null,
                    // which leads to the error branch; malformed JSON throws and is caught below
                    // with the same message.
                    ImgAuth imgAuth = new com.google.gson.Gson().fromJson(
                            response.body() != null ? response.body().string() : null, ImgAuth.class);


                    // HTTP error statuses also arrive in onResponse, so isSuccessful is checked
                    // together with a non-null, non-blank image.
                    if (response.isSuccessful() && imgAuth != null && imgAuth.getImage() != null
                            && !StringsKt.isBlank(imgAuth.getImage())) {

                        Intent intent = new Intent(AccessActivity.this, AccessImgActivity.class);
                        intent.putExtra("id", binding.userInput.getText().toString());
                        intent.putExtra("imgUrl", imgAuth.getImage());
                        intent.putExtra("change_user", changeUser);
                        intent.putExtra("add_user", addUser);

                        // The request code 123 is not compared later; onActivityResult acts on the
                        // result code alone.
                        startActivityForResult(intent, 123);

                        // The busy state is cleared after launching, so the form works again if
                        // the user returns from the image step.
                        runOnUiThread(() -> {
                            binding.progressBar.setVisibility(View.GONE);
                            binding.submitButton.setEnabled(true);
                        });

                    } else {
                        showError(getString(R.string.ERROR_CONNECT));
                    }
                } catch (Exception err) {
                    showError(getString(R.string.ERROR_CONNECT));
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                showError(getString(R.string.ERROR_CONNECT));
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from any child is sent up to this activity's caller, which lets
        // IntroActivity finish in turn.
        if (resultCode == Activity.RESULT_OK) {
            runOnUiThread(() -> {
                // Pass the result on to the caller
                setResult(RESULT_OK);
                finish();
            });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
