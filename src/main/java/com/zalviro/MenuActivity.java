/*
 * Shows a generated menu of breakfast, two dinner dishes and supper with a nutrition table, and
 * lets the user regenerate each dish, mark favourites, open recipe details, and save or load menus
 * by name. onCreate inflates the page into mainContainer, builds a MenuMaker and calls addPage,
 * which fills the texts and binds every listener. loadMenu swaps in a MenuMaker built from a
 * stored string and calls addPage again, so the same wiring serves both fresh and loaded menus.
 * Each dish refresh also bumps a persisted counter that may show an interstitial ad.
 */
package com.zalviro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.GregorianCalendar;
import java.util.Random;

public class MenuActivity extends BaseRecieptsActivity{

	/**
	 * The menu on screen; loadMenu replaces it, and the listeners read this field at click time
	 * rather than capturing it, so after a load they act on the new menu.
	 */
	private MenuMaker menuMaker;
	/**
	 * Root inflated from menu_details in onCreate; every view lookup outside the dialogs goes
	 * through it, so it must be set before addPage runs.
	 */
	private LinearLayout mainContainer;
	/**
	 * Open or closed state of each collapsible section, each header click storing
	 * changeTitleBlockVisibility's result back here; addPage never resets them, so after a load
	 * they still match the visibility the views kept.
	 */
	private boolean isBreakfastOn = true;
	private boolean isDinnerOn = true;
	private boolean isSupperOn = true;
	private boolean isNutritiontOn = true;
	/**
	 * Loaded once in onCreate and shown only from refreshCountInc, and only when it reports
	 * loaded.
	 */
	private InterstitialAd interstitial;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Both handled items report true; any other id goes to the base class, whose answer is
		 // returned.
		 boolean res = true;
		switch (item.getItemId()) {
	        case R.id.action_save_menu:
	        	showSaveMenuDialog();
	            break;
	            
	        case R.id.action_load_menu:
    			loadDialog();
    			break;

	        default:
	    		res = super.onOptionsItemSelected(item);
	    		break;
		}
		return res;
	}

	/**
	 * Encodes the four recipe ids as breakfast;dinner1,dinner2;supper, so ids 12, 5, 7 and 30
	 * become "12;5,7;30"; loadMenu hands the same string back to the MenuMaker constructor.
	 */
	private void saveMenu(String name) {
		String menu	= 
			    menuMaker.getBreakfastBlock().getId() + ";" +
			    menuMaker.getDinnerBlock1().getId() + "," + menuMaker.getDinnerBlock2().getId() + ";" +
			    menuMaker.getSupperBlock().getId();
		MenuDBHelper.saveMenuToDb(name, menu);		
	}
	
	/**
	 * Lists the saved names in a dialog in the order loadAllMenus returns them; choosing one loads
	 * that menu and closes the dialog.
	 */
	public void loadDialog(){
        // Get array of menu names
		//load all menus
		final Spanned[] menuItems = MenuDBHelper.loadAllMenus();

        // Display the menus
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.menu_load_dialog);
        
        ListView menuList = (ListView)dialog.findViewById(R.id.menuContainer);
        RecieptsAdapter adapter = new RecieptsAdapter(getBaseContext(), menuItems);
        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener(new OnItemClickListener() {
    	    @Override
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			// The item's plain text is the key looked up in the menu table; position indexes
    			// the same array the adapter shows.
    			loadMenu(menuItems[position].toString());
   				dialog.dismiss();
    	    }
    	});
            
    	dialog.show();
	}
	
	/**
	 * Builds a new MenuMaker from the stored string and reruns addPage, which rewrites every text,
	 * favourite checkbox, listener and the nutrition table for the loaded recipes.
	 */
	private void loadMenu(String menuName){
		String menu = MenuDBHelper.loadMenuFromDb(menuName);
		menuMaker = new MenuMaker(menu, getBaseContext());
		addPage();
	}
	
	/**
	 * isOpen is the section's current state. True hides the details and returns false; false shows
	 * them and returns true. Storing the result back in the caller's flag therefore toggles it.
	 */
	private boolean changeTitleBlockVisibility (boolean isOpen, int detailsContainer, int titleBlockId){
		boolean res = false;
		
		TextView titleBlock = (TextView)mainContainer.findViewById(titleBlockId);
		LinearLayout container = (LinearLayout)mainContainer.findViewById(detailsContainer);
		
		if (isOpen){
			container.setVisibility(View.GONE);
			titleBlock.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.menu_more_off), null);
			res = false;
		}else {
			container.setVisibility(View.VISIBLE);
			titleBlock.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.menu_more_on), null);
			res = true;
		}
		return res;
	}
	
	/**
	 * Fills every section from menuMaker and binds its listeners; called from onCreate and again
	 * after each load, and each call replaces the earlier listeners because each setter keeps only
	 * one.
	 */
	private void addPage(){
		//breakfast
		final TextView detailsBreakfast = (TextView)mainContainer.findViewById(R.id.detailsBreakfast);
		detailsBreakfast.setText(menuMaker.getFormatedBreakfastBlock());
		
		final int breakfastId = menuMaker.getBreakfastBlock().getId();
		// The checkbox shows and edits the favourite flag of this exact recipe id; each refresh
		// handler rebinds it to the new id.
		setUpFavCheckBox(breakfastId, R.id.breakfastFavoritesCheckBox);
		
		TextView breakFastMore = (TextView)mainContainer.findViewById(R.id.detailsBreakfastMore);
		breakFastMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Breakfast, the second dinner and supper always pass false, so only the first
				// dinner can lead to the priced dialog.
				openRecieptDetails(menuMaker.getBreakfastBlock(), false);
			}

		});
		
		TextView breakfastBlock = (TextView) mainContainer.findViewById(R.id.breakfastBlock);
		breakfastBlock.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each section keeps its own flag, and all of them start as open.
				isBreakfastOn = changeTitleBlockVisibility(isBreakfastOn, R.id.detailsBreakfastContainer, R.id.breakfastBlock);
			}
			
		});
		
		ImageView detailsBreakfastRefresh = (ImageView)mainContainer.findViewById(R.id.detailsBreakfastRefresh);
		detailsBreakfastRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
					// The count goes first and may show the ad; after regenerating, the text is
					// redrawn and the checkbox rebound to the new id so toggling it no longer
					// touches the replaced recipe, and the nutrition table is rebuilt last because
					// it is built from the whole menu.
					refreshCountInc();
					menuMaker.regenerateBreakfast();
					detailsBreakfast.setText(menuMaker.getFormatedBreakfastBlock());
					setUpFavCheckBox(menuMaker.getBreakfastBlock().getId(),	R.id.breakfastFavoritesCheckBox);
					animateLoading(R.id.detailsBreakfast);
					setUpNutrition(menuMaker);
			}

		});
		
		//dinner 1
		final TextView detailsDinner1 = (TextView)mainContainer.findViewById(R.id.detailsDinner1);
		detailsDinner1.setText(menuMaker.getFormatedDinner1Block());

		int dinner1Id = menuMaker.getDinnerBlock1().getId();
		setUpFavCheckBox(dinner1Id, R.id.dinner1FavoritesCheckBox);
		
		TextView dinner1More = (TextView)mainContainer.findViewById(R.id.detailsDinner1More);
		dinner1More.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The only place the paid flag from menuMaker is passed on; see
				// openRecieptDetails.
				openRecieptDetails(menuMaker.getDinnerBlock1(), menuMaker.isDinner1Paid());
			}

		});
		
		TextView dinnerBlock = (TextView) mainContainer.findViewById(R.id.dinnerBlock);
		dinnerBlock.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The single dinner header toggles detailsDinnerContainer through one flag; there
				// is no separate toggle per dinner dish.
				isDinnerOn = changeTitleBlockVisibility(isDinnerOn, R.id.detailsDinnerContainer, R.id.dinnerBlock);
			}
			
		});
		
		ImageView detailsDinner1Refresh = (ImageView)mainContainer.findViewById(R.id.detailsDinner1Refresh);
		detailsDinner1Refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
					refreshCountInc();
					menuMaker.regenerateDinner1();
					detailsDinner1.setText(menuMaker.getFormatedDinner1Block());
					setUpFavCheckBox(menuMaker.getDinnerBlock1().getId(), R.id.dinner1FavoritesCheckBox);
					animateLoading(R.id.detailsDinner1);
					setUpNutrition(menuMaker);
			}

		});
		
		//dinner 2
		int dinner2Id = menuMaker.getDinnerBlock2().getId();
		setUpFavCheckBox(dinner2Id, R.id.dinner2FavoritesCheckBox);
		
		TextView dinner2More = (TextView)mainContainer.findViewById(R.id.detailsDinner2More);
		dinner2More.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openRecieptDetails(menuMaker.getDinnerBlock2(), false);
			}

		});
		
		final TextView detailsDinner2 = (TextView)mainContainer.findViewById(R.id.detailsDinner2);
		detailsDinner2.setText(menuMaker.getFormatedDinner2Block());
		
		ImageView detailsDinner2Refresh = (ImageView)mainContainer.findViewById(R.id.detailsDinner2Refresh);
		detailsDinner2Refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
					refreshCountInc();
					menuMaker.regenerateDinner2();
					detailsDinner2.setText(menuMaker.getFormatedDinner2Block());
					setUpFavCheckBox(menuMaker.getDinnerBlock2().getId(), R.id.dinner2FavoritesCheckBox);
					animateLoading(R.id.detailsDinner2);
					setUpNutrition(menuMaker);
			}

		});
		
		//supper
		int supperId = menuMaker.getSupperBlock().getId();
		setUpFavCheckBox(supperId, R.id.supperFavoritesCheckBox);
		
		TextView supperMore = (TextView)mainContainer.findViewById(R.id.detailsSupperMore);
		supperMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openRecieptDetails(menuMaker.getSupperBlock(), false);
			}

		});
		
		final TextView detailsSupper = (TextView)mainContainer.findViewById(R.id.detailsSupper);
		detailsSupper.setText(menuMaker.getFormatedSupperBlock());
		
		ImageView detailsSupperRefresh = (ImageView)mainContainer.findViewById(R.id.detailsSupperRefresh);
		detailsSupperRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
					refreshCountInc();
					menuMaker.regenerateSupper();
					detailsSupper.setText(menuMaker.getFormatedSupperBlock());
					setUpFavCheckBox(menuMaker.getSupperBlock().getId(), R.id.supperFavoritesCheckBox);
					animateLoading(R.id.detailsSupper);
					setUpNutrition(menuMaker);
			}

		});

		// Change the header click activity to show or hide details
		TextView supperBlock = (TextView) mainContainer.findViewById(R.id.supperBlock);
		supperBlock.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isSupperOn = changeTitleBlockVisibility(isSupperOn, R.id.detailsSupperContainer, R.id.supperBlock);
			}
			
		});
		
		TextView nutritionBlock = (TextView) mainContainer.findViewById(R.id.nutritionBlock);
		nutritionBlock.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Here the toggled container is the TableLayout itself; the LinearLayout cast in
				// changeTitleBlockVisibility works because TableLayout extends LinearLayout.
				isNutritiontOn = changeTitleBlockVisibility(isNutritiontOn, R.id.detailsNutrition, R.id.nutritionBlock);
			}
			
		});
		
		// Builds the table for the initial or loaded menu; the refresh handlers rebuild it after
		// each change.
		setUpNutrition(menuMaker);
	}
	
	/**
	 * Reads the favourite state from the database on every call, so the box always starts from the
	 * stored value.
	 */
	private void setUpFavCheckBox(final int recId , int checkBoxId){
		final boolean isRecInFavorites = RecieptsDbHelper.isRecieptFavorite(recId);
		CheckBox favoritesCheckBox = (CheckBox)mainContainer.findViewById(checkBoxId);
		// The previous recipe's listener comes off first, so showing the new state leaves the
		// previous recipe's favourite as it was.
		favoritesCheckBox.setOnCheckedChangeListener(null);
		favoritesCheckBox.setChecked(isRecInFavorites);
		favoritesCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A check adds this recipe id to favourites and an uncheck removes it; recId is
				// fixed when the listener is created.
				if (isChecked)
					RecieptsDbHelper.addToFavorites(recId);
				else RecieptsDbHelper.removeFromFavorites(recId);
				
			}
		});
	}
	
	/**
	 * Rebuilds the table from scratch: removeAllViews comes first so calling it after every
	 * refresh does not stack rows, then the header row and one row per string from getNutrition;
	 * an empty array leaves only the header.
	 */
	private void setUpNutrition(MenuMaker menuMaker){
		TableLayout detailsNutrition = (TableLayout)mainContainer.findViewById(R.id.detailsNutrition);
		
		LayoutInflater inflater = getLayoutInflater();		
		String[] nutrition = menuMaker.getNutrition();
		
		detailsNutrition.removeAllViews();
		TableRow row = (TableRow)inflater.inflate(R.layout.nutrition_title_row, null);
		// The header labels follow setUpRow's parameter order, weight, protein, fat, carbo and
		// kkal after the title column.
		setUpRow(row, "", "Вес", "Б", "Ж", "У", "Ккал");
		detailsNutrition.addView(row);

		for (String nutritionStr : nutrition) {
			TableRow nutritionRow = (TableRow)inflater.inflate(R.layout.nutrition_row, null);			
			setUpRow(nutritionRow, nutritionStr);
			detailsNutrition.addView(nutritionRow);
		}
	}
	
	/**
	 * Fills the six TextViews of a row inflated from either nutrition layout, so both layouts must
	 * contain all six ids.
	 */
	private void setUpRow(TableRow row, String title, String weight, 
			String protein, String fat, String carbo, String kkal){
		
		TextView nutritionTitle = (TextView) row.findViewById(R.id.nutritionTitle);
		nutritionTitle.setText(title);
		
		TextView nutritionWeight = (TextView) row.findViewById(R.id.nutritionWeight);
		nutritionWeight.setText(weight);
		
		TextView nutritionProtein = (TextView) row.findViewById(R.id.nutritionProtein);
		nutritionProtein.setText(protein);
		
		TextView nutritionFat = (TextView) row.findViewById(R.id.nutritionFat);
		nutritionFat.setText(fat);
		
		TextView nutritionCarbo = (TextView) row.findViewById(R.id.nutritionCarbo);
		nutritionCarbo.setText(carbo);
		
		TextView nutritionKkal = (TextView) row.findViewById(R.id.nutritionKkal);
		nutritionKkal.setText(kkal);
	}
	
	/**
	 * Needs at least six ";"-separated fields in the order title, weight, protein, fat, carbo,
	 * kkal, and ignores any after the sixth; "Soup;250;5;3;10;90" gives title Soup, weight 250 and
	 * kkal 90.
	 */
	private void setUpRow(TableRow row, String nutritionStr){
		String nutritionArr[] = nutritionStr.split(";");
		
		setUpRow(row, nutritionArr[0], nutritionArr[1], 
				nutritionArr[2], nutritionArr[3], nutritionArr[4],
				nutritionArr[5]);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Ad
        this.interstitial = new InterstitialAd(this);
        this.interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
	    this.interstitial.loadAd(new AdRequest.Builder()
	    .build());
		
		// mainContainer is inflated and attached before the MenuMaker and addPage, since addPage
		// finds all its views under it.
		FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
		
		mainContainer = (LinearLayout)getLayoutInflater().inflate(R.layout.menu_details, null);
		content.addView(mainContainer);
		
		// Whether the new menu is priced is decided at random by isPriced.
		menuMaker = new MenuMaker(isPriced(), getBaseContext());

		addPage();
		
		//set Advert
		if (PaidProperties.isAdvOn(getBaseContext())){
			// adImageView, a field of the base class, is set before the base class's AdvertAsync
			// task is started.
			adImageView = (ImageView) mainContainer.findViewById(R.id.advImage);
			BaseRecieptsActivity.AdvertAsync advertAsync = new BaseRecieptsActivity.AdvertAsync();
			advertAsync.execute();
		} else {
			// With ads off, the advert block and its shadow are hidden and the content container's
			// margins are set to zero.
			LinearLayout advertBlock = (LinearLayout) mainContainer.findViewById(R.id.AdvertContainer);
			advertBlock.setBackgroundColor(Color.parseColor("#EBAC38"));
			advertBlock.setVisibility(View.GONE);
			
			FrameLayout advShadow = (FrameLayout) mainContainer.findViewById(R.id.advShadow);
			advShadow.setVisibility(View.GONE);
			
			//receipt container margin
			FrameLayout recieptsContainer = (FrameLayout) mainContainer.findViewById(R.id.mainContainer);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recieptsContainer.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			recieptsContainer.setLayoutParams(layoutParams);
		}
		
	}
	
	/**
	 * A paid recipe with isPremiumOn true shows the priced dialog; every other case opens
	 * RecieptDetailsActivity with the details view, title and id under the extras "reciept",
	 * "recieptTitle" and "rid".
	 */
	public void openRecieptDetails(Reciept rec, boolean isPaid){
		if (isPaid && PaidProperties.isPremiumOn(getBaseContext())){
			showPricedDialog();
		} else {
			// Open details view
			Intent myIntent = new Intent(getBaseContext(), RecieptDetailsActivity.class);
			myIntent.putExtra("reciept", rec.getDetailsView());
			myIntent.putExtra("recieptTitle", rec.getTitle());
			myIntent.putExtra("rid", rec.getId());
			startActivity(myIntent);
		}
	}

	public void animateLoading(int blockId){
		Fader.alphaAnimationShow(this, blockId);
	}

	/**
	 * nextInt(10) yields 0 to 9 and only 0, 1 and 2 pass the test, so about 3 in 10 new menus are
	 * priced.
	 */
	private boolean isPriced(){
		Random rand = new Random(); 
		
		return (rand.nextInt(10) < 3);
	}
	
	/**
	 * The Save button stores the current menu under the typed name and closes the dialog; the
	 * close icon logs a tracking event and closes it without saving.
	 */
	protected void showSaveMenuDialog () {
		  
	    final Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.menu_save_dialog);
	    
	    
	    TextView saveButton = (TextView)dialog.findViewById(R.id.menuSaveDialogSaveButton);
	    saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editText = (EditText)dialog.findViewById(R.id.menuSaveDialogName);
				// Only an exactly empty field falls back to the timestamp name; text of spaces is
				// kept as the name.
				saveMenu(editText.getText().toString().equals("") ? getDefaultMenuName() : editText.getText().toString());
				dialog.dismiss();
			}
		});
	    
	    ImageView closeButton = (ImageView)dialog.findViewById(R.id.menuSaveDialogClose);
	    closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utility.trackAction(getBaseContext(), "premium", "premium_cancel", "premium");
				dialog.dismiss();
			}
		});

	    dialog.show();
	}
	
	private String getDefaultMenuName(){
		GregorianCalendar date = new GregorianCalendar();
		// MONTH is zero-based, hence the +1. No field is zero-padded. Two saves in the same minute
		// get the same name.
		return "menu_"+date.get(GregorianCalendar.YEAR)+"-"+(date.get(GregorianCalendar.MONTH)+1)+"-"+date.get(GregorianCalendar.DATE)+" "+date.get(GregorianCalendar.HOUR_OF_DAY)+":"+date.get(GregorianCalendar.MINUTE);
	}
	
	/**
	 * Counts refreshes across launches in the RecieptsPrefs preferences; commit writes
	 * synchronously before the check below.
	 */
	private void refreshCountInc(){
		int refreshCount  = getSharedPreferences("RecieptsPrefs", Context.MODE_PRIVATE).getInt("refreshCount", 0);
		
		//update settings
		SharedPreferences settings = getSharedPreferences("RecieptsPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		refreshCount++;
		
		editor.putInt("refreshCount", refreshCount);
		editor.commit();
		
		// Every fifth refresh, for example a stored 4 becoming 5, shows the interstitial, but only
		// with ads on and the ad already loaded; otherwise that turn is skipped and the next
		// chance comes at 10.
		if ((refreshCount % 5 == 0) && PaidProperties.isAdvOn(getBaseContext()) && interstitial.isLoaded()){
			interstitial.show();
		}
	}
}
