/*
 * Shows one screen of the recipe catalog: the category list, a category's sub-categories, or
 * recipes from a sub-category, a search, favorites or recent views. onCreate reads the launching
 * intent's extras to choose a mode code and runs DBQueryAsync with it. The task's background step
 * fills the shared fields RECIEPTS, rcps and rcpDbHelper, and its UI step builds a RecieptsAdapter
 * from them and swaps the spinner for the list. A row tap opens a paid screen, opens recipe
 * details from rcps, or relaunches this activity one level deeper with catId and subCatId extras.
 */
package com.zalviro;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class RecieptsCatalogActivity extends BaseRecieptsActivity {

	private ListView recieptsList;
	private RecieptsDbHelper rcpDbHelper;
	/**
	 * Row texts shown by the list; in the category and sub-category modes they are category names
	 * rather than recipes.
	 */
	private Spanned[] RECIEPTS;
	private ArrayList<ArrayList<Spanned>> CATALOG;
	/**
	 * Mode codes passed as the task's first parameter and returned as its result, so onPostExecute
	 * knows which adapter to build; they are compared as strings with equalsIgnoreCase.
	 */
	public static final String SHOW_REC_FROM_SUBCAT = "0";
	public static final String SHOW_CAT = "1";
	public static final String SHOW_REC_FROM_SEARCH = "2";
	public static final String SHOW_REC_FROM_FAV = "3";
	public static final String SHOW_SUBCAT = "4";
	public static final String SHOW_REC_FROM_RECENT = "5";
	
	private Context context;
	/**
	 * Recipes matching RECIEPTS position by position; filled only in the recipe modes and stays
	 * null on the category screens, whose taps never read it.
	 */
	private Reciept[] rcps;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);		
	   	context = getApplicationContext(); 
		FrameLayout content = (FrameLayout) this.findViewById(R.id.content_frame_main);	    
		LayoutInflater inflater = this.getLayoutInflater();
		LinearLayout reciepts = (LinearLayout) inflater.inflate(R.layout.reciepts_full, null);
		content.addView(reciepts);
	    recieptsList = (ListView) reciepts.findViewById(R.id.recieptsContainer);
	    recieptsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Intent intent = getIntent();
            	// A priced row while premium is on goes to PaidActivity instead of its details or
            	// sub-list.
            	if((PaidProperties.isPremiumOn(context)) && (((RecieptsAdapter)parent.getAdapter()).isPriced(position))){
            		Intent  myIntent = new Intent(getBaseContext(), PaidActivity.class);
            		myIntent.putExtra("type", PaidActivity.TYPE_PREMIUM);
            		startActivity(myIntent);
            	} else {
	                // Recipe lists open details for rcps[position], so this relies on rcps having
	                // the same order and length as the adapter rows.
	                if (isFromRecent() || isFromSearch() || isFromFavorites() || isFromSubCategories() 
	                    || Intent.ACTION_SEARCH.equals(intent.getAction())){
	                	intent = new Intent(view.getContext(),RecieptDetailsActivity.class);
	                    intent.putExtra("reciept", rcps[position].getDetailsView());
	                    intent.putExtra("recieptTitle", rcps[position].getTitle());
	                    intent.putExtra("rid", rcps[position].getId());
	                } else {
	                	intent = new Intent(view.getContext(),RecieptsCatalogActivity.class);
	                	// A category screen is one whose intent has catId but no subCatId, so the
	                	// tapped position becomes the subCatId of the next, recipe-level screen.
	                	if (isFromCategories()){
	                		int catId = getIntent().getExtras().getInt("catId");
	                		intent.putExtra("subCatId",position);
	                		intent.putExtra("catId", catId);
	                    } else {
	                		// On the category list the row position is the category id.
	                		intent.putExtra("catId", position);
	                    }
	                }
	                // isDbReady gates the navigation; when it returns false the tap starts
	                // nothing.
	                if (isDbReady(RecieptsCatalogActivity.this)){
		                startActivity(intent);
	                } 
            	}
            }
        });
	   	recieptsList.setTextFilterEnabled(true);
	   	// With adverts on, an advert is loaded asynchronously into adImageView; otherwise the
	   	// advert block and its shadow are hidden and the list container's margins are reset to
	   	// zero.
	   	if (PaidProperties.isAdvOn(this)){
	    	adImageView = (ImageView) reciepts.findViewById(R.id.advImage);	    		
			AdvertAsync askAdv = new AdvertAsync();
			askAdv.execute();
	    } else {
			LinearLayout advertBlock = (LinearLayout) reciepts.findViewById(R.id.AdvertContainer);
			advertBlock.setBackgroundColor(Color.parseColor("#EBAC38"));
	    	advertBlock.setVisibility(View.GONE);
			FrameLayout advShadow = (FrameLayout) reciepts.findViewById(R.id.advShadow);
	    	advShadow.setVisibility(View.GONE);	    		    	
	    	FrameLayout recieptsContainer = (FrameLayout) reciepts.findViewById(R.id.mainContainerBig);
			LinearLayout.LayoutParams layoutParams = 
			(LinearLayout.LayoutParams) recieptsContainer.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			recieptsContainer.setLayoutParams(layoutParams);			
		}
	   	Bundle extras = this.getIntent().getExtras();
	   	final DBQueryAsync fAsync = new DBQueryAsync();
	   	Intent intent = getIntent();
	    // The checks run in priority order: in-app search, system search, category, sub-category,
	    // favorites, recent; an intent with none of these extras shows the top-level category
	    // list.
	    if (isFromSearch()){
	    	String energyValue = "";
	    	// The energy limit is optional; an empty string leaves the search without an energy
	    	// filter.
	    	if (extras.containsKey("energySearchValue")){
	    		energyValue = extras.getString("energySearchValue");
	    	}
	    	final String searchText = extras.getString("searchText").toLowerCase();
	    	fAsync.execute(SHOW_REC_FROM_SEARCH, energyValue, searchText);
	    } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	// System search passes only the query text, so no energy filter applies.
	    	final String searchText = intent.getStringExtra(SearchManager.QUERY);
	    	fAsync.execute(SHOW_REC_FROM_SEARCH, "", searchText);
	    } else if (isFromCategories()){
	    	String catId = String.valueOf(extras.getInt("catId"));
	    	fAsync.execute(SHOW_SUBCAT, catId);
	    } else if (isFromSubCategories()) { 
	    	int subCatId = extras.getInt("subCatId");
	    	int catId = extras.getInt("catId");
	    	fAsync.execute(SHOW_REC_FROM_SUBCAT, String.valueOf(catId), String.valueOf(subCatId));
	    } else if (isFromFavorites()) {
	    	fAsync.execute(SHOW_REC_FROM_FAV);
	    } else if (isFromRecent()) {
	    	fAsync.execute(SHOW_REC_FROM_RECENT);
	    } else {
	    	fAsync.execute(SHOW_CAT);
	    }

	// Waits in the background until the query task has finished
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			while(fAsync.getStatus()!=AsyncTask.Status.FINISHED){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	// Polls the task's status every 500 ms and ends once it reports FINISHED; nothing joins or
	// reads this thread.
	final Thread asyncWaiter = new Thread(runnable);    	   
	asyncWaiter.start();
	}

	private boolean isFromSearch() {
		return getIntent().hasExtra("searchText");
	}
	
	private boolean isFromCategories() {
		// Sub-category intents carry catId as well, so subCatId must be ruled out first or they
		// would be taken for category screens.
		return !isFromSubCategories() && getIntent().hasExtra("catId");
	}
	private boolean isFromSubCategories() {
		return getIntent().hasExtra("subCatId");
	}
	
	private boolean isFromFavorites() {
		return getIntent().hasExtra("favorites");
	}
	
	private boolean isFromRecent() {
		return getIntent().hasExtra("recent");
	}

	/**
	 * Fades the spinner out and the list in; onPostExecute calls it after the adapter is set.
	 */
	public void animateLoading() {
		Fader.alphaAnimationHide(this, R.id.loadingSpinnerContainer);
		Fader.alphaAnimationShow(this, R.id.recieptsContainer);		
	}

	private String getSqlWherePart(String searchText) {
		// Quotes are doubled so the text stays inside the SQL string literal
		String escapedText = searchText == null ? null : searchText.replace("'", "''");
		// Each term must appear in description, ingridients or reciept; for "egg" all three LIKE
		// '%egg%' tests are joined by OR.
		return "(description LIKE '%"+escapedText+"%' OR ingridients LIKE '%"+escapedText+"%' OR " 
		+ "reciept LIKE '%"+escapedText+"%')";
	}

	/**
	 * Reduces the energy input to a plain number or "". For example, " 250 " gives "250", "12.5"
	 * gives "12.5", "1e3" fails Long parsing and gives "1000.0", and "abc" or "NaN" give "".
	 */
	private String getEnergyValue(String energyValue) {
		String value = energyValue == null ? "" : energyValue.trim();
		if (value.length() == 0) {
			return "";
		}
		try {
			return String.valueOf(Long.parseLong(value));
		} catch (NumberFormatException e) {
		}
		try {
			double number = Double.parseDouble(value);
			if (!Double.isNaN(number) && !Double.isInfinite(number)) {
				return String.valueOf(number);
			}
		} catch (NumberFormatException e) {
		}
		return "";
	}

	/**
	 * Splits the text on single spaces and joins one clause per word with AND: "egg milk" gives
	 * (…egg…) AND (…milk…). Two spaces in a row produce an empty word whose clause is LIKE '%%'.
	 */
	private String getCompoundSqlWherePart(String searchText) {
        String[] compound;
		String res = "";
		if (!searchText.contains(" ")){
			res = getSqlWherePart(searchText);
		} else {
			compound = searchText.split(" ");
			for (String compoundPart : compound) {
				res += res.equals("") ? getSqlWherePart(compoundPart) : " AND " + getSqlWherePart(compoundPart);
			}				
		}
		return res;
	}

	class DBQueryAsync extends AsyncTask<String, String, String> {
   	    @Override
   	    protected void onPreExecute() {
   	            super.onPreExecute();
   	    		FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
   	    		FrameLayout progressBarContainer = (FrameLayout) content.findViewById(R.id.loadingSpinnerContainer);
   	    		progressBarContainer.setVisibility(View.VISIBLE);
   	    		ListView recieptsListView = (ListView) content.findViewById(R.id.recieptsContainer);
   	    		recieptsListView.setVisibility(View.GONE);
   	    }
   	 
   	    @Override
   	    protected String doInBackground(String... params) {
   	        if(params[0].equalsIgnoreCase(SHOW_REC_FROM_SUBCAT)){
   	        	String catId = params[1];
   	        	String subCatId = params[2];
   	        	// Both ids reach this clause as integer extras turned into strings in onCreate.
   	        	rcpDbHelper = new RecieptsDbHelper("WHERE type = " + catId + " AND subType = " 
   	        			+ subCatId, context, false);   	        	
   	        	RECIEPTS = rcpDbHelper.getRecieptsListView();
   	        	rcps = rcpDbHelper.getReciepts();
   	        } else if(params[0].equalsIgnoreCase(SHOW_CAT)){
   	        	// The databases are set up when the app version is new, or when the stored status
   	        	// is neither OK nor in progress.
   	        	if (PaidProperties.isNewVersion(getBaseContext())
   	        			|| (!DbProperties.isDbStatusOk(RecieptsCatalogActivity.this) && !DbProperties.isDbStatusInProgress(RecieptsCatalogActivity.this))){
   	        		DataBaseHelper myDbHelper = new DataBaseHelper(context, "reciepts.zip");
   	            	myDbHelper.createDataBase(getBaseContext());
   	            	// If the recipe database is still unavailable and the failure was not lack of
   	            	// space, the status is set to unknown.
   	            	if (!RecieptsDbHelper.isDbAvailable(RecieptsCatalogActivity.this) && !DbProperties.isDbStatusNotEnoughSpace(RecieptsCatalogActivity.this)){
   	        			DbProperties.setStatusUnknown(RecieptsCatalogActivity.this);
   	            	}
	   	        	// The journal database is created without overwriting an existing one, then
	   	        	// migrated, and the stored version is updated so this block is skipped next
	   	        	// time.
	   	        	DataBaseHelper journlaDbHelper = new DataBaseHelper(context, "journal");
   	        		journlaDbHelper.createWithoutRewrite(RecieptsCatalogActivity.this);   	        		
   	            	DbMigrationHelper.migrateDb();
   	        		PaidProperties.updateVersion(getBaseContext());
   	        	}
   	        	RECIEPTS = CategoriesDBHelper.getCategoriesFromDB(getBaseContext());
   	        } else if(params[0].equalsIgnoreCase(SHOW_REC_FROM_SEARCH)){
   	        	// The raw energy input is normalised here before being put into SQL; an empty
   	        	// result drops both the energy limit and the ordering by energy.
   	        	String energyValue = getEnergyValue(params[1]);
   	        	String searchText = params[2];
   	        	rcpDbHelper = new RecieptsDbHelper(
   	        			" WHERE " + getSqlWherePart(searchText) + 
   	        			(energyValue.equalsIgnoreCase("") ? "" : " AND energy < " + energyValue + " ORDER BY energy ASC"), context, true);
   	        	RECIEPTS = rcpDbHelper.getRecieptsListView();
   	        	// When the whole phrase matches nothing and it has spaces, the search is repeated
   	        	// with each word matched separately, so "egg milk" can find recipes that hold both
   	        	// words apart.
   	        	if (RECIEPTS.length == 0 && searchText.contains(" ")){
   	        		rcpDbHelper = new RecieptsDbHelper(
	   	        			" WHERE " + getCompoundSqlWherePart(searchText) + 
	   	        			(energyValue.equalsIgnoreCase("") ? "" : " AND energy < " + energyValue + " ORDER BY energy ASC"), context, true);
   	        		RECIEPTS = rcpDbHelper.getRecieptsListView();
   	        	}
   	        	// rcps comes from whichever helper ran last, so it matches the RECIEPTS shown.
   	        	rcps = rcpDbHelper.getReciepts();
   	        } else if(params[0].equalsIgnoreCase(SHOW_REC_FROM_FAV)){
   	        	rcpDbHelper = new RecieptsDbHelper(context, true);
   	        	RECIEPTS = rcpDbHelper.getRecieptsListView();
   	        	rcps = rcpDbHelper.getReciepts();
   	        } else if(params[0].equalsIgnoreCase(SHOW_REC_FROM_RECENT)){
   	        	rcpDbHelper = new RecieptsDbHelper(true, context);
   	        	RECIEPTS = rcpDbHelper.getRecieptsListView();
   	        	rcps = rcpDbHelper.getReciepts();
   	        } else if(params[0].equalsIgnoreCase(SHOW_SUBCAT)){
   	        	String catId = params[1];   	
   	        	RECIEPTS = CategoriesDBHelper.getSubCategoriesFromDB(context, Integer.valueOf(catId));
   	        }
   	        // The mode code is returned unchanged so onPostExecute can pick the matching adapter.
   	        return params[0];
   	    }
   	 
   	    @Override
   	    protected void onProgressUpdate(String... values) {
   	    }
   	    
   	    @Override
 	 	protected void onPostExecute(final String result) {
          if(result.equalsIgnoreCase(SHOW_REC_FROM_SUBCAT)) { 
   	       	// Recipe modes pass the helper's priced list so the adapter can answer isPriced for
   	       	// the tap check.
   	       	recieptsList.setAdapter(new RecieptsAdapter(context, RECIEPTS, rcpDbHelper.getPricedReciepts()));
          } else if(result.equalsIgnoreCase(SHOW_CAT)){
   	       	recieptsList.setAdapter(new RecieptsAdapter(context, RECIEPTS, CategoriesDBHelper.getPricedCategories(context)));
   	       	// The tips screen opens only once: the "show" flag defaults to true and is set to
   	       	// false and committed before openTipsActivity is called.
   	       	SharedPreferences property = getSharedPreferences("RecieptsPrefs", Context.MODE_PRIVATE);  
       		boolean isShow = property.getBoolean("show",true);   
			if (isShow){
   	       		SharedPreferences.Editor edtr = getSharedPreferences("RecieptsPrefs", Context.MODE_PRIVATE).edit();
   	       		edtr.putBoolean("show",false);
   	       		edtr.commit();
   	    		openTipsActivity(getBaseContext());
			}
          } else if(result.equalsIgnoreCase(SHOW_REC_FROM_SEARCH)){
  	      	recieptsList.setAdapter(new RecieptsAdapter(context, RECIEPTS, rcpDbHelper.getPricedReciepts()));
          } else if(result.equalsIgnoreCase(SHOW_REC_FROM_FAV)){
   	       	recieptsList.setAdapter(new RecieptsAdapter(context, RECIEPTS, rcpDbHelper.getPricedReciepts()));
          } else if(result.equalsIgnoreCase(SHOW_REC_FROM_RECENT)){
   	       	recieptsList.setAdapter(new RecieptsAdapter(context, RECIEPTS, rcpDbHelper.getPricedReciepts()));
          } else if(result.equalsIgnoreCase(SHOW_SUBCAT)){
   	        // Sub-categories get an adapter without a priced list.
   	        recieptsList.setAdapter(new RecieptsAdapter(context, RECIEPTS));
          }
   	       FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
   	       FrameLayout progressBarContainer = (FrameLayout) content.findViewById(R.id.loadingSpinnerContainer);
   	       ListView recieptsListView = (ListView) content.findViewById(R.id.recieptsContainer);
   	       // The spinner is hidden and the list made visible before animateLoading fades them.
   	       progressBarContainer.setVisibility(View.GONE);
   	       recieptsListView.setVisibility(View.VISIBLE);   
   	       animateLoading();
   	    }
   	}
}
