/*
 * Array adapter that draws each Spanned item as a TextView row from the reciepts layout. Each
 * row's background depends on a parallel priced array combined with the premiumOn preference.
 * isPriced lets callers check the same flag for a position.
 */
package com.zalviro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class RecieptsAdapter extends ArrayAdapter<Spanned> {
	  private Context context;
	  private Spanned[] items;
      /**
       * Indexed by the same position as items, so it must be at least as long as items.
       */
      private boolean[] priced;
      private LayoutInflater inflater;

	  public RecieptsAdapter(Context context, Spanned[] items,
        boolean[] priced) {
		super(context, R.layout.reciepts, items);
		this.context = context;
		this.items = items;
        this.priced=priced;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	  }

	  /**
	   * Without a priced array every entry is false, so no row gets the premium background.
	   */
	  public RecieptsAdapter(Context context, Spanned[] items) {
		super(context, R.layout.reciepts, items);
		this.context = context;
		this.items = items;
        this.priced=new boolean[items.length];
        for(int i=0;i<items.length;i++){
          this.priced[i]=false;

        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	  }

	  @SuppressWarnings("ResourceType")
    @Override
	  public View getView(int position, View convertView, ViewGroup parent) {

      // A recycled row is reused as a TextView, and a new one is inflated only when convertView is
      // null.
      TextView res = (TextView) convertView;



      if (convertView == null) {

          res = (TextView)inflater.inflate(R.layout.reciepts, null);

      }
     // The padding is captured in left, top, right, bottom order before the background is changed.
     int[] padding={res.getPaddingLeft(),res.getPaddingTop(),res.getPaddingRight(),res.getPaddingBottom()};
     // Priced rows get the premium gradient only while premiumOn is set; all others get the normal
     // menu background.
     if(isPremiumOn(context) && priced[position]) {
         res.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sys_listitem_premium_gradient));
     }
      else
     {
         res.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_item_background));
     }

      // setting a background drawable resets padding, so restore it
      res.setPadding(padding[0], padding[1], padding[2], padding[3]);
	    res.setText(items[position]);
	    return res;
	  }

	  public boolean isPriced(int position)
      {
       return priced[position];
      }
      private boolean isPremiumOn(Context context) {
          final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          // premiumOn defaults to true when the preference was never written.
          return  prefs.getBoolean("premiumOn", true);
      }

	}
