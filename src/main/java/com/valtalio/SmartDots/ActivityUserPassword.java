/*
 * Password-reminder dialog that checks the typed email is non-empty and passes isValidEmail, then
 * runs PasswordTask, which POSTs the email and device ID to the server's user_password_remind
 * endpoint on a worker thread. In handleResult the reply keyword selects a toast, and only
 * password_sent closes the dialog. Transport failures set errorMessage in the background;
 * handleResult then shows the connection dialog once if the network is down, or a toast otherwise.
 * startResetTask lets only one request run at a time.
 */
package com.valtalio.SmartDots;

import android.content.Context;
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

public class ActivityUserPassword extends BaseActivity {

    PasswordTask resetTask;

    private String email = "";
    private EditText emailEditText;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Requested before super.onCreate and setContentView because window features must precede
        // content; dialog_title is installed just after.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_password);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
        TextView titleTextView = (TextView)findViewById(R.id.title);
        titleTextView.setText(R.string.passwordReminderTitle);

        suppressDialog = true;

        Button ButtonPasswordOK = (Button)findViewById(R.id.ButtonPasswordOK);
        ButtonPasswordOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener runs only on a click, after onCreate has assigned emailEditText
                // further down, so the lookup is in place by then. The text is not trimmed before
                // validation.
                email = emailEditText.getText().toString();

                if (email.equals("")) {

                    showToast(getApplicationContext(), getString(R.string.errorEmailEmpty), false);

                } else if (!isValidEmail(email)) {

                    showToast(getApplicationContext(), getString(R.string.errorIncorrectEmail), false);

                } else {

                    startResetTask();
                }
            }
        });

        Button ButtonPasswordCancel = (Button)findViewById(R.id.ButtonPasswordCancel);
        ButtonPasswordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        emailEditText = (EditText)findViewById(R.id.email);

        LinearLayout popup = (LinearLayout)findViewById(R.id.popup);
        applyTypeface(popup);

    } // onCreate

    private class PasswordTask extends AsyncTask {

        /**
         * Written by performReset on the worker thread and read by handleResult on the UI thread;
         * AsyncTask makes those writes visible.
         */
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return performReset(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {

            progressDialog = LoadingDialog.showProgress(ActivityUserPassword.this, null, getString(R.string.connecting), true, false);
        }

        /**
         * Ignores result and branches on errorMessage, where empty means the server replied. A
         * reply other than the three keywords only dismisses the progress dialog, leaving the form
         * open with no message.
         */
        protected void handleResult(Boolean result) {

            progressDialog.dismiss();

            if (errorMessage.equals("")) {

                if (response.equals("email_not_found")) {

                    showToast(getApplicationContext(), getString(R.string.errorEmailNotFound), false);

                } else if (response.equals("blacklisted")) {

                    showToast(getApplicationContext(), getString(R.string.errorYourPhoneIsBlacklisted), false);

                } else if (response.equals("password_sent")) {

                    showToast(getApplicationContext(), getString(R.string.passwordSent), false);
                    finish();
                }

            } else if (!isNetworkAvailable() && !connectionDialogShown) {

                // Reached only after a transport failure while the network is down; the flag
                // limits the dialog to once per activity, and later failures get a toast instead.
                connectionDialogShown = true;
                showConnectionFailedDialog();

            } else {

                showToast(getApplicationContext(), errorMessage, false);
            }

        }

        protected Boolean performReset(Object... params) {

            Boolean success = false;
            DefaultHttpClient client = null;

            try {

                Vector<NameValuePair> urlArguments = new Vector<>();

                // getDeviceId needs phone-state permission; a SecurityException is caught by the
                // generic handler below and reported as errorUnableToConnect.
                TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                String imei = telManager.getDeviceId();
                urlArguments.add(new BasicNameValuePair("imei", imei));

                urlArguments.add(new BasicNameValuePair("email", email));

                String url = getResources().getString(R.string.server_url) + "user_password_remind";

                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(urlArguments));

                String temp = (new StringBuilder()).append( "API_USER").append(":").append( "API_PASSWORD").toString();
                // HTTP Basic header built from user, colon and password; NO_WRAP keeps the Base64
                // on one line, which a header value requires.
                String authorizationString = (new StringBuilder()).append( "Basic " ).append( Base64.encodeToString(temp.getBytes(), Base64.NO_WRAP) ).toString();
                request.setHeader("Authorization", authorizationString);

                HttpParams httpParameters = new BasicHttpParams();
                // Timeouts are milliseconds parsed from string resources; a non-numeric value
                // throws and is reported as errorUnableToConnect.
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));

                client = new DefaultHttpClient(httpParameters);
                HttpRequestHelper.configureClient(client, request);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws HttpResponseException, an IOException, for any
                // status outside 2xx, so such replies end in the first catch.
                response = client.execute(request, responseHandler);
                if (response == null) {
                    errorMessage = getResources().getString(R.string.errorConnectionProblem);
                } else {
                    success = true;
                }

            } catch (IOException e) {

                errorMessage = getResources().getString(R.string.errorUnableToConnect);

            } catch (Exception e) {

                errorMessage = getResources().getString(R.string.errorUnableToConnect);

            } finally {
                // Releases connections on success and failure alike; client is still null if the
                // exception came before it was created.
                if (client != null)
                    client.getConnectionManager().shutdown();
            }

            return success;

        }

    } // PasswordTask

    private void startResetTask() {

        if( resetTask == null || resetTask.getStatus() == AsyncTask.Status.FINISHED || resetTask.isCancelled()){ // starts only when no reset task is running
            // An AsyncTask can execute only once, so every accepted request builds a new
            // PasswordTask.
            resetTask = new PasswordTask();
            resetTask.execute();
        }

    } // startResetTask

} // ActivityUserPassword
