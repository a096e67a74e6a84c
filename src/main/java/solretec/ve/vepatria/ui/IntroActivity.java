/*
 * Shows the intro screen with a version label and a button that opens AccessActivity for a result.
 * When that activity returns RESULT_OK under this screen's request code, the intro finishes itself
 * as well.
 */
package solretec.ve.vepatria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import databinding.ActivityIntroBinding;

import solretec.ve.vepatria.R;
import solretec.ve.vepatria.ui.access.AccessActivity;

import app.util.AppUtils;

public final class IntroActivity extends AppCompatActivity {

    private ActivityIntroBinding binding;
    /**
     * Links the launch in launchAccess to the check in onActivityResult; both read this same
     * field.
     */
    private final int requestCode = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        binding = ActivityIntroBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.button.setOnClickListener(v -> launchAccess(IntroActivity.this,v));

        String version = getResources().getString(R.string.version) + " " + AppUtils.getAppVersionName(this);
        binding.versionText.setText(version);

        // Title size depends on the API level
        binding.titleText.setTextSize(AppUtils.INSTANCE.sp(
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? 5 :
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 9 : 12, this));
    }

    private static void launchAccess(IntroActivity activity, View v) {
        Intent intent = new Intent(activity, AccessActivity.class);
        activity.startActivityForResult(intent, activity.requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as RESULT_CANCELED after backing out of the access screen, keeps
        // the intro open.
        if ((requestCode == this.requestCode) && (resultCode == Activity.RESULT_OK)) {
            finish();
        }
    }

}
