/*
 * Runs a PIN screen that creates a four- or six-digit PIN, confirms it and later checks it against
 * the stored value. onCreate calls loadState, which reads preferences and the "pin_store" key and
 * picks the starting mode; setupViews then builds the matching layout and wires the keypad. Digit
 * and delete clicks go through onClick into updatePinInput, which edits enteredPin, redraws the
 * dots and enables OK once the PIN is full length. OK calls submitPin, which moves pinMode between
 * steps and persists the outcome. loadState must run before setupViews, because the layout, title
 * and dot visibility all depend on pinMode and sixDigitPin.
 */
package solretec.ve.vepatria.ui.access;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import solretec.ve.vepatria.R;
import solretec.ve.vepatria.ui.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import w2.CryptoConfig;
import w2.CryptoHelper;
import w2.SecureStore;

import app.util.AppUtils;

public final class PinActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Creation runs CREATE_PIN then CONFIRM_PIN, and a mismatch at confirmation returns to
     * CREATE_PIN; VERIFY_PIN is used whenever a non-empty pin_hash preference exists at startup.
     */
    public enum PinMode { CREATE_PIN, CONFIRM_PIN, VERIFY_PIN }

    private ImageView pinDot1, pinDot2, pinDot3, pinDot4, pinDot5, pinDot6, deleteButton;
    private TextView pinTitle, changePinView, okButton;
    private PinMode pinMode;
    /**
     * enteredPin holds the digits typed so far and is "" rather than null after loadState;
     * firstPin keeps the create-step entry so the confirm step can compare against it.
     */
    private String userName, pinHash, enteredPin, firstPin;
    /**
     * Mirrored into the "cont_pin_error" preference after each failed verification, so the count
     * carries over when the screen is reopened.
     */
    private int attemptCount;
    /**
     * Selects the PIN length: true means six digits, false means four; it is also persisted as
     * "pin_6_active".
     */
    private boolean sixDigitPin;
    private SecretKey pinKey;

    /**
     * Alpha doubles as the enabled state: the OK listener only submits when the button's alpha is
     * exactly 1.
     */
    private void disableDeleteButton() { deleteButton.setAlpha(0.3f); }
    private void disableOkButton() { okButton.setAlpha(0.3f); }
    private void enableDeleteButton() { deleteButton.setAlpha(1f); }
    private void enableOkButton() { okButton.setAlpha(1f); }

    /**
     * Blanks the stored PIN value and length flag so the next launch starts in CREATE_PIN mode,
     * then hands control back to AccessActivity.
     */
    private void clearSavedPin() {
        AppUtils.putStringPref(this, "key_token", "");
        AppUtils.putIntPref(this, "cont_pin_error", 0);
        AppUtils.putBooleanPref(this, "pin_6_active", false);
        AppUtils.putStringPref(this, "pin_hash", "");
        startActivity(new Intent(this, AccessActivity.class));
        finish();
    }

    /**
     * Rejects runs of one repeated digit (three or more in a row for four-digit PINs, four or more
     * for six) and any PIN found inside an ascending or descending digit sequence; e.g. "1112" and
     * "3456" fail in four-digit mode, while "1357" passes.
     */
    private boolean isPinAllowed(final String pin) {
        Pattern pattern = sixDigitPin ? Pattern.compile("^.*(\\d)\\1{3,}.*$") : Pattern.compile("^.*(\\d)\\1{2,}.*$");
        return !pattern.matcher(pin).matches() && !StringsKt.contains("01234567890", pin, false) && !StringsKt.contains("09876543210", pin, false);
    }

    private void submitPin() {
        if (pinMode == PinMode.CREATE_PIN) {
            if (!isPinAllowed(enteredPin)) {
                enteredPin = "";
                // With enteredPin already empty, the -1 removes nothing; it only clears all dots
                // and disables both buttons.
                updatePinInput(-1);
                Toast.makeText(this, getString(R.string.insecure_pin), Toast.LENGTH_SHORT).show();
            } else {
                firstPin = enteredPin;
                enteredPin = "";
                pinMode = PinMode.CONFIRM_PIN;
                updatePinInput(-1);
                // The length toggle is hidden while confirming so the second entry cannot differ
                // in length from the first.
                changePinView.setVisibility(View.GONE);
            }
        } else if (pinMode == PinMode.CONFIRM_PIN) {
            // Comparison is case-sensitive and exact; on mismatch both entries are discarded and
            // the user starts over at creation.
            if (!StringsKt.equals(enteredPin, firstPin, false)) {
                Toast.makeText(this, getString(R.string.incorrectPin), Toast.LENGTH_SHORT).show();
                enteredPin = "";
                pinMode = PinMode.CREATE_PIN;
                updatePinInput(-1);
                changePinView.setVisibility(View.VISIBLE);
            } else {
                CryptoHelper cryptoHelper = new CryptoHelper(CryptoConfig.DEFAULT);

                // The value stored is whatever CryptoHelper.encrypt returns for the PIN with
                // pinKey; verification later decrypts it with the same key and compares plain
                // strings.
                AppUtils.putStringPref(this, "pin_hash", cryptoHelper.encrypt(enteredPin, pinKey));
                AppUtils.putStringPref(this, "user_active", userName);
                Set<String> preferenceUsers = AppUtils.getStringSetPref(this, "users");
                // The preference set is copied into a mutable set before removing the user, and
                // when no set is stored the null is written back unchanged.
                Set<String> users = preferenceUsers != null ? CollectionsKt.toMutableSet(preferenceUsers) : null;
                if (users != null) {
                    users.remove(userName);
                }
                AppUtils.putStringSetPref(this, "users", users);
                openMainScreen();
            }
        } else if (pinMode == PinMode.VERIFY_PIN) {
            CryptoHelper cryptoHelper = new CryptoHelper(CryptoConfig.DEFAULT);
            // A null decryption result returns immediately: no attempt is counted, the input stays
            // as typed and the title is left alone.
            String temp = cryptoHelper.decrypt(pinHash, pinKey);
            if (temp == null) return;

            if (!StringsKt.equals(temp, enteredPin, false)) {
                // Attempts count up from the persisted value. Trace: failures 1 and 2 show only
                // the base message, failure 3 appends "2" plus the remaining text, failure 4
                // appends the one-left text, and failure 5 wipes the saved PIN and leaves for
                // AccessActivity.
                if (++attemptCount == 5) {
                    resetErrorCount();
                    clearSavedPin();
                } else {
                    AppUtils.putIntPref(this, "cont_pin_error", attemptCount);
                    String tempErrorPin = getString(R.string.incorrectPin);
                    if (attemptCount == 4) {
                        tempErrorPin += getString(R.string.one_left_incorrectPin);
                    } else if (attemptCount > 2) {
                        tempErrorPin += (5 - attemptCount) + " " + getString(R.string.left_incorrectPin);
                    }
                    Toast.makeText(this, tempErrorPin, Toast.LENGTH_SHORT).show();
                    enteredPin = "";
                    updatePinInput(-1);
                }
            } else openMainScreen();
        }

        // Actualizar título
        if (pinMode == PinMode.CREATE_PIN) pinTitle.setText(getString(R.string.createPin));
        else if (pinMode == PinMode.CONFIRM_PIN) pinTitle.setText(getString(R.string.confirPin));
        else if (pinMode == PinMode.VERIFY_PIN) pinTitle.setText(getString(R.string.inPin));
    }

    /**
     * Clears the failure counter before leaving so the next verification starts at zero, passes
     * "pin" = 1 to MainActivity and reports RESULT_OK to any caller.
     */
    private void openMainScreen() {
        resetErrorCount();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("pin", 1); //Envio por que el pin es correcto
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void resetErrorCount() { AppUtils.putIntPref(this, "cont_pin_error", 0); }

    @SuppressLint("SetTextI18n")
    private void setupViews() {
        // Creation uses its own layout without the back toolbar; confirm and verify share the
        // other layout.
        setContentView(pinMode == PinMode.CREATE_PIN ? R.layout.activity_pin_create : R.layout.activity_pin);
        if (pinMode == PinMode.CREATE_PIN) {
            findViewById(R.id.toolbar_back).setVisibility(View.GONE);
            // finish only schedules closing, so the rest of this setup still runs when the "u"
            // extra is missing.
            if (userName == null) finish();
        }

        pinDot1 = findViewById(R.id.imgPing1);
        pinDot2 = findViewById(R.id.imgPing2);
        pinDot3 = findViewById(R.id.imgPing3);
        pinDot4 = findViewById(R.id.imgPing4);
        pinDot5 = findViewById(R.id.imgPing5);
        pinDot6 = findViewById(R.id.imgPing6);

        // Hidden dots still have their drawables set by updatePinInput, which uses all six dot
        // views without null checks.
        if (!sixDigitPin) {
            if (pinDot5 != null) pinDot5.setVisibility(View.GONE);
            if (pinDot6 != null) pinDot6.setVisibility(View.GONE);
        }

        deleteButton = findViewById(R.id.imgDelete);
        if (deleteButton != null) deleteButton.setOnClickListener(this);

        pinTitle = findViewById(R.id.tvPin);
        findViewById(R.id.tvNum1).setOnClickListener(this);
        findViewById(R.id.tvNum2).setOnClickListener(this);
        findViewById(R.id.tvNum3).setOnClickListener(this);
        findViewById(R.id.tvNum4).setOnClickListener(this);
        findViewById(R.id.tvNum5).setOnClickListener(this);
        findViewById(R.id.tvNum6).setOnClickListener(this);
        findViewById(R.id.tvNum7).setOnClickListener(this);
        findViewById(R.id.tvNum8).setOnClickListener(this);
        findViewById(R.id.tvNum9).setOnClickListener(this);
        findViewById(R.id.tvNum0).setOnClickListener(this);
        okButton = findViewById(R.id.tvOK);
        // Clicks on OK while it is dimmed are ignored, so submitPin only ever sees a full-length
        // PIN.
        if (okButton != null) okButton.setOnClickListener(view -> {
            if (view.getAlpha() == 1F) submitPin();
        });

        if (pinMode == PinMode.CREATE_PIN) {
            if (pinTitle != null) pinTitle.setText(getString(R.string.createPin));
        } else {
            if (pinTitle != null) pinTitle.setText(getString(R.string.inPin));
        }

        TextView version = findViewById(R.id.textView_version);
        if (version != null) version.setText(getString(R.string.version) + " " + AppUtils.getAppVersionName(this));

        changePinView = findViewById(R.id.textView_change_pin);
        if (changePinView != null) {
            // The length toggle exists only in creation; verification relies on the persisted
            // "pin_6_active" flag instead.
            if (pinMode != PinMode.CREATE_PIN) changePinView.setVisibility(View.GONE);
            else {
                changePinView.setOnClickListener(view -> {
                    // Switching length discards the partial entry and persists the choice, so
                    // later verification expects the same number of digits.
                    sixDigitPin = !sixDigitPin;
                    if (sixDigitPin) {
                        if (pinDot5 != null) pinDot5.setVisibility(View.VISIBLE);
                        if (pinDot6 != null) pinDot6.setVisibility(View.VISIBLE);
                        changePinView.setText(getString(R.string.change_pin_4));
                    } else {
                        if (pinDot5 != null) pinDot5.setVisibility(View.GONE);
                        if (pinDot6 != null) pinDot6.setVisibility(View.GONE);
                        changePinView.setText(getString(R.string.change_pin_6));
                    }
                    enteredPin = "";
                    updatePinInput(-1);
                    AppUtils.putBooleanPref(this, "pin_6_active", sixDigitPin);
                });
            }
        }
    }

    /**
     * val is -1 for delete or a digit 0 to 9. Digits are appended only below the length limit, so
     * extra presses are ignored. Trace in four-digit mode: "123" plus 4 becomes "1234", case 4
     * fills four dots and enables OK, and a further 5 leaves it unchanged.
     */
    private void updatePinInput(int val) {
        if (val == -1) {
            if (enteredPin.length() > 0) {
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
            }
            // Any deletion leaves the PIN short of full length, so OK is always dimmed here.
            disableOkButton();
            if (enteredPin.length() == 0) disableDeleteButton();
        } else {
            if (enteredPin.length() < 4 && !sixDigitPin) {
                enteredPin = enteredPin + val;
            } else if (enteredPin.length() < 6 && sixDigitPin) {
                enteredPin = enteredPin + val;
            }
            enableDeleteButton();
        }

        // Redraws every dot from the current length. Only the full length enables OK: four dots do
        // nothing in six-digit mode, and case 0 also dims delete.
        switch (enteredPin.length()) {
            case 0:
                pinDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                disableDeleteButton();
                return;
            case 1:
                pinDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                break;
            case 2:
                pinDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                break;
            case 3:
                pinDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                break;
            case 4:
                pinDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                pinDot6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                if (!sixDigitPin) enableOkButton();
                return;
            case 5:
                pinDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_inactivo_ico));
                break;
            case 6:
                pinDot1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                pinDot6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.radiobutton_activo_ico));
                if (sixDigitPin) enableOkButton();
                return;
        }
    }

    private void loadState() {
        attemptCount = AppUtils.getIntPref(this, "cont_pin_error");
        userName = getIntent().getStringExtra("u");
        sixDigitPin = AppUtils.getBooleanPref(this, "pin_6_active");

        SecureStore secureStore = new SecureStore(PinActivity.this.getApplicationContext());
        // The key under alias "pin_store" is created the first time and reloaded afterwards; the
        // same key has to be used by both the encrypt and decrypt calls in submitPin.
        pinKey = (!secureStore.hasKey("pin_store"))
                ? secureStore.generateKey("pin_store", null)
                : secureStore.loadKey("pin_store", null);

        pinHash = AppUtils.getStringPref(this, "pin_hash");
        // An empty stored value, as written by clearSavedPin, sends the user to creation; anything
        // else means verification.
        pinMode = pinHash.length() == 0 ? PinMode.CREATE_PIN : PinMode.VERIFY_PIN;
        enteredPin = "";
    }

    @Override
    public void onBackPressed() {
        // In VERIFY_PIN mode the back press is swallowed, so the screen can only be left by
        // entering the correct PIN or exhausting the attempts.
        if (pinMode == PinMode.CREATE_PIN || pinMode == PinMode.CONFIRM_PIN) super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int val;
        // Maps each keypad view id to the value updatePinInput expects; unknown ids are ignored.
        if (view.getId() == R.id.imgDelete) val = -1;
        else {
            switch (view.getId()) {
                case R.id.tvNum1: val = 1; break;
                case R.id.tvNum2: val = 2; break;
                case R.id.tvNum3: val = 3; break;
                case R.id.tvNum4: val = 4; break;
                case R.id.tvNum5: val = 5; break;
                case R.id.tvNum6: val = 6; break;
                case R.id.tvNum7: val = 7; break;
                case R.id.tvNum8: val = 8; break;
                case R.id.tvNum9: val = 9; break;
                case R.id.tvNum0: val = 0; break;
                default: return;
            }
        }
        updatePinInput(val);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State must be loaded first because setupViews reads pinMode, userName and sixDigitPin.
        loadState();
        setupViews();
        // Both buttons start dimmed since enteredPin is empty at creation.
        disableOkButton();
        disableDeleteButton();
    }

    @Override
    public void onResume() { super.onResume(); }
}
