/*
 * Second step of the sign-in flow: shows the security image for the id passed from AccessActivity
 * and lets the user continue to AccessPassActivity. onCreate calls readExtras before setupViews
 * and loadImage, because loadImage reads both imageUrl and binding. The id, image URL and both
 * flags are forwarded unchanged. A RESULT_OK from the next step is relayed back to AccessActivity,
 * and this screen finishes, so the whole chain closes in turn.
 */
package solretec.ve.vepatria.ui.access;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import databinding.ActivityAccessImgBinding;

import solretec.ve.vepatria.R;

import app.util.AppUtils;
import app.util.OnViewClickListener;

public final class AccessImgActivity extends AppCompatActivity {

    private ActivityAccessImgBinding binding;
    /**
     * These start as "", but readExtras overwrites them with getStringExtra, which returns null
     * for a missing extra. loadImage calls imageUrl.length(), so it needs the imgUrl extra to be
     * present.
     */
    private String userId;
    private String imageUrl;
    private int changeUser;
    private int addUser;

    public AccessImgActivity() {
        this.userId = "";
        this.imageUrl = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readExtras();
        setupViews();
        loadImage();
    }

    private void setupViews() {
        binding = ActivityAccessImgBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.backButton.setOnClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(View v) {
                finish();
            }
        });

        binding.continueButton.setOnClickListener(v -> onContinueClick(AccessImgActivity.this, v));

        String version = getResources().getString(R.string.version) + " " + AppUtils.getAppVersionName(this);
        binding.versionText.setText(version);

        // Description size depends on the API level
        binding.descriptionText.setTextSize(AppUtils.INSTANCE.sp(
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? 5 :
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 5 : 11, this));

    }

    /**
     * The static helper receives the activity explicitly from the lambda in setupViews and opens
     * the password step.
     */
    private static void onContinueClick(AccessImgActivity obj, View v) {
        obj.openPassActivity();
    }

    private void readExtras() {
        userId = getIntent().getStringExtra("id");
        imageUrl = getIntent().getStringExtra("imgUrl");
        changeUser = getIntent().getIntExtra("change_user", 0);
        addUser = getIntent().getIntExtra("add_user", 0);

    }

    private void loadImage() {
        // An empty URL swaps in the empty-image description, and the load below uses the
        // no_image_preview drawable instead of a URL.
        if (imageUrl.length() == 0)
            binding.descriptionText.setText(R.string.img_empty_description);

        // Corner radius depends on the API level
        RequestOptions requestOptions = new RequestOptions()
                .transform(
                        new CenterCrop(),
                        new RoundedCorners(AppUtils.INSTANCE.spInt(
                                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? 30.0F :
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                                                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 24.0F : 20.0F,
                                this)));

        // The load model is either a drawable resource id or the URL string; Glide accepts both
        // through load(Object).
        RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                .load(imageUrl.length() == 0 ? R.drawable.no_image_preview : imageUrl)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    // Both callbacks hide the progress bar. Returning false leaves Glide to apply
                    // the result or the error to the target as usual.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        binding.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        binding.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                });

        // into starts the asynchronous load; the listener above fires when it finishes or fails.
        requestBuilder.into(binding.imageView);
    }

    private void openPassActivity() {
        Intent intent = new Intent(this, AccessPassActivity.class);
        intent.putExtra("id", userId);
        intent.putExtra("imgUrl", imageUrl);
        intent.putExtra("change_user", changeUser);
        intent.putExtra("add_user", addUser);

        // The request code 6543 is not checked in onActivityResult; only the result code decides
        // what happens.
        startActivityForResult(intent, 6543);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK from the password step is passed to AccessActivity, which passes it on in
        // turn.
        if (resultCode == Activity.RESULT_OK) {
            // Pass the result on to the caller
            setResult(RESULT_OK);
            finish();
        }
    }

}
