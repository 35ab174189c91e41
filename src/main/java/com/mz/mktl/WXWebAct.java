package com.mz.mktl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class WXWebAct extends Activity{
	
	protected WebView webView;
	protected String payUrl;
	protected Activity curAct;
	protected TextView tvTitle;
	protected ImageView imgClose;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pay); 
        imgClose = this.findViewById(R.id.imgClosePay);
        imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // tvTitle must be set before initViews, because the link handlers write to it.
        tvTitle = this.findViewById(R.id.tvTitle);
        tvTitle.setText(this.getResources().getString(R.string.app_name));
        payUrl = this.getIntent().getStringExtra("url");
        initViews();
    }
	
    protected void initViews(){ 
    	webView = findViewById(R.id.webView); 
    	webView.getSettings().setJavaScriptEnabled(true); 
    	
    	webView.setWebChromeClient(new WebChromeClient(){
        });  
    
    	webView.setWebViewClient(new WebViewClient() {
    		@Override
        	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        		// Any certificate error stops that load rather than proceeding.
        		handler.cancel();
        	}

	        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url==null) return false;
				try {
					   if(url.startsWith("weixin://wap/pay?")) 
						{
						   tvTitle.setText("充值");
						   Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						   startActivity(intent);
						   return true;
						}else if(url.startsWith("alipays://platformapi/")) {
							tvTitle.setText("充值");
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(intent);
							return true;
						} else if(url.startsWith("http://c_start_qq_group//")) {
							String qqKey = url.replace("http://c_start_qq_group//", "");
							WXScriptAct js = new WXScriptAct(WXWebAct.this, webView);
							js.joinQQGroup(qqKey);
							return true;
						} else if(isOtherHost(url)) {
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(intent);
							return true;
						}
					} catch (Exception e) {
						return true;
					}
	            // Links matching no rule reach here and load inside the WebView.
	            return super.shouldOverrideUrlLoading(view, url);
			}
			
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	        	String url = request.getUrl().toString();
	        	if(url==null) return false;
				try {
					   if(url.startsWith("weixin://wap/pay?")) 
						{
						   Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						   startActivity(intent);
						   return true;
						}else if(url.startsWith("alipays://platformapi/")) {
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(intent);
							return true;
						}  else if(url.startsWith("http://c_start_qq_group//")) {
							String qqKey = url.replace("http://c_start_qq_group//", "");
							WXScriptAct js = new WXScriptAct(WXWebAct.this, webView);
							js.joinQQGroup(qqKey);
							return true;
						} else if(isOtherHost(url)) {
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(intent);
							return true;
						}
					} catch (Exception e) {
						return true;
					}
	            return super.shouldOverrideUrlLoading(view, request);
	        }
    	});
    	
    	
    	// Pages reach the bridge as window.AndroidNativeInterface. The QQ branch builds its own
    	// separate WXScriptAct.
    	webView.addJavascriptInterface(new WXScriptAct(this, webView), "AndroidNativeInterface");
    	System.out.println(payUrl);
    	webView.loadUrl(payUrl); 
    }

    /** A page on another host than this screen's opens outside the WebView, away from the bridge. */
    private boolean isOtherHost(String url) {
    	String host = Uri.parse(url).getHost();
    	// The host comparison ignores case, and a URL with no host never counts as other.
    	return host != null && !host.equalsIgnoreCase(Uri.parse(payUrl).getHost());
    }
}
