/*
 * Search screen for recipes. onCreate places the search layout in the base content frame and
 * either starts the advert loader or removes the advert area. butSearchClick checks the query and
 * opens RecieptsCatalogActivity with the stemmed text and an optional energy value.
 * checkSearchEnergy turns the energy input on or off. Both click handlers find their views through
 * mainContainer, so they rely on onCreate having run first.
 */
package com.zalviro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecieptSearchActivity extends BaseRecieptsActivity {
	/**
	 * Root of the inflated search layout; every later view lookup in this class goes through it.
	 */
	private LinearLayout mainContainer;

	@SuppressWarnings("ResourceType")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
		LayoutInflater li = getLayoutInflater();
		mainContainer = (LinearLayout) li.inflate(R.layout.search, null);
		content.addView(mainContainer);
		// With adverts on, the advert image view is stored in the inherited adImageView field and
		// AdvertAsync is started. With adverts off, the advert block and its shadow are hidden
		// instead.
		if (PaidProperties.isAdvOn(getBaseContext())) {
			adImageView = (ImageView) mainContainer.findViewById(R.id.advImage);
			AdvertAsync advertAsync = new AdvertAsync();
			advertAsync.execute();
		} else {
			LinearLayout advertBlock = (LinearLayout) mainContainer
					.findViewById(R.id.AdvertContainer);
			advertBlock.setBackgroundColor(Color.parseColor("#EBAC38"));
			advertBlock.setVisibility(View.GONE);
			FrameLayout advShadow = (FrameLayout) mainContainer
					.findViewById(R.id.advShadow);
			advShadow.setVisibility(View.GONE);
			FrameLayout recieptsContainer = (FrameLayout) mainContainer
					.findViewById(R.id.mainContainerBig);
			// The existing LinearLayout params of the container are edited in place and then set
			// back, which zeroes all four margins once the advert space is gone.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recieptsContainer.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			recieptsContainer.setLayoutParams(layoutParams);

		}
	}

	public void butSearchClick(View v) {
		EditText textBox = (EditText) mainContainer.findViewById(R.id.productText);
		// Queries shorter than three characters, such as "ab", only reveal the warning text and
		// start nothing. A query such as "soup" passes and is stemmed with Porter.stem before
		// being sent as searchText.
		if (textBox.getText().length() < 3) {

			TextView warningView = (TextView) mainContainer.findViewById(R.id.searchWarn);
			warningView.setVisibility(View.VISIBLE);
		} else {

			Intent myIntent = new Intent(v.getContext(),
					RecieptsCatalogActivity.class);
			String searchText = Porter.stem(textBox.getText().toString());
			myIntent.putExtra("searchText", searchText);
			CheckBox cbox = (CheckBox) mainContainer
					.findViewById(R.id.energySearchIsEnabled);
			EditText energyVal = (EditText) mainContainer
					.findViewById(R.id.energySearchValue);
			// The energy value is sent as the raw field text, and only when the box is ticked and
			// the field is not empty.
			if (cbox.isChecked()
					&& !energyVal.getText().toString().equalsIgnoreCase("")) {
				myIntent.putExtra("energySearchValue", energyVal.getText()
						.toString());
			}
			startActivity(myIntent);
		}
	}

	public void checkSearchEnergy(View v) {
		CheckBox energyTextBefore = (CheckBox) mainContainer.findViewById(R.id.energySearchIsEnabled);
		TextView energyTextAfter = (TextView) mainContainer.findViewById(R.id.energySearchTitleAfter);
		EditText energyValue = (EditText) mainContainer.findViewById(R.id.energySearchValue);
		// Ticked makes the labels black and the value field editable. Unticked makes them gray and
		// disables the field.
		if (((CheckBox) v).isChecked()) {
			energyTextBefore.setTextColor(Color.BLACK);
			energyTextAfter.setTextColor(Color.BLACK);
			energyValue.setEnabled(true);
		} else {
			energyTextBefore.setTextColor(Color.GRAY);
			energyTextAfter.setTextColor(Color.GRAY);
			energyValue.setEnabled(false);
		}
	}
}
