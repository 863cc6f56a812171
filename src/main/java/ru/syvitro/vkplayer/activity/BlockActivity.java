/*
 * Shows a screen with one button that opens the address passed in the launching intent under the
 * update-URL extra key, using whatever app can view it.
 */
package ru.syvitro.vkplayer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.cons.Constant;

public class BlockActivity extends AppCompatActivity {
    private static final String TAG = BlockActivity.class.getSimpleName();
    private String updateUrl;

    private Button btnUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);

        initializeComponents();

        // Read after the views are bound. The click listener reads this field only when the button
        // is tapped.
        updateUrl = getIntent().getStringExtra(Constant.FIREBASE_TAG_UPDATE_URL);

        btnUpdate.setOnClickListener(v -> startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse(updateUrl))));
    }

    private void initializeComponents() {
        btnUpdate = findViewById(R.id.btn_install_dialog);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the activity once the default back handling has run.
        finish();
    }
}
