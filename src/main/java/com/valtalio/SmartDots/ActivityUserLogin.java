/*
 * Login dialog that validates the typed username and password and then runs LoginTask, an
 * AsyncTask that POSTs them with the device ID to the server's user_login endpoint off the UI
 * thread. The server answers either with a keyword such as wrong_password or with a JSON array
 * whose first object carries the account data. handleResult stores that data in settings and
 * preferences, broadcasts a request to show the star count, submits the score and finishes.
 * Transport failures become an errorMessage in the background, which is shown on the UI thread.
 * startLogin keeps at most one task in flight.
 */
package com.valtalio.SmartDots;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.util.Base64;
import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.libraries.LoadingDialog;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserLogin extends BaseActivity {

    LoginTask loginTask;

    private String enteredUsername = "";
    private String password = "";

    private EditText usernameEditText;
    private EditText passwordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The custom title is requested before super.onCreate and setContentView because window
        // features must be requested before content is added; setFeatureInt below then fills it
        // with dialog_title.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
        TextView titleTextView = (TextView)findViewById(R.id.title);
        titleTextView.setText(R.string.userLoginTitle);

        suppressDialog = true;

        usernameEditText = (EditText)findViewById(R.id.username);
        passwordEditText = (EditText)findViewById(R.id.password);

        Button ButtonLoginOK = (Button)findViewById(R.id.ButtonLoginOK);
        ButtonLoginOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inputs are taken as typed, without trimming, so a lone space passes the
                // emptiness checks. Both go into fields that performLogin later reads on the
                // worker thread.
                enteredUsername = usernameEditText.getText().toString();
                password = passwordEditText.getText().toString();

                if (enteredUsername.equals("")) {
                    showToast(getApplicationContext(), getString(R.string.errorUsernameEmpty), false);
                } else if (password.equals("")) {
                    showToast(getApplicationContext(), getString(R.string.errorPasswordEmpty), false);
                } else {
                    startLogin();
                }
            }
        });

        Button ButtonLoginCancel = (Button)findViewById(R.id.ButtonLoginCancel);
        ButtonLoginCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        TextView forgotPassword = (TextView)findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(), ActivityUserPassword.class));
            }
        });

        LinearLayout popup = (LinearLayout)findViewById(R.id.popup);
        applyTypeface(popup);

    } // onCreate

    /**
     * doInBackground runs performLogin on a worker thread, and its Boolean comes back through
     * onPostExecute on the UI thread. response and errorMessage are written in the background and
     * read in handleResult; AsyncTask makes those writes visible to the UI thread.
     */
    private class LoginTask extends AsyncTask {

        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return performLogin(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {

            // Stored in the shared progressDialog field so handleResult can dismiss it on every
            // outcome.
            progressDialog = LoadingDialog.showProgress(ActivityUserLogin.this, null, getString(R.string.connecting), true, false);
        }

        /**
         * Branches on errorMessage and response, not on result. An empty errorMessage means the
         * server replied; the reply is matched against known keywords first and otherwise parsed
         * as JSON.
         */
        protected void handleResult(Boolean result) {

            progressDialog.dismiss();

            if (errorMessage.equals("")) {

                if (response.equals("wrong_username")) {

                    showToast(getApplicationContext(), getString(R.string.errorWrongUsername), false);

                } else if (response.equals("wrong_password")) {

                    showToast(getApplicationContext(), getString(R.string.errorWrongPassword), false);

                } else if (response.equals("blacklisted")) {

                    showToast(getApplicationContext(), getString(R.string.errorYourPhoneIsBlacklisted), false);

                } else {

                    JSONArray jArray = new JSONArray();
                    JSONObject json_data;

                    try {

                        // Only the first element of the array is read.
                        jArray = new JSONArray(response);
                        json_data = (JSONObject) jArray.get(0);

                        username = json_data.getString("USERNAME");
                        settings.setString("com.valtalio.SmartDots.username", username);
                        settings.setSecretKey(username);

                        // org.json's getString turns a JSON null into the text "null", so this
                        // comparison is how an account without a linked Facebook ID is detected.
                        if (!json_data.getString("FACEBOOK_UID").equals("null")) {

                            settings.setString("com.valtalio.SmartDots.facebook_uid", json_data.getString("FACEBOOK_UID"));

                            if (json_data.getString("NEW_FACEBOOK_USER").equals("1")) {
                                onFacebookStatusPosted(getString(R.string.facebookStatusNew));
                            }

                        }

                        // Counts arrive as strings and are parsed here. The first missing key or
                        // non-numeric value jumps to the catch, so fields before it stay stored
                        // and those after it do not. For example, a non-numeric WON leaves stars
                        // saved but leaves won, lost, rank, both game settings and position
                        // unwritten.
                        settings.setInt("com.valtalio.SmartDots.stars", Integer.parseInt(json_data.getString("STARS_COUNT")));
                        settings.setInt("com.valtalio.SmartDots.won", Integer.parseInt(json_data.getString("WON")));
                        settings.setInt("com.valtalio.SmartDots.lost", Integer.parseInt(json_data.getString("LOST")));
                        settings.setInt("com.valtalio.SmartDots.facebook_posted_rank", Integer.parseInt(json_data.getString("FACEBOOK_POSTED_RANK")));

                        preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_stars", Integer.parseInt(json_data.getString("GAME_STARS"))).apply();
                        preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_rules", Integer.parseInt(json_data.getString("GAME_RULES"))).apply();

                        int position = Integer.parseInt(json_data.getString("POSITION"));
                        preferences.edit().putInt("com.valtalio.SmartDots.position", position).apply();


                    } catch (JSONException | NumberFormatException e) {
                    }

                    // Success is judged by username being non-empty, so a reply whose USERNAME was
                    // read counts as a login even if later fields failed to parse.
                    if (!username.equals("")) {

                        showToast(getApplicationContext(), getString(R.string.loginSuccessful), false);

                        // show number of stars
                        sendBroadcast(getApplicationContext(), "BROADCAST_SMARTDOTS", "DO_SHOW_STARS_COUNT", "");

                        submitScore();

                        // Only logins started for multiplayer or payments return RESULT_OK;
                        // otherwise the result stays at the default RESULT_CANCELED.
                        if (multiplayerFlag || paymentsPending) {
                            setResult(RESULT_OK);
                        }

                        finish();

                    } else if (!isNetworkAvailable() && !connectionDialogShown) {

                        connectionDialogShown = true;
                        showConnectionFailedDialog();

                    } else {
                        showToast(getApplicationContext(), errorMessage, false);
                    }
                }

            } else {

                showToast(getApplicationContext(), errorMessage, false);
            }

        } // handleResult

        protected Boolean performLogin(Object... params) {

            Boolean success = false;
            DefaultHttpClient client = null;

            try {

                Vector<NameValuePair> urlArguments = new Vector<>();

                // getDeviceId needs phone-state permission; a SecurityException raised here is
                // caught by the generic handler and reported as errorUnableToConnect.
                TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                String imei = telManager.getDeviceId();
                urlArguments.add(new BasicNameValuePair("imei", imei));

                urlArguments.add(new BasicNameValuePair("username", enteredUsername));
                // The username is sent twice: as typed, and as encryptText's output under hash.
                urlArguments.add(new BasicNameValuePair("hash", encryptText(enteredUsername)));

                // Base64.DEFAULT appends a line break to the encoded password, unlike the NO_WRAP
                // used for the header below; the form entity escapes that break in the body.
                String password_base64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
                urlArguments.add(new BasicNameValuePair("password", password_base64));

                String url = getResources().getString(R.string.server_url) + "user_login";

                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(urlArguments));

                String temp = (new StringBuilder()).append( "API_USER").append(":").append( "API_PASSWORD").toString();
                // HTTP Basic form: "Basic " followed by the Base64 of user, colon and password,
                // with NO_WRAP keeping the header value on one line.
                String authorizationString = (new StringBuilder()).append( "Basic " ).append( Base64.encodeToString(temp.getBytes(), Base64.NO_WRAP) ).toString();
                request.setHeader("Authorization", authorizationString);

                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts are parsed from string resources as milliseconds; a non-numeric
                // value throws NumberFormatException, which lands in the generic catch.
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));

                client = new DefaultHttpClient(httpParameters);
                HttpRequestHelper.configureClient(client, request);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body only for 2xx statuses and throws
                // HttpResponseException, an IOException, otherwise, so an error status is reported
                // as errorUnableToConnect.
                response = client.execute(request, responseHandler);
                if (response == null) {
                    errorMessage = getResources().getString(R.string.errorConnectionProblem);
                } else {
                    success = true;
                }

            } catch (IOException e) {
                logDebug("IOException e: " + e);
                errorMessage = getResources().getString(R.string.errorUnableToConnect);

            } catch (Exception e) {
                logDebug("Exception e: " + e);
                errorMessage = getResources().getString(R.string.errorUnableToConnect);

            } finally {
                // Shutting down the connection manager releases connections on every path; client
                // stays null when the failure happens before it is built.
                if (client != null)
                    client.getConnectionManager().shutdown();
            }

            return success;

        } // performLogin

    } // LoginTask

    private void startLogin() {

        if( loginTask == null || loginTask.getStatus() == AsyncTask.Status.FINISHED || loginTask.isCancelled()){ // starts only when no login task is running
            // An AsyncTask instance can execute only once, so each accepted attempt gets a fresh
            // LoginTask.
            loginTask = new LoginTask();
            loginTask.execute();
        }

    } // startLogin


} // ActivityUserLogin
