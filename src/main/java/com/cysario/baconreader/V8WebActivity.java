/*
 * Shows a web page in a WebView with JavaScript on, and sends every link the page follows out of
 * the app as an ACTION_VIEW intent. When several apps can open a link, the first one found is used
 * unless the package named in the check is among them. With one app or none, the system resolves
 * the intent itself.
 */
package com.cysario.baconreader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class V8WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_v8web);

        WebView web = (WebView) findViewById(R.id.webview);
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl("https://v8appwall.milelix.com/?appID=YOUR_APP_ID");

        web.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // NO_HISTORY keeps the opened activity out of the back stack once it is left, and
                // NEW_TASK with CLEAR_TASK starts it in a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try
                {
                    ActivityInfo targetActivity = null;
                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // An explicit component is only set when a choice is made here, so a single
                    // match is left for the system to resolve.
                    if(activities != null && activities.size() > 1)
                    {
                        for(ResolveInfo resolve : activities)
                        {
                            if(resolve.activityInfo == null) {
                                continue;
                            }

                            // The first activity with info stays the target unless a later one
                            // belongs to the preferred package.
                            if(targetActivity == null)
                            {
                                targetActivity = resolve.activityInfo;
                                continue;
                            }

                            // prefer chrome
                            if(resolve.activityInfo.applicationInfo.packageName.equals("com.android.chrome")) {
                                targetActivity = resolve.activityInfo;
                                break;
                            }
                        }
                    }

                    if(targetActivity != null) {
                        intent.setComponent(new ComponentName(targetActivity.packageName, targetActivity.name));
                    }

                    startActivity(intent);
                }
                catch(Exception e)
                {
                    // Failures, such as no app for the link, are printed and dropped, so the click
                    // then does nothing.
                    System.out.println(e);
                }
                // Returning true stops the WebView from loading the link itself, whether or not an
                // app opened it.
                return true;
            }

        });

    }

}
