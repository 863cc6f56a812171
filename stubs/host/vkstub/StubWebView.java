// Stand-in for the WebView engine, which Robolectric doesn't have: a shadow of WebView whose
// loadUrl fetches an http(s) page (through VkStub's route), offers each redirect to the
// WebViewClient's shouldOverrideUrlLoading and calls onPageStarted and onPageFinished. Of the
// javascript: urls it runs only those that hand document.getElementById(ID).innerHTML of the loaded
// page to a method of an object added with addJavascriptInterface; other scripts are ignored.
package vkstub;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class StubWebView extends ShadowWebView {
    private static final Pattern CALL = Pattern.compile("javascript:\\s*(?:window\\.)?(\\w+)\\.(\\w+)\\((.*)\\);?\\s*$");
    private static final Pattern TERM = Pattern.compile("'([^']*)'|document\\.getElementById\\('([^']*)'\\)\\.innerHTML");

    @RealObject
    private WebView webView;
    private Document page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            runScript(url);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> load(url));
        }
    }

    private void load(String url) {
        WebViewClient client = getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
        try {
            while (true) {
                client.onPageStarted(webView, url, null);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                if (code / 100 == 3) {
                    url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                    connection.disconnect();
                    if (client.shouldOverrideUrlLoading(webView, url)) {
                        return;
                    }
                    continue;
                }
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    page = Jsoup.parse(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), url);
                }
                client.onPageFinished(webView, url);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Calls the interface method, as the engine does, on a thread of its own. */
    private void runScript(String script) {
        Matcher call = CALL.matcher(script);
        if (page == null || !call.matches() || getJavascriptInterface(call.group(1)) == null) {
            return;
        }
        Object bridge = getJavascriptInterface(call.group(1));
        StringBuilder argument = new StringBuilder();
        Matcher term = TERM.matcher(call.group(3));
        while (term.find()) {
            if (term.group(1) != null) {
                argument.append(term.group(1));
            } else {
                Element element = page.getElementById(term.group(2));
                argument.append(element == null ? "" : element.html());
            }
        }
        new Thread(() -> {
            try {
                Method method = bridge.getClass().getMethod(call.group(2), String.class);
                method.setAccessible(true);
                method.invoke(bridge, argument.toString());
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
