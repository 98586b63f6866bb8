/*
 * Shows a web page whose address comes in the launching intent's "weburl" extra, inside a WebView
 * with a title header and a close button. onCreate finds the views and calls initwebview.
 * initwebview sets up the settings and installs two callbacks, then starts the load. The client
 * copies each finished page's title into the header, and when the main frame fails it hands the
 * page to an outside browser. The chrome client serves the page's file inputs. The pending file
 * callback in uploadMessage is shared by the chrome client, onActivityResult and onDestroy; each
 * of them answers it and clears it, so the page is not left waiting.
 */
package com.jalrator.activity.mhz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.util.mhz.BrowserUtils;

public class webview extends BaseActivity {

    /**
     * initwebview reads its settings from this field rather than from its parameter, so the field
     * must be assigned before that call.
     */
    private WebView webview;
    private TextView webtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#263238"));
        setContentView(R.layout.mhz_webview);
        webview = findViewById(R.id.webview);
        webtitle = findViewById(R.id.webtitle);
        // initwebview also starts the load, so the WebView and the title view must be found before
        // this line.
        initwebview(webview,this,this);
        ImageView end=findViewById(R.id.end);
        end.setColorFilter(getColor(R.color.white));
        end.setOnClickListener(v->finish());
    }

    /**
     * The activity and context arguments are both this screen; they are used only for the toast
     * and the hand-off to the browser.
     */
    private void initwebview(WebView webView, Activity activity, Context context) {
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        // File URLs may not read other files or other origins, while plain file access stays
        // allowed.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The title is read after every finished load, so redirects and in-page navigation
                // also update the header.
                webtitle.setText(webView.getTitle());

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images or scripts are ignored; only a failed
                // main frame leads to the toast and the browser fallback.
                if (!request.isForMainFrame()) return;
                Toast.makeText(activity, "加载失败，正在跳转浏览器打开！", Toast.LENGTH_SHORT).show();
                // view.getUrl() is the address now in the view, and this screen is not finished,
                // so it stays open behind the browser.
                BrowserUtils.openBrowser(context, view.getUrl());
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onShowFileChooser(WebView webView,final ValueCallback<Uri[]> result,FileChooserParams fileChooserParams){
                // A chooser still pending from an earlier input is first answered with null, so
                // that no callback is left unanswered.
                if(uploadMessage!=null){
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessage=result;
                Intent intent=fileChooserParams.createIntent();
                try{
                    // If starting the chooser throws, the stored callback is dropped, and false
                    // reports that no chooser was shown.
                    startActivityForResult(intent,FILE_CHOOSER_RESULT_CODE);
                }catch(Exception e){
                    uploadMessage=null;
                    return false;
                }
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("weburl"));
    }
    /**
     * Request code that ties the chooser launch to its result in onActivityResult.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10001;
    /**
     * Callback for the file input that is waiting for a result; it is null when no chooser is
     * open.
     */
    private ValueCallback<Uri[]> uploadMessage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);

        if(requestCode==FILE_CHOOSER_RESULT_CODE){
            if(uploadMessage==null)return;

            // Stays null when the chooser is cancelled or returns nothing, and the page reads that
            // as no file chosen.
            Uri[] results=null;

            if(resultCode==RESULT_OK&&intent!=null){
                String dataString=intent.getDataString();
                // A single pick arrives as the intent's data string. Several picks arrive as
                // ClipData; for example, three chosen images give a three-element array.
                if(dataString!=null)results=new Uri[]{Uri.parse(dataString)};
                else if(intent.getClipData()!=null){
                    int count=intent.getClipData().getItemCount();
                    results=new Uri[count];
                    for(int i=0;i<count;i++)results[i]=intent.getClipData().getItemAt(i).getUri();
                }
            }

            uploadMessage.onReceiveValue(results);
            // Clearing the callback makes the check above ignore any later result with the same
            // request code.
            uploadMessage=null;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Answering with null on teardown releases a page that is still waiting for a file.
        if(uploadMessage!=null){
            uploadMessage.onReceiveValue(null);
            uploadMessage=null;
        }
    }
}
