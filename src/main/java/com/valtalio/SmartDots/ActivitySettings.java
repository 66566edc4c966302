/*
 * Settings screen whose layout is inflated into the container with id inside; it loads the sound
 * and vibration check boxes from preferences on creation and writes their states back only in
 * onDestroy. onResume rereads the stored username every time the screen comes forward, so a login
 * finished in ActivityUserLogin, which writes that same settings key, changes what the payments
 * button does without recreating this activity. The local broadcast receiver is registered in
 * onStart and removed in onStop, so it hears "BROADCAST_SMARTDOTS" only while the screen is
 * visible. Clicks either close the screen or lead to payments, going through the user profile when
 * nobody is logged in.
 */
package com.valtalio.SmartDots;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valtalio.SmartDots.payments.ActivityPayments;

public class ActivitySettings extends BaseActivity implements View.OnClickListener  {

    private CheckBox soundCheckBox;
    private CheckBox vibrationCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LinearLayout inside = (LinearLayout)findViewById(R.id.inside);
        getLayoutInflater().inflate(R.layout.settings, inside);

        soundCheckBox = (CheckBox)findViewById(R.id.settingsSound);
        // Both options default to on when their key has never been written.
        soundCheckBox.setChecked(preferences.getBoolean("com.valtalio.SmartDots.sound", true));

        vibrationCheckBox = (CheckBox)findViewById(R.id.settingsVibration);
        vibrationCheckBox.setChecked(preferences.getBoolean("com.valtalio.SmartDots.vibration", true));

        Button ButtonBack = (Button)findViewById(R.id.ButtonBack);
        ButtonBack.setOnClickListener(this);

        ImageButton ButtonPayments = (ImageButton)findViewById(R.id.ButtonPayments);
        ButtonPayments.setOnClickListener(this);

    } // onCreate

    @Override
    protected void onResume() {

        super.onResume();

        username = settings.getString("com.valtalio.SmartDots.username", "");
        if (!username.equals("")) {
            settings.setSecretKey(username);
        }

        // Runs on every resume, after username has been refreshed above.
        setupBuyButton(true);

    } // onResume

    @Override
    protected void onStart() {

        super.onStart();

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("BROADCAST_SMARTDOTS"));

    } // onStart

    @Override
    protected void onStop() {

        super.onStop();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);

    } // onStop

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Saving here instead of on each tick means a change is kept only once the activity is
        // destroyed; the two separate edits each apply asynchronously.
        preferences.edit().putBoolean("com.valtalio.SmartDots.sound", soundCheckBox.isChecked()).apply();
        preferences.edit().putBoolean("com.valtalio.SmartDots.vibration", vibrationCheckBox.isChecked()).apply();

    } // onDestroy

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.ButtonBack:

                // Reads the box's live state, so unticking sound silences this click even before
                // the change is saved.
                if (soundCheckBox.isChecked()) {
                    playSound(1);
                }

                finish();

                break;

            case R.id.ButtonPayments:

                // With no username stored, payments are not opened directly; paymentsPending
                // records the request before the profile is opened.
                if (!username.equals("")) {
                    startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
                } else {
                    paymentsPending = true;
                    openUserProfile(true);
                }

                break;

        }
    }

} // ActivitySettings
