package com.t2.mobile.usage.Activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.t2.mobile.usage.BuildConfig;
import com.t2.mobile.usage.R;

/**
 * Shows the application's name and version.
 */
public class AboutApplicationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setGravity(Gravity.CENTER);
        about.setTextSize(20);
        about.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, BuildConfig.VERSION_NAME));
        setContentView(about);
    }
}
