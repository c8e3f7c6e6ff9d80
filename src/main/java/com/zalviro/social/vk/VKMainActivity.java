/*
 * Lets a VK user choose friends from a checkable list and send each of them an invite message,
 * then counts the messages sent so that ads can be turned off. onCreate starts the VK SDK, wires
 * the buttons and shows or removes the ad area. onResume either starts authorization or, when
 * logged in, checks group membership and loads the friends list. getContacts fills the list and
 * the uids array in the same row order; sendClick maps the checked rows through uids and sends one
 * messages.send request per friend. Sending adds to a stored counter that switchAdvOff checks.
 */
package com.zalviro.social.vk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zalviro.PaidProperties;
import com.zalviro.R;
import com.zalviro.RecieptsActivity;
import com.zalviro.Utility;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKMainActivity extends Activity {
	
	private Context context;
	
	TextView backButton;
	TextView checkAllButton;
	TextView sendButton;
	ListView contactsView;
    /**
     * One entry per list row, in row order, so a checked row position indexes it directly. It is
     * null until the first friends.get response has been parsed.
     */
    private long[] uids;
    
    /**
     * Records the last bulk action by the check-all button, not the real row states; checking
     * single rows does not change it.
     */
    boolean isAllChecked = false;
    
    // Needs for the VK SDK
    private static String sMyScope[] = new String[] {"friends", "wall", "messages", "groups"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_main);
        // Kept for the dialog builders and intents inside anonymous listeners, where this would
        // mean the listener.
        context = this;
        
        //VK SDK
		VKUIHelper.onCreate(this);
		// The SDK is initialized and its stored session woken before showButtons and onResume call
		// isLoggedIn.
		VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");
        VKSdk.wakeUpSession();
        
        try {
			// Must run before showButtons, which reads the button fields that setupUI looks up. A
			// caught exception is only printed.
			setupUI();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		showButtons(); 

		// The ad banner is only loaded when PaidProperties reports ads on. Otherwise the ad
		// container and its shadow are hidden and the main container's margins are cleared, so it
		// takes the freed space.
		if (PaidProperties.isAdvOn(this)) {
			// Look up the AdView as a resource, size it and load a request into it.
			AdView adView = (AdView) this.findViewById(R.id.details);
			adView.setAdUnitId(getString(R.string.admob_banner_id));
	    	AdSize adSize = AdSize.BANNER;
	    	adView.setBackgroundResource(R.drawable.sys_adv_gradient);
	    	AdRequest adRequest = new AdRequest.Builder()
	    		.build();
	    	adView.setAdSize(adSize);
	    	adView.loadAd(adRequest);
		} else {
			LinearLayout advertBlock = (LinearLayout) findViewById(R.id.AdvertContainer);
			advertBlock.setBackgroundColor(Color.parseColor("#EBAC38"));
			advertBlock.setVisibility(View.GONE);
			FrameLayout advShadow = (FrameLayout) findViewById(R.id.advShadow);
			advShadow.setVisibility(View.GONE);
			FrameLayout recieptsContainer = (FrameLayout) findViewById(R.id.mainContainer);
			// This cast assumes the main container sits directly in a LinearLayout.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recieptsContainer.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			recieptsContainer.setLayoutParams(layoutParams);
		}
    }
    
    
	@Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        // Runs on every resume, so while logged in the friends list is requested again and
        // membership is checked again each time.
        if (! VKSdk.isLoggedIn()) {
        	VKSdk.authorize(sMyScope, false, false);
        } else {        	
            showButtons();
            isUserInGroup();
        	getContacts();
		}
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
		VKUIHelper.onDestroy(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Passes activity results to the VK SDK helper; nothing else is done with them here.
	    VKUIHelper.onActivityResult(requestCode, resultCode, data);

	}
    
    /**
     * A captcha error shows the SDK captcha dialog, and an expired token asks for authorization
     * again with the same scope. A denied authorization shows its error message. The two token
     * callbacks do nothing, so contacts are loaded only from onResume.
     */
    private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}
		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			VKSdk.authorize(sMyScope, false, false);
		}
		@Override
		public void onAccessDenied(VKError authorizationError) {
			new AlertDialog.Builder(VKMainActivity.this)
			.setMessage(authorizationError.errorMessage)
			.show();
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
        }
		@Override
		public void onAcceptUserToken(VKAccessToken token) {}
	};
  
    /**
     * Only looks views up and attaches listeners; contactsView gets its adapter later, in
     * getContacts.
     */
    private void setupUI() throws IOException, JSONException {
    	
    	// Pointers and listeners
        backButton = (TextView)findViewById(R.id.inviteBack);
        checkAllButton = (TextView)findViewById(R.id.inviteCheckAll);
        sendButton = (TextView)findViewById(R.id.inviteSend);
        contactsView = (ListView)findViewById(R.id.contacts);
        
        backButton.setOnClickListener(backClick);
        checkAllButton.setOnClickListener(checkAllClick);
        sendButton.setOnClickListener(sendClick);
    }
    
    @Override
    public void onBackPressed() {
    	// Finishes at once, without the tracking call that backClick makes.
    	finish();
    }
	
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Counts a network that is still connecting as online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	private void noInternetToast() {
		showWarnDialog(getString(R.string.warn_inetconnectionVK_text), getResources().getDrawable(R.drawable.smile_sad));
	}

	/**
	 * Adds count to the running messagesCount total in the default preferences; for example, a
	 * stored 15 plus 6 sent gives 21. commit() writes synchronously.
	 */
	private void setCount(int count) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	int mCount = prefs.getInt("messagesCount", 0);
    	mCount += count;
    	SharedPreferences.Editor prefEdit = prefs.edit();
    	prefEdit.putInt("messagesCount", mCount);
    	prefEdit.commit();
	}
	
	private void switchAdvOff() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	int mCount = prefs.getInt("messagesCount", 0);
    	// At 20 or more messages sent in total (21 in the example above),
    	// PaidProperties.updateAdvOn is called.
    	if (mCount >= 20) {
			PaidProperties.updateAdvOn(this);
		}
	}
	
    private View.OnClickListener backClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Utility.trackAction(getBaseContext(), "vk", "vk_invites_cancel", "vk");
			finish();			
		}  
    };
	
    private View.OnClickListener checkAllClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sets every row to the opposite of the last bulk action, then flips the flag; only
			// selecting all is tracked.
			int count = contactsView.getCount();
			if (isAllChecked) {
		        for (int i = 0; i < count; i++) {
		        		contactsView.setItemChecked(i, false);
		  		}
			} else {
		    	for (int i = 0; i < count; i++) {
		    			contactsView.setItemChecked(i, true);
		  		}
			}
	        isAllChecked = !isAllChecked; 
	        
	        if (isAllChecked) {
	        	Utility.trackAction(getBaseContext(), "vk", "vk_invites_select_all", "vk");				
			}
		}  
    };

    private View.OnClickListener sendClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
	        // When offline, nothing is read from the list and a warning dialog is shown.
	        if (isOnline()) {
	        	// ListView returns null when no choice mode is set, as before the first contacts
	        	// load; then the click does nothing.
	        	final SparseBooleanArray checkedItems = contactsView.getCheckedItemPositions();
		        if (checkedItems != null) {
		        	// Unchecked items can remain in the array with a false value
		        	int checkedTotal = 0;
		            // The first pass counts the true entries so the array has exactly that size;
		            // the second fills it. For example, {0:true, 3:false, 5:true} gives {uids[0],
		            // uids[5]}.
		            for (int i = 0; i < checkedItems.size(); i++)
		            	if (checkedItems.valueAt(i))
		            		checkedTotal++;
		        	final long[] checkedUids = new long[checkedTotal];
		        	int index = 0;
		            for (int i = 0; i < checkedItems.size(); i++)
		            	if (checkedItems.valueAt(i))
		            		checkedUids[index++] = uids[checkedItems.keyAt(i)];
		            final int checkedCount = checkedUids.length;
		            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        	    @Override
		        	    public void onClick(DialogInterface dialog, int which) {
		        	        // Messages are sent only under BUTTON_NEGATIVE; BUTTON_POSITIVE only
		        	        // closes the dialog.
		        	        switch (which){
		        	        case DialogInterface.BUTTON_POSITIVE:
		        	            //Yes button clicked
		        	            break;

		        	        case DialogInterface.BUTTON_NEGATIVE:
		        	            //No button clicked
					        	String message = getString(R.string.inviteAlert_message);
					            // The requests are sent asynchronously. Counting, the ad check and
					            // the start of RecieptsActivity follow right after they are
					            // queued, not after their results arrive.
					            for (long uid : checkedUids) {
									sendMessage(uid, message);
								}
					            Utility.trackAction(getBaseContext(), "vk", "vk_invites_send", "vk");
					            setCount(checkedCount);
					            switchAdvOff();
					            Intent myIntent = new Intent(context, RecieptsActivity.class);
					            startActivity(myIntent);
		        	            break;
		        	        }
		        	    }
		        	};

		        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        	// The confirmation text is the invite message followed by the number of chosen
		        	// friends.
		        	String message = getString(R.string.inviteAlert_message) + getString(R.string.inviteAlert_messcount) + checkedCount;
		        	builder.setTitle(getString(R.string.inviteAlert_title)).setMessage(message)
		        	    .setPositiveButton(getString(R.string.inviteAlert_positive), dialogClickListener)
		        	    .setNegativeButton(getString(R.string.inviteAlert_negative), dialogClickListener).show();

				}
	        }
	        else {
	        	noInternetToast();
	        }
		}
    };
    
	/**
	 * Sends one messages.send request with the given user id and text. Outcomes are only logged,
	 * so a failed send still counts in setCount.
	 */
	private void sendMessage(long uid, String message){
		// messages.send API method call
		VKRequest messageRequest = new VKRequest("messages.send", VKParameters.from("user_id", uid, "message", message));
		// VKRequest.executeWithListener sends message
		messageRequest.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Log.d("DBG", "wall.post onComplete" + response.json.toString());
			}
			@Override
			public void onError(VKError error) {
				Log.d("DBG", "wall.post onError" + error.errorMessage);
			}
			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				Log.d("DBG", "wall.post attemptFailed" + attemptNumber + "/" + totalAttempts);
			}
		});
	}
	
    private void getContacts(){
        // Asks for each friend's name fields. The result is read from response.items, and each
        // item's id and first and last names are used.
        VKRequest friendsRequest = new VKRequest("friends.get", VKParameters.from("fields", "uid,first_name,last_name"));
        friendsRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            	try {
					JSONArray jArray = response.json.getJSONObject("response").getJSONArray("items");
			            String contacts[] = new String[jArray.length()];
			            // uids is replaced here, before parsing, so it stays parallel to the
			            // contacts array that becomes the new adapter.
			            uids = new long[jArray.length()];
		            	for (int i = 0; i < jArray.length(); i++) {
		            		JSONObject json_data = jArray.getJSONObject(i);
			                uids[i] = json_data.getInt("id");
			                contacts[i] = json_data.getString("first_name") + " " + json_data.getString("last_name");
						}
						contactsView.setAdapter(new ArrayAdapter<String>(VKMainActivity.this, R.layout.vk_contacts_item, contacts));
						contactsView.setItemsCanFocus(false);
						// Multiple choice is set here, which is what makes getCheckedItemPositions
						// non-null in sendClick.
						contactsView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            }
            @Override
            public void onError(VKError error) {
                Log.d("DBG", "wall.post onError" + error.errorMessage);
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                Log.d("DBG", "wall.post attemptFailed" + attemptNumber + "/" + totalAttempts);
            }
        });
    }
	
    /**
     * Buttons are shown only while the SDK reports a session; otherwise they are removed from the
     * layout.
     */
    void showButtons() {
        if(VKSdk.isLoggedIn()) {
            backButton.setVisibility(View.VISIBLE);
            checkAllButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            checkAllButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Tracks when the dialog is shown and which button the user picks. The join button calls
     * joinGroup only when online, and the dialog closes in either case.
     */
    private void showJoinGroupDialog() {
    	Utility.trackAction(getBaseContext(), "join_group", "joingroup_dialog", "join_group");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.vk_dialog);

        TextView joinButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        joinButton.setText(getString(R.string.vk_dialog_join_btn));
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (isOnline()) {
            		Utility.trackAction(getBaseContext(), "join_group", "joingroup_yes", "join_group");
					joinGroup();
				}
            	dialog.dismiss();
            }
        });

        ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Utility.trackAction(getBaseContext(), "join_group", "joingroup_no", "join_group");
                dialog.dismiss();
            }
        });

        dialog.show();  
    }
        
    protected void isUserInGroup() {
        // Reads the current token's user id, so it is only called from the logged-in branch of
        // onResume.
        VKRequest isGroupMember = new VKRequest("groups.isMember", VKParameters.from("group_id", "58755305", "user_id", VKSdk.getAccessToken().userId));
        isGroupMember.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            	try {
            		// A response of 0 shows the join dialog, unless the screen is already closing. A
            		// parse failure is ignored, so no dialog is shown.
            		int code = response.json.getInt("response");
            		if (code == 0 && !isFinishing()) {
    					showJoinGroupDialog();
    				}
				} catch (JSONException e) {
				}
            }
            @Override
            public void onError(VKError error) {
                Log.d("DBG", "groups.isMember onError" + error.errorMessage);
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                Log.d("DBG", "groups.isMember attemptFailed" + attemptNumber + "/" + totalAttempts);
            }
        });
    }
    
    protected void joinGroup() {
        // Outcomes of the join request are only logged; the membership is not checked again here.
        VKRequest joinGroup = new VKRequest("groups.join", VKParameters.from("group_id", "58755305"));
        joinGroup.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.d("DBG", "groups.join onComplete" + response.json.toString());
            }
            @Override
            public void onError(VKError error) {
                Log.d("DBG", "groups.join onError" + error.errorMessage);
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                Log.d("DBG", "groups.join attemptFailed" + attemptNumber + "/" + totalAttempts);
            }
        });
    }
    
	/**
	 * A title-less dialog showing the given text and icon, closed by its OK button.
	 */
	protected void showWarnDialog(String title, Drawable icon) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warn_dialog);
        TextView testsDialogTitle = (TextView) dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(title);
        ImageView testsDialogIcon = (ImageView) dialog.findViewById(R.id.testsDialogIcon);
        testsDialogIcon.setImageDrawable(icon);
        TextView testDialogOkButton = (TextView) dialog.findViewById(R.id.testDialogOkButton);
        testDialogOkButton.setText(getString(R.string.warn_sendwall_ok));
        testDialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();        	    
	}

}
