/*
 * Activity that shows the web page named by the launching intent's "url" extra. onCreate inflates
 * the layout, binds the views, configures the WebView, loads the page and switches the window to
 * immersive mode. A tinted spinner shows until the page finishes, and the back button closes the
 * activity.
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

public class WebViewer extends AppCompatActivity {

    Button backButton;
    ProgressBar loadingProgressBar;

    WebView webView;

    CommonUtils windowHelper = new CommonUtils();

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; onCreate
     * uses webView right afterwards.
     */
    public void initViews() {
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        loadingProgressBar = findViewById(R.id.loadingPB);
        // MULTIPLY tints the spinner's drawable with the app's pink colour.
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.pinkColor),
                PorterDuff.Mode.MULTIPLY);

        webView = findViewById(R.id.webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.webviewer);

        initViews();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Mixed-content mode exists from API 21; compatibility mode lets a secure page load some
        // insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden once the first page finishes and not shown again for later navigations.
                loadingProgressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every followed link in this same WebView instead of handing it to another
                // app; returning true marks the load as handled.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));

        windowHelper.setImmersiveUi(getWindow());
    }
}
