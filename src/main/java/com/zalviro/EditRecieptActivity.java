/*
 * Shows the shared add-recipe form filled with a stored recipe, chosen by the int extra "rid" of
 * the starting intent, and lets the user save changes, delete the recipe or leave. onCreate
 * inflates the form into the base layout's content frame, relabels its buttons and fills the
 * fields and spinners from the database. Saving runs butAddClick, which validates every field and
 * shows warnings, then showEditDialog, whose confirm writes the update and opens the details
 * screen. Deleting runs through showDeleteDialog, which removes the record, opens the list screen
 * and finishes this one. mainContainer is set in onCreate, and every button handler reads its
 * views through it.
 */
package com.zalviro;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class EditRecieptActivity extends BaseRecieptsActivity {
	private LinearLayout mainContainer;
	/**
	 * Reset to false before validation and set to true by any failing check; butAddClick reads it
	 * after all checks to choose between the confirm dialog and the warning toast.
	 */
	boolean isWarn;
	/**
	 * The selected positions of both spinners are stored as the recipe's category and sub-category
	 * ids when saving, and rec.getId() and rec.getSubId() are used as positions when loading.
	 */
	Spinner spinnerCat;
	Spinner spinnerSubCat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    FrameLayout content = (FrameLayout)findViewById(R.id.content_frame_main);
	    LayoutInflater inflator=getLayoutInflater();
		// The add form is reused as is; its title and button texts are replaced just below.
		this.mainContainer=(LinearLayout) inflator.inflate(R.layout.add_reciept,null); 
		content.addView(mainContainer);
		
		TextView title = (TextView) mainContainer.findViewById(R.id.addTitle);
		title.setText(R.string.editTitle);
		TextView addButton = (TextView) mainContainer.findViewById(R.id.addRecAddReciept);
		addButton.setText(R.string.editAndSave);
		// Returning false leaves the touch unconsumed, so the view's own touch handling still runs
		// after this callback. Only the lifting of the finger acts, once a tap.
		addButton.setOnTouchListener(new View.OnTouchListener() {
			      @Override
			      public boolean onTouch(View v, MotionEvent event) {
			    	  if (event.getAction() == MotionEvent.ACTION_UP)
			    		  butAddClick();
			           return false;
			      }
		});
		TextView clearButton = (TextView) mainContainer.findViewById(R.id.addRecClearForm);
		// The add form's clear button becomes the delete button on this screen.
		clearButton.setText(R.string.editDelete);
		clearButton.setOnTouchListener(new View.OnTouchListener() {
			      @Override
			      public boolean onTouch(View v, MotionEvent event) {
			    	  if (event.getAction() == MotionEvent.ACTION_UP)
			    		  butClearClick(v);
			           return false;
			      }
		});
		TextView backButton = (TextView) mainContainer.findViewById(R.id.editBackButton);
		backButton.setOnTouchListener(new View.OnTouchListener() {
			      @Override
			      public boolean onTouch(View v, MotionEvent event) {
			    	  if (event.getAction() == MotionEvent.ACTION_UP)
			    		  backButtonClick();
			           return false;
			      }
		});
		spinnerCat = (Spinner) mainContainer.findViewById(R.id.addRecTypeValue);
		// Spinner Drop down elements
	    String[] categories = getResources().getStringArray(R.array.categories);

		        // Creating adapter for spinner
		        ArrayAdapter<String> adapterCat = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
		        
		        spinnerSubCat = (Spinner) mainContainer.findViewById(R.id.addRecSubTypeValue);
		        String[] subCategories = getResources().getStringArray(R.array.categories);
				// Creating adapter for spinner       
		        final ArrayAdapter<String> adapterSubCat = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subCategories);
		        
		        // Drop down layout style
		        adapterCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// attaching data adapter to spinner
				spinnerCat.setAdapter(adapterCat);
		        // Bundle.getInt returns 0 when "rid" is absent. rec must be final and loaded
		        // before the listener below, because the anonymous listener captures it.
		        final Reciept rec = RecieptsDbHelper.getRecieptForEdit(getIntent().getExtras().getInt("rid"));
				// reload sub categories when a category is selected
				spinnerCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// The selected position is passed straight to the database as the category id.
					// The sub-category spinner gets a new adapter on each selection; the recipe's
					// own sub-category is chosen again while its own category is selected.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						//Get SubCats
						String[] subCategories =	CategoriesDBHelper.getSubCategoriesFromDBAsStringArray(getBaseContext(), position); 
				    	ArrayAdapter<String> adapterSubCat = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, subCategories);					
				    	adapterSubCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerSubCat.setAdapter(adapterSubCat);
						// Example: with rec.getId() 2 and rec.getSubId() 3, choosing category 2
						// selects sub-category position 3, and any other category selects position
						// 0.
						spinnerSubCat.setSelection(position == rec.getId() ? rec.getSubId() : 0);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) { }			
				});
		        adapterSubCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        
		        // One EditText variable is reused to fill each field in turn from the loaded
		        // recipe.
		        EditText et = (EditText) mainContainer.findViewById(R.id.addRecTitleValue);
		        et.setText(rec.getTitle()); 		
		        et = (EditText) mainContainer.findViewById(R.id.addRecIngridientsValue);
		        et.setText(rec.getIngridients());
		        et = (EditText) mainContainer.findViewById(R.id.addRecRecieptValue);
		        et.setText(rec.getReciept());
		        et = (EditText) mainContainer.findViewById(R.id.addRecProteinValue);
		        et.setText(rec.getProteins());
		        et = (EditText) mainContainer.findViewById(R.id.addRecFatValue);
		        et.setText(rec.getFat());
		        et = (EditText) mainContainer.findViewById(R.id.addRecCarboValue);
		        et.setText(rec.getCarbohydarate());
		        et = (EditText) mainContainer.findViewById(R.id.addRecEnergyValue);
		        et.setText(rec.getEnergy());
		        // Selecting the stored category fires the listener above, which rebuilds the
		        // sub-category list for that category and selects the stored sub-category again.
		        spinnerCat.setSelection(rec.getId());		        
		        spinnerSubCat.setSelection(rec.getSubId());
	}
		
	/* Validating and saving the edited reciept */
	public void butAddClick() {
		final EditText title = (EditText) mainContainer.findViewById(R.id.addRecTitleValue);
		final EditText ingridients = (EditText) mainContainer.findViewById(R.id.addRecIngridientsValue);
		final EditText reciept = (EditText) mainContainer.findViewById(R.id.addRecRecieptValue);
		final EditText protein = (EditText) mainContainer.findViewById(R.id.addRecProteinValue);
		final EditText fat = (EditText) mainContainer.findViewById(R.id.addRecFatValue);
		final EditText carbo = (EditText) mainContainer.findViewById(R.id.addRecCarboValue);
		final EditText energy = (EditText) mainContainer.findViewById(R.id.addRecEnergyValue);
		
		// Old warnings are hidden first, so only the fields that fail this round show one.
		clearWarnings();
		
		TextView titleWarn = (TextView) mainContainer.findViewById(R.id.addRecTitle_warn);
		TextView ingridientsWarn = (TextView) mainContainer.findViewById(R.id.addRecIngridients_warn);
		TextView recieptWarn = (TextView) mainContainer.findViewById(R.id.addRecReciept_warn);
		TextView proteinWarn = (TextView) mainContainer.findViewById(R.id.addRecProtein_warn);
		TextView fatWarn = (TextView) mainContainer.findViewById(R.id.addRecFat_warn);
		TextView carboWarn = (TextView) mainContainer.findViewById(R.id.addRecCarbo_warn);
		TextView energyWarn = (TextView) mainContainer.findViewById(R.id.addRecEnergy_warn);
		
		final String titleText = title.getText().toString();
		final String ingridientsText = ingridients.getText().toString();
		final String recieptText = reciept.getText().toString();
		// A blank field counts as 0. Text that is no int, such as a number too long for one,
		// counts as too big.
		final Integer proteinValue = toNumber(protein.getText().toString());
		final Integer fatValue = toNumber(fat.getText().toString());
		final Integer carboValue = toNumber(carbo.getText().toString());
		final Integer energyValue = toNumber(energy.getText().toString());
		// Every check runs even after one fails, so each bad field shows its warning at once. A
		// value equal to its limit passes: fat 500 is accepted and 501 warns. Energy allows up to
		// 5000.
		isWarn = false;
		isSmallTooBig(proteinWarn, proteinValue,500); 
		isSmallTooBig(fatWarn, fatValue,500); 
		isSmallTooBig(carboWarn, carboValue,500); 
		isBigTooBig(energyWarn, energyValue,5000);  
		isEmpty(titleWarn, titleText);
		isEmpty(ingridientsWarn, ingridientsText);
		isEmpty(recieptWarn, recieptText);
		if (!isWarn) {
			// The nutrients are passed on in parsed form, so a blank nutrient field reaches the
			// database as "0".
			showEditDialog(titleText,proteinValue.toString(),fatValue.toString(),carboValue.toString(),energyValue.toString(),ingridientsText,recieptText);
			return;
		}
		// Reached only when at least one check set isWarn.
		Toast.makeText(this, getString(R.string.warns), Toast.LENGTH_SHORT).show();	
	}
	
	/**
	 * Asks for confirmation before saving. The seven strings were validated by the caller, while
	 * the category and sub-category are read from the spinners only when yes is tapped. The no and
	 * close buttons dismiss the dialog without saving.
	 */
	private void showEditDialog(final String title, final String protein,final String fat,final String carbo,final String energy,final String ingridients,final String reciept) {
		final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reciepts_dialog);

        TextView testsDialogTitle = (TextView)dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(getString(R.string.editDialog_edit_title));
        TextView testsDialogText = (TextView)dialog.findViewById(R.id.testsDialogText);
        testsDialogText.setText(getString(R.string.editDialog_edit_desc));

        TextView noButton = (TextView) dialog.findViewById(R.id.testDialogNoButton);
        noButton.setText(getString(R.string.editDialog_no));
        noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        TextView yesButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        yesButton.setText(getString(R.string.editDialog_yes));
        yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The last four constructor arguments are passed as empty strings.
                	Reciept rec = new Reciept(spinnerCat.getSelectedItemPosition(),spinnerSubCat.getSelectedItemPosition(),title,protein,fat,carbo,energy,ingridients,reciept,"","","","");
                	int rid = getIntent().getExtras().getInt("rid");
			        // The update is keyed by the same "rid" extra that the form was loaded with.
			        RecieptsDbHelper.updateReciept(rec,rid);
			        // This activity is not finished, so it stays below the details screen on the
			        // back stack.
			        returnToReciept(v,rid,rec);
                	dialog.dismiss();
                }
            });
        ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        dialog.show();
	}
	
	public void butClearClick(View v) {
		showDeleteDialog(v);
	}
	
	/**
	 * button is the tapped button and is used only for its context when starting the list screen.
	 */
	private void showDeleteDialog(final View button) {
		final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reciepts_dialog);

        TextView testsDialogTitle = (TextView)dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(getString(R.string.editDialog_remove_title));
        TextView testsDialogText = (TextView)dialog.findViewById(R.id.testsDialogText);
        testsDialogText.setText(getString(R.string.editDialog_remove_desc));

        TextView noButton = (TextView) dialog.findViewById(R.id.testDialogNoButton);
        noButton.setText(getString(R.string.editDialog_no));
        noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        TextView yesButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        yesButton.setText(getString(R.string.editDialog_yes));
        yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Removes the record, opens the list screen and finishes this activity, so
                	// Back cannot return to the deleted recipe's form.
                	int rid = getIntent().getExtras().getInt("rid");
			        RecieptsDbHelper.removeReciept(rid);
			        returnToMainMenu(button);
			        finish();
                	dialog.dismiss();
                }
            });
        ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        dialog.show();
	}
	
	public void backButtonClick() {
	  	finish();
	}
	
	/**
	 * INVISIBLE rather than GONE keeps each warning's space, so the form does not shift when
	 * warnings appear or disappear.
	 */
	private void clearWarnings() {
		TextView titleWarn = (TextView) mainContainer.findViewById(R.id.addRecTitle_warn);
		titleWarn.setVisibility(View.INVISIBLE);
		TextView ingridientsWarn = (TextView) mainContainer.findViewById(R.id.addRecIngridients_warn);
		ingridientsWarn.setVisibility(View.INVISIBLE);
		TextView recieptWarn = (TextView) mainContainer.findViewById(R.id.addRecReciept_warn);
		recieptWarn.setVisibility(View.INVISIBLE);
		TextView proteinWarn = (TextView) mainContainer.findViewById(R.id.addRecProtein_warn);
		proteinWarn.setVisibility(View.INVISIBLE);
		TextView fatWarn = (TextView) mainContainer.findViewById(R.id.addRecFat_warn);
		fatWarn.setVisibility(View.INVISIBLE);
		TextView carboWarn = (TextView) mainContainer.findViewById(R.id.addRecCarbo_warn);
		carboWarn.setVisibility(View.INVISIBLE);
		TextView energyWarn = (TextView) mainContainer.findViewById(R.id.addRecEnergy_warn);
		energyWarn.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only a zero-length string warns; text made only of spaces passes.
	 */
	private void isEmpty(final TextView textView, final String text) {
		if (text.equalsIgnoreCase("")) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(R.string.addrec_warn_empty);
			isWarn = true;
		}
	}

	/**
	 * Same check as isBigTooBig, differing only in the message; butAddClick uses it with limit 500
	 * for protein, fat and carbohydrates.
	 */
	private void isSmallTooBig(final TextView textView, final int value, final int maxValue) {
		if (value > maxValue) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(R.string.addrec_warn_small_too_big);
			isWarn = true;
		}
	}

	/**
	 * butAddClick uses it only for energy, with limit 5000.
	 */
	private void isBigTooBig(final TextView textView, final int value, final int maxValue) {
		if (value > maxValue) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(R.string.addrec_warn_big_too_big);
			isWarn = true;
		}
	}
	
	/**
	 * Starts the list screen from the tapped view's context. This method does not finish the
	 * activity; the delete handler calls finish() after it.
	 */
	private void returnToMainMenu(final View v) {
		Intent myIntent = new Intent(v.getContext(), RecieptsActivity.class);
		startActivity(myIntent);
	}

	/**
	 * Opens the details screen for the recipe just saved, built from the in-memory Reciept rather
	 * than read again from the database.
	 */
	private void returnToReciept(final View v, final int rid, final Reciept reciept) {
		Intent myIntent = new Intent(v.getContext(), RecieptDetailsActivity.class);
		// The details screen receives the rendered recipe under "reciept", its title under
		// "recieptTitle" and its id under "rid".
		myIntent.putExtra("reciept",reciept.getDetailsView());
		myIntent.putExtra("recieptTitle",reciept.getTitle());
		myIntent.putExtra("rid",rid);
		startActivity(myIntent);
	}
}
