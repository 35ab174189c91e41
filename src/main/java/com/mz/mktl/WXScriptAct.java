/*
 * Bridges the web page to native actions: the page calls the @JavascriptInterface methods, which
 * open links as intents, start Google Play purchases through WXGooglePayMgr, close the screen or
 * ask Play for an in-app review. Purchase results go back to the page as javascript: URLs loaded
 * into the same WebView, calling androidPaySucc, androidPayFail or nativeSendMsg. The activity and
 * WebView given to the constructor are kept for these calls.
 */
package com.mz.mktl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class WXScriptAct {
	private Activity curAct;
	private WebView mWebView;
	public WXScriptAct(Activity curAct, WebView webView){
		this.curAct = curAct;
		this.mWebView = webView;
	}
	
	@JavascriptInterface
	public void openNativeUrl (String url) {
		if(url.contains("c_start_qq_group://")) {
			url = url.replace("c_start_qq_group://", "");
			joinQQGroup(url);
		} else if(url.contains("aiav://")) {
			url = url.replace("aiav://", "");
			openActionView(url);
		} else {
			startUrl(url);
		}
	}
	
	public void openActionView(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse(url));
		if(url.contains("market")) {
			it.setPackage("com.android.vending");
		}
		curAct.startActivity(it);
	}
	
	@JavascriptInterface
	public void googlePay(final String productId){
		MKDebug.log("start google Pay");
		new WXGooglePayMgr(curAct, new WXGooglePayMgr.MZGooglePayCallBack(){
			@Override
			public void onSucc(String originJson, String signture, String purchaseToken) {
				MKDebug.log("pay succ......");
				String script = 
				        "nativeSendMsg(" 
				            +"{\"type\":\"1\",\"content\":\"succ\"}"
				        + ")"
				    ;
				mWebView.loadUrl("javascript:" + script);
			}
			
			@Override
			public void onError(String err) {
				MKDebug.log("购买失败：" + err);
			}
		}).queryProduct(productId);
	}
	
	
	@JavascriptInterface
	public void googlePay(final String productId,final String cporderid,final String orderid){
		MKDebug.log("start google Pay");
		MKDebug.log("产品ID:" + productId);
		MKDebug.log("cporderid:" + cporderid);
		MKDebug.log("orderid:" + orderid);
		WXGooglePayMgr googlePay = new WXGooglePayMgr(curAct, new WXGooglePayMgr.MZGooglePayCallBack(){
			@Override
			public void onSucc(String originJson, String signture, String purchaseToken) {
				MKDebug.log("pay succ......");
				// The order ids from the page's own call are sent back beside the purchase data,
				// so the page can match the result to its order.
				String script = "androidPaySucc('" + cporderid + "', '" + orderid + "', '" + originJson 
						+ "', '" + signture + "', '" + purchaseToken + "')";
				mWebView.loadUrl("javascript:" + script);
			}
			
			@Override
			public void onError(String err) {
				MKDebug.log("购买失败：" + err);
				String script = "androidPayFail('" + err + "')";
				mWebView.loadUrl("javascript:" + script);
			}
		});
		// The ids are set before queryProduct starts the purchase, so they are on hand if the
		// purchase has to be stored for the retry loop.
		googlePay.productId = productId;
		googlePay.orderid = orderid;
		googlePay.cporderid = cporderid;
		googlePay.queryProduct(productId);
	}
	
	@JavascriptInterface
	public String closePayUI() {
		// finish() only requests closing; the screen goes away later in the lifecycle, after "1"
		// is already returned.
		curAct.finish();
		return "1";
	}
	
	@JavascriptInterface
	public void showComment() {
		showReview(); 
	}
	
	private void showReview() {
	    // Two steps: request a ReviewInfo, then launch with it only if that request succeeded; a
	    // failed request does nothing and the page gets no answer.
	    ReviewManager manager = ReviewManagerFactory.create(curAct);
	    Task<ReviewInfo> request = manager.requestReviewFlow();
	    request.addOnCompleteListener(task -> {
	        if (task.isSuccessful()) {
	            // We got the ReviewInfo object
	        	showReview(manager, task.getResult());
	        }
	    });
	}
	
	private void showReview(ReviewManager manager, ReviewInfo reviewInfo) {
		Task<Void> flow = manager.launchReviewFlow(curAct, reviewInfo);
		flow.addOnCompleteListener(task -> {
			  // The flow has finished; the app continues regardless of the result.
		});
	}
	
	@JavascriptInterface
	public String getDeviceInfo() {
		return "no no no";
	}
	
	public void startUrl(String url) {
		Intent it = new Intent(curAct, WXWebAct.class);
		it.putExtra("url", url);
		curAct.startActivity(it);
	}
	
	public boolean joinQQGroup(String key) {
	    Intent intent = new Intent();
	    // The key is appended as the k parameter of an already URL-encoded QQ link; if
	    // startActivity throws, false is returned, and openNativeUrl ignores the result.
	    intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
	    try {
	        curAct.startActivity(intent);
	        return true;
	    } catch (Exception e) {
	        // 未安装手Q或安装的版本不支持
	        return false;
	    }
	}
	
}
