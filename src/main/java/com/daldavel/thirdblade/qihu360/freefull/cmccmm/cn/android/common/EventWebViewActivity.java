/*
 * Shows one web page named by the launching intent's "url" extra. It loads the page with GET, or
 * with POST using the "postData" extra when "isSendIDByPost" is true. The view client sends some
 * URI schemes to outside apps and shows a loading dialog. The chrome client swaps the whole
 * activity content for a black full-screen container when the page asks for a custom view, and
 * swaps it back on hide. The Back key first closes a custom view, then goes back in history, then
 * finishes.
 */
package com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;

import org.apache.http.util.EncodingUtils;

public class EventWebViewActivity extends Activity
{ 
    /**
     * Shares mCustomView, mContentView, mCustomViewContainer and mCustomViewCallback with onKeyUp;
     * a non-null mContentView marks that a custom view is showing.
     */
    class NewEventWebChromeClient extends WebChromeClient
    {
        /**
         * One params object is reused for both the container and the custom view so each fills the
         * screen.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
            // if a view already exists then immediately terminate the new one
             if (mContentView != null)
            {
                paramCustomViewCallback.onCustomViewHidden();
                return;
             }
 
            // The layout is hidden rather than removed, so onHideCustomView can set it back as the
            // content.
            mContentView = (RelativeLayout)findViewById(R.id.RelativeLayout1);
            mContentView.setVisibility(View.GONE);
 
             // Create a full-screen layout in which we can display the CustomView
             mCustomViewContainer = new FrameLayout(paramView.getContext());
             mCustomViewContainer.setLayoutParams(LayoutParameters);
             mCustomViewContainer.setBackgroundResource(android.R.color.black);
             paramView.setLayoutParams(LayoutParameters);
             mCustomViewContainer.addView(paramView);
             mCustomView = paramView;
             mCustomViewCallback = paramCustomViewCallback;
             mCustomViewContainer.setVisibility(View.VISIBLE);
             // Replaces the activity content, which detaches the web view layout until
             // onHideCustomView restores it.
             setContentView(mCustomViewContainer);
         }
 
        @Override
        public void onHideCustomView() {
            if (mCustomView == null)
			{
				return;
			}    
			// Hide the custom view.
            mCustomView.setVisibility(View.GONE);
   
			// Remove the custom view from its container.
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // Tells the WebView its custom view is gone, after it has been removed from the
            // container.
            mCustomViewCallback.onCustomViewHidden();
   
			// Show the content view.
            mContentView.setVisibility(View.VISIBLE);
            setContentView(mContentView);
            // Cleared once the content view is back, so a later video can show again.
            mContentView = null;
        } 
    }
 
    /**
     * Opens YouTube and market links outside the web view and shows a
     * loading dialog while resources load.
     */
    class NewEventWebViewClient extends WebViewClient
    {
        /**
         * Created on the first resource load and never reset to null, so later loads through this
         * client show no new dialog.
         */
        ProgressDialog webProgressDialog = null;
        Activity mActivity = null;
         
        public NewEventWebViewClient(Activity activity) {
            mActivity = activity;
        }
                        
        /**
         * Returning true keeps the WebView from loading the URL; other schemes return false and
         * load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView paramWebView, String url)
        {
            boolean bRet = false;
            if(url.startsWith("vnd.youtube:"))
            {
                System.out.println("shouldOverrideUrlLoading - " + url);
                // The video id is the text between the scheme and '?' (or the end). For example,
                // "vnd.youtube:abc?x=1" and "vnd.youtube:abc" open watch?v=abc.
                int n = url.indexOf("?");
                if(n < 0) n = url.length();
                if(n > 0)
                    {
                        // The video id is placed into a web watch URL and opened through
                        // ACTION_VIEW outside the web view.
                        startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(String.format("http://www.youtube.com/watch?v=%s",url.substring("vnd.youtube:".length(), n)))));
                    }
                bRet = true;
            }
            else if(url.startsWith("market:"))
            {
                // Without a store app that handles market: URIs the link is dropped.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                bRet = true;
             }
            return bRet;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (webProgressDialog == null) {
                webProgressDialog = new ProgressDialog(mActivity);
                webProgressDialog.setMessage("Loading...");
                // Not cancellable, so only onPageFinished closes it.
                webProgressDialog.setCancelable(false);
                webProgressDialog.show();
            }

            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The isShowing check avoids dismissing a dialog that is already closed.
            if (webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }
        }
    }
    
    private WebView mWebView;
 
    // To keep track of WebChromeClient
    private NewEventWebChromeClient mWebChromeClient = null;
 
    // Special member variables used for handling a resourceJS like <video>, <embed>, etc
    private View mCustomView;
    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
     
        setContentView(R.layout.event_webview);
        setLayout();              
    }
    
    /**
     * Back is consumed (returns true) in all three branches; other keys go to the default
     * handling.
     */
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mCustomView != null && mWebChromeClient != null) {
                mWebChromeClient.onHideCustomView();
                // Dropped after the hide; the next onShowCustomView builds a new container.
                mCustomViewContainer = null;
            }else if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
            else
            {
                finish();
            }
            bRet = true;
        }
        else
        {
            bRet = super.onKeyUp(keyCode, event);
        }
        return bRet;
    }
    
    private void setLayout()
    {
        // The view ids come from the layout set in onCreate, so this must run after
        // setContentView.
        mWebView = (WebView) findViewById(R.id.webView1);
                
        mWebView.setWebViewClient(new NewEventWebViewClient(this) );
         
        mWebChromeClient = new NewEventWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);
         
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setPluginsEnabled(true); 

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        System.out.println("setLayout..... " + url);
        
        // Defaults to false when the extra is missing, as with the intent from showWebView.
        boolean isSendIDByPost = intent.getBooleanExtra("isSendIDByPost", false);
        
        
        if(isSendIDByPost == true) {
        	// 要POST的数据,这里只考虑数据为String类型,不为String类型不做处理
            String postData = intent.getStringExtra("postData");
        	
        	// Sends postData as the request body, for example "id=42" from showWebViewWithAppID.
        	mWebView.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
        } else {
        	mWebView.loadUrl(url);
        }
    }

    @Override
    public void onPause() {  
        super.onPause();  
    	try {
            // Calls WebView.onPause through reflection after super.onPause; every lookup or call
            // failure is ignored.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);

        } catch(ClassNotFoundException cnfe) {
            // Do nothing
        } catch(NoSuchMethodException nsme) {

        } catch(InvocationTargetException ite) {

        } catch (IllegalAccessException iae) {

        }  
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Resumes what onPause paused, by the same reflective call.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);
        } catch(ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
    }

}
