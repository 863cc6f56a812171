/*
 * Lets the user sign in through a web page shown in a dialog, then stores the resulting token,
 * user id and cookies in the default shared preferences and opens MainActivity. onCreate binds the
 * single button and slides it into place. Tapping the button checks the network, builds the dialog
 * with a WebView, and attaches a client that hides some page elements after each load and watches
 * every navigated address for an access-token or access-denied marker. On a token the dialog is
 * dismissed, MainActivity is started and this activity finishes; on denial only the dialog closes.
 */
package ru.syvitro.vkplayer.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.helper.Helper;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private Button vkLogin;
    private SharedPreferences mPref;
    private SharedPreferences.Editor editor;
    private WebView webView;
    private ProgressBar progressBar;
    private MaterialDialog loginDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Lets vector drawables referenced from resources be used on older platform versions
        // through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        initializeComponents();

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        vkLogin.setOnClickListener(this);
        // Only the Y delta changes: the button slides up from 660 pixels below its place to its
        // final position over 1100 ms.
        TranslateAnimation animation = new TranslateAnimation(0.0f,0.0f,660,0.0f);
        animation.setDuration(1100);
        vkLogin.startAnimation(animation);
    }

    private void initializeComponents() {
        vkLogin = findViewById(R.id.login_vk);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onClick(View view) {
        RelativeLayout relativeLayout = null;
        int id = view.getId();
        switch (id) {
            case R.id.login_vk:
                // Without a network the dialog is not shown; a short toast is shown instead.
                if (Helper.getInstance(this).isNetworkReady()) {
                    loginDialog = new MaterialDialog.Builder(this)
                            .customView(R.layout.login_dialog, false)
                            .show();
                    // The dialog's custom view root must be a RelativeLayout holding the WebView
                    // and progress bar. If it is null, the webView field keeps whatever it held
                    // before, possibly null.
                    relativeLayout = (RelativeLayout) loginDialog.getCustomView();
                    if (relativeLayout != null) {
                        webView = relativeLayout.findViewById(R.id.web_view);
                        progressBar = relativeLayout.findViewById(R.id.progress_bar);
                    }

                    if (webView != null) {
                        webView.setWebViewClient(new WebViewClient() {
                            // While a page loads, the spinner replaces the WebView so a half-drawn
                            // page is not shown.
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);
                                progressBar.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                            }
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                // Injects a STYLE element into the page head that sets
                                // display:none on the owner panel and on certain form header and
                                // wide-button elements. It runs through a javascript: URL, so it
                                // depends on JavaScript being enabled below.
                                String javaScript = "javascript: var node = document.createElement('STYLE');" +
                                        "var t = document.createTextNode('.owner_panel, .form_item " +
                                        "form > div.fi_row_new > div.fi_header, " +
                                        ".form_item form > div.fi_row > a.wide_button {display:none;}" +
                                        "');" +
                                        "node.appendChild(t);" +
                                        "document.head.appendChild(node);";
                                view.loadUrl(javaScript);
                                progressBar.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                            }
                            // Inspects each address the WebView hands to the app. It always
                            // returns the superclass result, so the load itself goes ahead as
                            // usual.
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                if (url.contains(Constant.ACCESS_TOKEN)) {
                                    // Cookies for the redirect address are read first so they can
                                    // be saved together with the token.
                                    String cookies = CookieManager.getInstance().getCookie(url);
                                    // Relies on the token being the second piece and the user id
                                    // the fourth. For example,
                                    // "x#access_token=abc&expires_in=0&user_id=42" splits into
                                    // ["x#access_token", "abc&expires_in", "0&user_id", "42"].
                                    // Cutting params[1] at '&' gives "abc", and params[3] gives
                                    // "42".
                                    String[] params = url.split("=");
                                    String accessParam = params[1];
                                    String[] splitParams = accessParam.split("&");
                                    String token = splitParams[0];
                                    String userID = params[3];
                                    editor = mPref.edit();
                                    editor.putString(Constant.tag_token, token);
                                    editor.putString(Constant.tag_user_id, userID);
                                    editor.putString(Constant.tag_cookies, cookies);
                                    // apply() writes to disk asynchronously, but the values are
                                    // already visible in memory when MainActivity reads the
                                    // preferences.
                                    editor.apply();
                                    if (loginDialog != null && loginDialog.isShowing()){
                                        loginDialog.dismiss();
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    webView.setVisibility(View.VISIBLE);
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    // Finishing removes the login screen from the back stack, so
                                    // pressing back in MainActivity does not return here.
                                    finish();
                                } else if (url.contains(Constant.ACCESS_DENIED)){
                                    if (loginDialog != null && loginDialog.isShowing()){
                                        loginDialog.dismiss();
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    webView.setVisibility(View.VISIBLE);
                                }
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        });
                    }
                    if (webView != null) {
                        // The injected style script needs JavaScript. Both settings are applied
                        // before loadUrl so the first page already has them.
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setDomStorageEnabled(true);
                        // The login address is built from the two string resources joined around
                        // the app-id text.
                        webView.loadUrl(getResources().getString(R.string.url_vk_1)
                                + "YOUR_VK_APP_ID"
                                + getResources().getString(R.string.url_vk_2));
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.message_network, Toast.LENGTH_SHORT).show();
                }
        }
    }
}
