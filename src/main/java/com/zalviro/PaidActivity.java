/*
 * Shows one offer screen with three buttons: a free route, a purchase and a pack purchase. Its
 * texts and click handlers depend on the integer "type" extra read in onCreate. The paid buttons
 * check the connection and the inherited setupDone flag before calling inherited purchase methods.
 * The free route either opens VKMainActivity, closes the screen, or posts a recommendation to the
 * user's VK wall. The VK path starts in sendRecommendation, which logs in when needed;
 * onActivityResult completes a login by calling sendMessage, which posts, marks tips as unlocked
 * in PaidProperties and finishes the activity.
 */
package com.zalviro;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalviro.social.twitter.TwitterUtils;
import com.zalviro.social.vk.VKMainActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.InputStream;

public class PaidActivity extends BaseRecieptsActivity  {

	/**
	 * Values of the "type" extra.
	 */
	public static final int TYPE_ADV = 0;
	public static final int TYPE_PREMIUM = 1;
	public static final int TYPE_TIPS = 2;
	/**
	 * Permission names passed to every VK authorize call, both from sendRecommendation and when
	 * the SDK reports an expired token.
	 */
	private static String sMyScope[] = new String[]{
	            "friends",
	            "wall",
	            "messages",
	            "groups",
	            "nohttps"
	    };
	 /**
	  * Default shared preferences, assigned in onCreate and read only by the background thread in
	  * sendTweet, so sendTweet relies on onCreate having run.
	  */
	 private SharedPreferences prefs;
	
	/**
	 * Root of the inflated paid layout; every lookup of the title, description and three buttons
	 * searches under it, so it must be set before any setUp method runs.
	 */
	private LinearLayout mainContainer;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      //VK initialization
		VKUIHelper.onCreate(this);
		
		// This class never calls setContentView, so the content frame must already exist in the
		// view that super.onCreate set; the paid layout is inflated without a parent and then
		// added to it.
		FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
		mainContainer = (LinearLayout)getLayoutInflater().inflate(R.layout.paid, null);
		content.addView(mainContainer);
    	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Bundle data = getIntent().getExtras();
		// A missing "type", or no extras at all, reads as TYPE_ADV and shows the ad-removal variant.
		// Any other value wires no buttons and leaves the layout text as inflated.
		switch(data == null ? TYPE_ADV : data.getInt("type", TYPE_ADV)){
			case TYPE_ADV: setUpActivityAdv();break;
			case TYPE_PREMIUM: setUpActivityPremium();break;
			case TYPE_TIPS: setUpActivityTips();break;
		}
    }
	@Override
	protected void onResume() {
	    super.onResume();
	    VKUIHelper.onResume(this);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    VKUIHelper.onDestroy(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Every result goes to the VK SDK first so it can complete a login; only a result with the
	    // SDK's own request code is then handled as the end of an authorize started by
	    // sendRecommendation or onTokenExpired.
	    VKUIHelper.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == VKSdk.VK_SDK_REQUEST_CODE) {
	        if (VKSdk.isLoggedIn()) {
	        	// sendMessage checks the connection itself and finishes the activity when online,
	        	// so the toast is built from the base context rather than the closing activity.
	        	sendMessage();
	        	Toast.makeText(getBaseContext(), getString(R.string.pay_activity_vk_ok), Toast.LENGTH_SHORT).show();
	        } else {
	        	Toast.makeText(getBaseContext(), getString(R.string.pay_activity_vk_fail), Toast.LENGTH_SHORT).show();
	        }
	    }
	}
	
	/**
	 * Ad-removal variant: the free button opens the VK screen, buy starts the ad-off purchase and
	 * the third button buys the pack; an analytics event is tracked first.
	 */
	private void setUpActivityAdv(){
    	Utility.trackAction(getBaseContext(), "advert", "adv_activity", "advert");
        // The buy label reuses the tips string in all three variants; only the title, description,
        // free and pack labels differ.
        setUpTextViews(R.string.advoff_activity_title, R.string.advoff_activity_text, R.string.tipsPay_activity_buy, R.string.advoff_activity_free, R.string.advoff_activity_3in2);
    	TextView paidFree = (TextView) mainContainer.findViewById(R.id.paidFree);
    	paidFree.setOnClickListener(new View.OnClickListener() {
    		 
            @Override
            public void onClick(View view) {
            	// Free routes warn of no VK connection and billing routes of no connection at all.
            	if(isOnline(NO_INTERNET_VK)){
            		Utility.trackAction(getBaseContext(), "advert", "adv_free", "advert");
            		Intent myIntent = new Intent(getBaseContext(), VKMainActivity.class);
        			startActivity(myIntent);
            	}
            }
    	});
    	
        TextView paidBuy = (TextView) mainContainer.findViewById(R.id.paidBuy);
        paidBuy.setOnClickListener(new View.OnClickListener() {
     
            @Override
            public void onClick(View view) {
            	
            	if(isOnline(NO_INTERNET)){
            		// setupDone comes from the base class; while it is false every paid button
            		// shows the billing error instead of starting a purchase.
            		if (!setupDone) {
            			complain(getString(R.string.billingError));
            		}else{
            			Utility.trackAction(getBaseContext(), "advert", "adv_buy", "advert");
            			purchaseAdvOff();
            		}
            	}
            }
        });
        
        TextView paid3in2 = (TextView) mainContainer.findViewById(R.id.paid3in2);
        paid3in2.setOnClickListener(new View.OnClickListener() {
     
            @Override
            public void onClick(View view) {
            	if(isOnline(NO_INTERNET)){
            		if (!setupDone) {
            			complain(getString(R.string.billingError));
            		}else{ 
            			Utility.trackAction(getBaseContext(), "advert", "adv_2in1", "advert");
            			purchasePack();
            		}
            	}
            }
        });
	}
	
	/**
	 * Premium variant: the free-slot button is labelled with the cancel text and only closes the
	 * screen, buy calls purchaseReciepts, and the third button buys the same pack as the other
	 * variants.
	 */
	private void setUpActivityPremium(){
    	Utility.trackAction(getBaseContext(), "premium", "premium_activity", "premium");
        setUpTextViews(R.string.premium_activity_title, R.string.premium_activity_text, R.string.tipsPay_activity_buy, R.string.premium_activity_cancel, R.string.premium_activity_3in2);
        TextView paidFree = (TextView) mainContainer.findViewById(R.id.paidFree);
        paidFree.setOnClickListener(new View.OnClickListener() {
     
            @Override
            public void onClick(View view) {
            	finish();
            }
        });
                 
        TextView paidBuy = (TextView) mainContainer.findViewById(R.id.paidBuy);
        paidBuy.setOnClickListener(new View.OnClickListener() {
     
            @Override
            public void onClick(View view) {
            	if(isOnline(NO_INTERNET)){
                	if (!setupDone) {
           	   			complain(getString(R.string.billingError));
           	   		}else{
           	   			Utility.trackAction(getBaseContext(), "premium", "premium_buy", "premium");
                   		purchaseReciepts();
           	   		}
            	}
            }
        });
        
        TextView paid3in2 = (TextView) mainContainer.findViewById(R.id.paid3in2);
        paid3in2.setOnClickListener(new View.OnClickListener() {
     
            @Override
            public void onClick(View view) {
               if(isOnline(NO_INTERNET)){
                	if (!setupDone) {
           	   			complain(getString(R.string.billingError));
           	   		}else{ 
           	   			Utility.trackAction(getBaseContext(), "premium", "premium_2in1", "premium");
                   		purchasePack();
           	   		}
                }
            }
        });
	}
	
	/**
	 * Tips variant: the free route posts a recommendation on VK, and sending it unlocks tips
	 * without a purchase; buy calls purchasePaidTips.
	 */
	private void setUpActivityTips(){
    	Utility.trackAction(getBaseContext(), "paidtips", "paidtips_activity", "paidtips");
        setUpTextViews(R.string.tipsPay_activity_title, R.string.tipsPay_activity_text, R.string.tipsPay_activity_buy, R.string.tipsPay_activity_free, R.string.tipsPay_activity_3in2);
        TextView paidFree = (TextView) mainContainer.findViewById(R.id.paidFree);
        paidFree.setOnClickListener(new View.OnClickListener() {
     
            @Override
            public void onClick(View view) {
            	if(isOnline(NO_INTERNET_VK)){
            		Utility.trackAction(getBaseContext(), "paidtips", "paidtips_free", "paidtips");
            		sendRecommendation();
            	}
            }
        });
                 
        TextView paidBuy = (TextView) mainContainer.findViewById(R.id.paidBuy);
        paidBuy.setOnClickListener(new View.OnClickListener() {
     
            @Override
            public void onClick(View view) {
                if(isOnline(NO_INTERNET)){
                	if (!setupDone) {
           	   			complain(getString(R.string.billingError));
           	   		}else{
           	   			Utility.trackAction(getBaseContext(), "paidtips", "paidtips_buy", "paidtips");
		            	purchasePaidTips();
           	   		}
                }
            }
        });
        
        TextView paid3in2 = (TextView) mainContainer.findViewById(R.id.paid3in2);
        paid3in2.setOnClickListener(new View.OnClickListener() {
     
            @Override
            public void onClick(View view) {
                if(isOnline(NO_INTERNET)){
                	if (!setupDone) {
           	   			complain(getString(R.string.billingError));
           	   		}else{ 
           	   			Utility.trackAction(getBaseContext(), "paidtips", "paidtips_2in1", "paidtips");
                   		purchasePack();
           	   		}
                }
            }
        });
	}
	
	/**
	 * Sets the five labels from string resource ids. Each setUp method looks up the same three
	 * button ids again to attach listeners, so ids changed here must be changed there too.
	 */
	private void setUpTextViews(int paidTitle, int paidDescription, int paidBuy, int paidFree, int paidPack){
		TextView title = (TextView) mainContainer.findViewById(R.id.paidTitle);
        title.setText(paidTitle);
        TextView descritpion = (TextView) mainContainer.findViewById(R.id.paidDescription);
        descritpion.setText(paidDescription);
        TextView free = (TextView) mainContainer.findViewById(R.id.paidFree);
        free.setText(paidFree);
        TextView buy = (TextView) mainContainer.findViewById(R.id.paidBuy);
        buy.setText(paidBuy);
        TextView pack = (TextView) mainContainer.findViewById(R.id.paid3in2);
        pack.setText(paidPack);
	}
	
	/**
	 * Initializes the VK SDK with sdkListener and tries to restore a saved session. If that leaves
	 * no one logged in, authorize opens a login whose result reaches onActivityResult, which then
	 * calls sendMessage; otherwise the post goes out at once.
	 */
	private void sendRecommendation(){
		VKSdk.initialize(sdkListener, "1976877");
        VKSdk.wakeUpSession();
		if(!VKSdk.isLoggedIn()){
			VKSdk.authorize(sMyScope, false, true);
		}else{
			sendMessage();
		}
	}
	
	/**
	 * The connection is checked again because onActivityResult reaches here without a button's
	 * check. The tips flag is written and the activity finished right after the post is queued,
	 * without waiting for the request's outcome.
	 */
	private void sendMessage(){
		if(isOnline(NO_INTERNET_VK)){
			Utility.trackAction(getBaseContext(), "vk", "vk_share_send", "vk");
			sendMessage(getString(R.string.wallRecommendation), getString(R.string.wallRecommendationPic));
	       	PaidProperties.updatePaidTipsOn(this);
	       	finish();
	    }
	}
	
	/**
	 * Builds a wall.post for the logged-in user's own wall: owner_id is the token's user id, with
	 * friends_only and from_group both 0. Both callers reach here only after isLoggedIn is true,
	 * so the access token is present.
	 */
	private void sendMessage(String text, String imageVkUrl) {
        VKRequest post = new VKRequest("wall.post", VKParameters.from(
                "owner_id", VKSdk.getAccessToken().userId, 
                "friends_only", "0", 
                "from_group", "0", 
                "message", text), 
                VKRequest.HttpMethod.POST);
        
        // With imageVkUrl "photo1_2" the attachments value is "photo1_2," followed by the store
        // page address. With a null or empty imageVkUrl it is the store address alone.
        post.addExtraParameter("attachments", (imageVkUrl!=null&&!imageVkUrl.equals(""))?imageVkUrl+ ","+"http://play.google.com/store/apps/details?id=com.zalviro":"http://play.google.com/store/apps/details?id=com.zalviro");
        // The listener only logs; no caller learns whether the post succeeded.
        post.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            	Log.d("DBG", "wall.post onComplete"+response.json.toString());
            }

            @Override
            public void onError(VKError error) {
            	Log.d("DBG", "wall.post onError"+error.errorMessage);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            	Log.d("DBG", "wall.post attemptFailed"+attemptNumber+"/"+totalAttempts);
            }
        });
	}
	
	/**
	 * Shows a captcha dialog, authorizes again with the same scope when a token expires, and shows
	 * a denial message in a dialog. New and accepted tokens need no action here, because the login
	 * result is handled in onActivityResult.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope, false, true);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {

            new AlertDialog.Builder(PaidActivity.this)
                    .setMessage(authorizationError.errorMessage)
                    .show();

        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }
    };

	/**
	 * Keeps the TwitterUtils call off the UI thread by running it on a new thread, and
	 * try-with-resources closes the raw image stream. Success is reported by posting
	 * mUpdateTwitterNotification to mTwitterHandler; any exception is only printed, so a failure
	 * shows no message.
	 */
	public void sendTweet() {
		Thread t = new Thread(){

		       public void run() {
		           try (InputStream is = getResources().openRawResource(R.drawable.london01)) {
		        	   TwitterUtils.sendTweet(prefs, "Tweet!", is);
		            mTwitterHandler.post(mUpdateTwitterNotification);

			   } catch (Exception ex) {
		            ex.printStackTrace();
		           }
		       }

		};

		t.start();

	}

	//to show a Toast on the main thread
	private final Handler mTwitterHandler = new Handler();


	/**
	 * Posted through mTwitterHandler after a tweet succeeds, so the toast is created on the main
	 * thread.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
			public void run() {
			Toast.makeText(getBaseContext(), "Tweet sent !", Toast.LENGTH_LONG).show();
			
			}
	};
}
