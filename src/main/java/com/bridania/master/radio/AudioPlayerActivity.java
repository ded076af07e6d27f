package com.bridania.master.radio;

import android.os.Bundle;
import android.widget.TextView;

import com.bridania.master.base.BaseActivity;

/**
 * Shows what it was opened to play: extras "type" (0 for a playlist) and "data". Playing the
 * audio is the device's and the streaming service's part, not this screen's.
 */
public class AudioPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView dataView = new TextView(this);
        dataView.setPadding(32, 32, 32, 32);
        dataView.setText(getIntent().getStringExtra("data"));
        setContentView(dataView);
    }
}
