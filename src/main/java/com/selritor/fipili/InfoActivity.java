/*
 * Shows a bundled HTML presentation with a title and a tappable site link. The SITE extra of the
 * starting intent chooses between two sets: the value AVR selects the first, and anything else,
 * including no extra at all, selects the second. Tapping the link opens siteUrl in whichever app
 * handles a view intent.
 */
package com.selritor.fipili;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity  {

    /**
     * Set in onCreate, before the link's click listener can fire.
     */
    String siteUrl = "";
    
    /**
     * Hands the parsed URL to an ACTION_VIEW intent, so the system picks the app that displays it.
     */
    private void openUrl(String url)
    {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ActionBar actionBar = getSupportActionBar();
        
        Intent intent = getIntent();
        String title = null;
        
        final WebView webView = (WebView) findViewById(R.id.activity_main_webview);
        TextView siteView = (TextView) findViewById (R.id.site_link);
        
        // hasExtra is checked first, so an intent without SITE falls through to the default page.
        if (intent.hasExtra("SITE") && intent.getStringExtra("SITE").equals("AVR")) {
            webView.loadUrl("file:///android_asset/html/AVRpresentazione2.html");
            title = getString(R.string.avr_text);
            siteUrl = "http://www.vendor.example/";
            siteView.setText("www.vendor.example");
        }
        else {
            webView.loadUrl("file:///android_asset/html/PFIpresentazione2.html");
            title = getString(R.string.provincia_firenze_text);
            siteUrl = "http://www.province.example/infrastrutture/fipilissima/";
            siteView.setText("www.province.example/.../fipilissima");
        }

        // The title goes both on the activity and, when there is one, on the action bar.
        setTitle(title);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(title);
        }

        siteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(siteUrl);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The up arrow closes this screen; the super call still runs afterwards.
        if (id == android.R.id.home) {
            this.finish();
        }


        return super.onOptionsItemSelected(item);
    }

}
