/*
 * Main recipe catalog screen. onCreate places an expandable category list in the base content
 * frame, wires child taps to either the paid screen or RecieptsCatalogActivity, and sets up or
 * hides the advert area. It then starts DBQueryAsync with SHOW_CAT. That task shows a spinner,
 * builds or updates the databases in the background if needed, and reads the categories into
 * CATALOG and RECIEPTS. On the UI thread it then binds them to an ExpRecieptsAdapter, shows the
 * tips screen once, and fades the list in.
 */
package com.zalviro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecieptsActivity extends BaseRecieptsActivity
	
{
	/**
	 * Subcategory and category lists. DBQueryAsync fills them on its background thread, and its
	 * onPostExecute reads them to build the list adapter.
	 */
	private ArrayList<ArrayList<Spanned>> CATALOG;
	private Spanned[] RECIEPTS;
	/**
	 * Application context, used by the child click listener, the database helpers and the adapter.
	 */
	private Context context;
	private ExpandableListView areciptsList;

	/**
	 * Task argument that selects loading the category list. doInBackground returns it unchanged so
	 * onPostExecute can tell which work was done.
	 */
	public static final String SHOW_CAT="1";
	@SuppressWarnings("ResourceType")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		// The start time is recorded only on the first launch.
		if(PaidProperties.isFirstTimeStart(RecieptsActivity.this)){
			PaidProperties.updateStartTime(this);
		}
        this.context=getApplicationContext();

        
       	
		FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
		LayoutInflater li = getLayoutInflater();

		LinearLayout reciepts = (LinearLayout)li.inflate(R.layout.reciepts_catalog_full,null);
		content.addView(reciepts);
		
		areciptsList=(ExpandableListView)reciepts.findViewById(R.id.recieptsContainer);
		
		// In premium mode, tapping a child of a priced group opens PaidActivity with TYPE_PREMIUM
		// and returns false. Every other tap opens RecieptsCatalogActivity with the group and
		// child indices, for example catId 0 and subCatId 1 for the second child of the first
		// group. That screen opens only when isDbReady allows it.
		areciptsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
				boolean isSuccess=true;
				if(PaidProperties.isPremiumOn(context))
				{
					
					ExpRecieptsAdapter recieptsAdapterTmp=(ExpRecieptsAdapter)parent.getExpandableListAdapter();
						if (recieptsAdapterTmp.isPriced(groupPosition))
						{
							Intent myIntent = new Intent(getBaseContext(),PaidActivity.class);
							myIntent.putExtra("type", PaidActivity.TYPE_PREMIUM);
							RecieptsActivity.this.startActivity(myIntent);
							isSuccess=false;
						}
						else
						{
							// passing array index
							Intent myIntent = new Intent(v.getContext(), RecieptsCatalogActivity.class);
							myIntent.putExtra("catId",groupPosition);
							myIntent.putExtra("subCatId",childPosition);
							if(isDbReady(RecieptsActivity.this)){
								RecieptsActivity.this.startActivity(myIntent);
							}
						}
					}
				else
				{
					// passing array index
				
					Intent myIntent = new Intent(v.getContext(), RecieptsCatalogActivity.class);
					myIntent.putExtra("catId",groupPosition);
					myIntent.putExtra("subCatId",childPosition);
					if(isDbReady(RecieptsActivity.this)){
						RecieptsActivity.this.startActivity(myIntent);
					}
				
				}
				return isSuccess;
			}
		});
		areciptsList.setTextFilterEnabled(true);
		
		//Switching on advertisement
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// advOn is written as true into the default preferences on every creation, before the
		// advert check below.
		final SharedPreferences.Editor prefEdit=prefs.edit();
		prefEdit.putBoolean("advOn", true);
		prefEdit.commit();
		
		//Adding advert
		
		if (PaidProperties.isAdvOn(RecieptsActivity.this))
		{
			adImageView= (ImageView) reciepts.findViewById(R.id.advImage);
			AdvertAsync advertAsync= new AdvertAsync();
			advertAsync.execute();
		}
		else{
			
			LinearLayout advertBlock= (LinearLayout)reciepts.findViewById(R.id.AdvertContainer);
			advertBlock.setBackgroundColor(Color.parseColor("#EBAC38"));
			advertBlock.setVisibility(View.GONE);
			FrameLayout advShadow= (FrameLayout) reciepts.findViewById(R.id.advShadow);
			advShadow.setVisibility(View.GONE);
			FrameLayout recieptsContainer= (FrameLayout)reciepts.findViewById(R.id.mainContainerBig);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recieptsContainer.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			recieptsContainer.setLayoutParams(layoutParams);
		}
	    // Loading happens inside the task. The thread started after it only sleeps in 500 ms steps
	    // until the task reports FINISHED and changes no state.
	    final DBQueryAsync fAsync = new DBQueryAsync();
		fAsync.execute(SHOW_CAT);
		Runnable r = new Runnable() {
		    public void run() {
		        while (fAsync.getStatus() != AsyncTask.Status.FINISHED) {
		            try {
		                Thread.sleep(500);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		        }

		    }
		};
		Thread theThread = new Thread(r);
		theThread.start();

    }

	public void animateLoading(){
		Fader.alphaAnimationHide(this, R.id.loadingSpinnerContainer);
		Fader.alphaAnimationShow(this, R.id.recieptsContainer);
	}

	/**
	 * Lays out link labels in horizontal rows under a header, wrapping when a row reaches the
	 * display width minus 10. For example, on a 480 px display the limit is 470. With a 100 px
	 * header and links of 200 and 180 px, the first link brings the total to 300 and stays on the
	 * header row. The second link brings it to 480, so the header row is added and a new row
	 * starts with that link at 180. An empty collection adds nothing.
	 */
	private void populateLinks(FrameLayout ll,ArrayList<String> collection,String header){
		Display display = getWindowManager().getDefaultDisplay();
		int maxWidth=display.getWidth() - 10;
		
		if(collection.size()>0){
			LinearLayout llAlso = new LinearLayout(this);
			llAlso.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
					));
			llAlso.setOrientation(LinearLayout.HORIZONTAL);
		
			TextView txtSample = new TextView(this);
			txtSample.setText(header);

			llAlso.addView(txtSample);
			// measure(0,0) passes unspecified specs, so getMeasuredWidth gives the label's natural
			// width before any parent lays it out.
			txtSample.measure(0,0);
			int widthSoFar=txtSample.getMeasuredWidth();
		
			for (String link : collection) {
				TextView txtSamItem = new TextView(this, null , android.R.attr.textColorLink);
				txtSamItem.setText(link);
				txtSamItem.setPadding(5, 5, 5, 5);
				//added tag
				txtSamItem.setTag(link);
				txtSamItem.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
					//TODO: Add The OnClick
					}
				});
		
				txtSamItem.measure(0,0);
				widthSoFar+=txtSamItem.getMeasuredWidth();
		
				// wrap to a new row when the current one is full
				if(widthSoFar>=maxWidth)
				{
					ll.addView(llAlso);
					llAlso = new LinearLayout(this);
					llAlso.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					llAlso.setOrientation(LinearLayout.HORIZONTAL);
					llAlso.addView(txtSamItem);
					widthSoFar=txtSamItem.getMeasuredWidth();
				}
				else
				{
					llAlso.addView(txtSamItem);
				}
		
			}
			ll.addView(llAlso);
		}
	}


	class DBQueryAsync extends AsyncTask<String, String, String> {

		@SuppressWarnings("ResourceType")
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Runs on the UI thread before loading, showing the spinner and hiding the list. The
			// ExpandableListView is looked up as a ListView, which works because it extends
			// ListView.
			FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
			FrameLayout progressBarContainer=(FrameLayout) content.findViewById(R.id.loadingSpinnerContainer);
			progressBarContainer.setVisibility(View.VISIBLE);
			ListView recieptsList=(ListView)content.findViewById(R.id.recieptsContainer);
			recieptsList.setVisibility(View.GONE);
			
		}

		@Override
		protected String doInBackground(String... params) {

			if(params[0].equalsIgnoreCase(SHOW_CAT))
			{
				// The databases are rebuilt on a new app version, or when the stored status is
				// neither ok nor in progress.
				if(PaidProperties.isNewVersion(RecieptsActivity.this.getBaseContext()) ||
						(!DbProperties.isDbStatusOk(RecieptsActivity.this) && !DbProperties.isDbStatusInProgress(RecieptsActivity.this)))
				{
					DataBaseHelper myDbHelper =	new DataBaseHelper(RecieptsActivity.this.context,	"reciepts.zip");
					myDbHelper.createDataBase(RecieptsActivity.this.getBaseContext());
					// If the recipe database is still unavailable after copying, the status
					// becomes unknown, unless a not-enough-space status was recorded, which is
					// then kept.
					if(!RecieptsDbHelper.isDbAvailable(RecieptsActivity.this)){
						if(!DbProperties.isDbStatusNotEnoughSpace(RecieptsActivity.this)){
							DbProperties.setStatusUnknown(RecieptsActivity.this);
						}
					}
					DataBaseHelper journlaDbHelper =new DataBaseHelper(RecieptsActivity.this.context,"journal");
					journlaDbHelper.createWithoutRewrite(RecieptsActivity.this);
					DbMigrationHelper.migrateDb();
					// The version is stored only after the database copy, journal creation and
					// migration have run.
					PaidProperties.updateVersion(RecieptsActivity.this.getBaseContext());
				}
				
				//not search
				RECIEPTS = CategoriesDBHelper.getCategoriesFromDB(RecieptsActivity.this.getBaseContext());
				CATALOG = CategoriesDBHelper.getSubCategoriesFromDB(RecieptsActivity.this.getBaseContext());
			}
			return params[0];
		}

		@Override
		protected void onProgressUpdate(String... progress) {

		}

		@Override
		protected void onPostExecute(String result) {
			//now updating the Ui!
			if(result.equalsIgnoreCase(SHOW_CAT))
			{
				// CATALOG and RECIEPTS were assigned in doInBackground, and AsyncTask runs this
				// method only after that returns.
				areciptsList.setAdapter(new ExpRecieptsAdapter(RecieptsActivity.this.context,CATALOG, RECIEPTS, CategoriesDBHelper.getPricedCategories(RecieptsActivity.this.context)));
				SharedPreferences preferences=getSharedPreferences("RecieptsPrefs",MODE_PRIVATE);
				// The show flag defaults to true and is set to false before the tips open, so the
				// tips appear only on the first load.
				boolean isShow=preferences.getBoolean("show",true);
				if(isShow) {
					//Displaying Tips
					SharedPreferences settings = getSharedPreferences("RecieptsPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("show", false);
					editor.commit();
					openTipsActivity(getBaseContext());
				}
			}
			// These steps run for any result, so the spinner is hidden and the list faded in even
			// when no categories were loaded.
			FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
			FrameLayout progressBarContainer=(FrameLayout) content.findViewById(R.id.loadingSpinnerContainer);
			ListView recieptsList=(ListView)content.findViewById(R.id.recieptsContainer);
			progressBarContainer.setVisibility(View.GONE);
			recieptsList.setVisibility(View.VISIBLE);
			
			animateLoading();
		}

	}

}
