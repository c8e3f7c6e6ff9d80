/*
 * Serves an ExpandableListView from three parallel structures indexed by category position:
 * titles, subcategory lists and priced flags, so all three need the same length. Group rows and
 * child rows are built by the same method, so both use the group's priced flag and the premium
 * state, which is read again every time a row is bound.
 */
package com.zalviro;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Categories as groups and their subcategories as children, in rows like RecieptsAdapter's: a
 * priced category gets the premium background while premium is on.
 */
public class ExpRecieptsAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<ArrayList<Spanned>> subcategories;
	private Spanned[] categories;
	/**
	 * Looked up by group position in isPriced and getRow; an array shorter than categories would
	 * throw when a row is bound.
	 */
	private boolean[] priced;
	private LayoutInflater inflater;

	public ExpRecieptsAdapter(Context context, ArrayList<ArrayList<Spanned>> subcategories, Spanned[] categories,
			boolean[] priced) {
		this.context = context;
		this.subcategories = subcategories;
		this.categories = categories;
		this.priced = priced;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * True for a priced category whether or not premium is on.
	 */
	public boolean isPriced(int groupPosition) {
		return priced[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return categories.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return subcategories.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categories[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return subcategories.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return getRow(groupPosition, categories[groupPosition], convertView);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return getRow(groupPosition, subcategories.get(groupPosition).get(childPosition), convertView);
	}

	@SuppressWarnings("ResourceType")
	private View getRow(int groupPosition, Spanned text, View convertView) {
		// Reuses convertView when one is given; group and child rows inflate the same layout, so a
		// recycled row fits either kind.
		TextView res = (TextView) (convertView == null ? inflater.inflate(R.layout.reciepts, null) : convertView);
		// setting a background drawable resets padding, so it is restored
		int[] padding = { res.getPaddingLeft(), res.getPaddingTop(), res.getPaddingRight(), res.getPaddingBottom() };
		// Premium on together with a priced group gives the premium gradient; every other case
		// gets the plain item background. Because this is checked on each bind, switching premium
		// changes rows as they are redrawn.
		res.setBackgroundResource(PaidProperties.isPremiumOn(context) && priced[groupPosition]
				? R.drawable.sys_listitem_premium_gradient : R.drawable.menu_item_background);
		res.setPadding(padding[0], padding[1], padding[2], padding[3]);
		res.setText(text);
		return res;
	}
}
