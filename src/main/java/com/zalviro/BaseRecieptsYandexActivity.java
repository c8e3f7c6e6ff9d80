/*
 * Base activity that gives its subclasses a navigation drawer, an options menu with search, in-app
 * billing through OpenIabHelper, and a set of tip, offer and warning dialogs. In onCreate it
 * builds the billing helper from per-store keys and starts setup asynchronously. A successful
 * setup sets setupDone and queries inventory, whose listener writes owned purchases into
 * PaidProperties and then calls the updateUi hook. Dialog buttons check the connection and
 * setupDone before starting a purchase, and the purchase listener records the bought SKU the same
 * way. Drawer taps go through selectItem to open* methods, which first pass isDbReady or isOnline;
 * when a check fails, showWarnDialog explains why.
 */
package com.zalviro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalviro.social.vk.VKMainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Subclasses inherit all of the wiring below; updateUi is the hook they override to react after
 * stored purchase flags change.
 */
public abstract class BaseRecieptsYandexActivity extends AppCompatActivity {
    /**
     * Codes passed to isOnline to choose which no-connection message appears. They are constant
     * variables, so they can serve as switch case labels.
     */
    public final int NO_INTERNET = 0;
    public final int NO_INTERNET_VK = 1;
    public final int NO_INTERNET_MAIL = 2;
    public final int NO_INTERNET_RECIEPT = 3;

    /**
     * Index of the tip shown in the tips dialog. It lives on the activity, so reopening the dialog
     * resumes at the last tip viewed.
     */
    int tipsCounter = 0;

    static {
        // Runs once when the class loads, before any instance builds its OpenIabHelper. It maps
        // each app SKU to an identically named SKU for the com.yandex.store store, so the four SKU
        // constants below also work with that store.
        SkuManager.getInstance().mapSku("zalviro.premium.off", "com.yandex.store", "zalviro.premium.off")
                .mapSku("zalviro.adv.off", "com.yandex.store", "zalviro.adv.off")
                .mapSku("zalviro.tips.on", "com.yandex.store", "zalviro.tips.on")
                .mapSku("zalviro.pack", "com.yandex.store", "zalviro.pack");
    }

    protected static final String TAG = "ZalviRo";
    /**
     * Base64 key strings handed to OpenIabHelper through storeKeys in onCreate, one per store
     * name.
     */
    protected final String GOOGLE_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmLXMFx4QsEuaXI4Waaj0dFziUnYaZKbVrWhFUUGSqYhCGeB+YzAEh26zWj4B36ByKLAKRyZ2WDlUfbHFm+FfRPQcTvO9s9bkMHZue4My6o/FCtTlJhvBfd3Zk+Tpb3BCNs68jgDvwQIHwTTVMKDYoUDLc1wp/DY26iSXqD/eWkik7dSBV9WSmjd9U2KUKzcSa+peB5fIjEbhkppPdW5WfzZS4CankDmN0x5wp++DdTIy4lSg21fQHzVhuy1Gau/7ETbW/1cw2HR72QgbKuPGdR/XdBW/CLr0hHZuYrHe9L+IQL3/OsOyiVoeCko8RuuMOTs40XBiUQBSQG+lodeoTQIDAQAB";
    protected final String YANDEX_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsHStPapq+hQvx68P19U8QCCzL8HCbStkZxmnLtElzEhirzu5cVUSsQzpCJUaqvTOEhm6h7b/q07P//fZnhwFbQ9jcDgfdFZESnJRENI6ovizJU5tNk65je2ka0d5DQ9NN2MhWpp8qsoEUPsrNQr0UdLsoqlQS+mduIgQtAMgdYEUGsg03Tl7rq+wQL1a/D+l5Xab+Dm5eCTGeNM6WNyUiGHJGDN7ZVz5A7clAiah8Tdpv82ycWAwN+Dq7aohtfzI+KFrMz9ZTXLo8hOA85gIpgifiFHROYOT7qEivjw4cGVVDyymAaY2WCnwtbHe8hXbWfUaQieBhXn3aP9+cKTg7QIDAQAB";


    /**
     * Store name to key map, filled in onCreate before the helper options are built.
     */
    Map<String, String> storeKeys;
    /**
     * Set only by the setup callback on success. Dialog purchase buttons read it and show a
     * billing error instead of starting a purchase while it is false.
     */
    protected boolean setupDone = false;
    /**
     * Created in onCreate, then disposed and nulled in onDestroy. The purchase methods call it
     * directly, so they rely on onCreate having run and onDestroy not having run yet.
     */
    OpenIabHelper mHelper;

    /**
     * Text view of the open tips dialog, assigned in showTipsDialog before updateTipsMessage
     * writes to it.
     */
    TextView testsDialogText;
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected ActionBarDrawerToggle mDrawerToggle;

    /**
     * Ownership flags, written only by the inventory listener; the lasting record is kept in
     * PaidProperties.
     */
    boolean mIsRecepts = false;
    boolean mIsAdvOff = false;
    boolean mIsTipsOn = false;
    boolean mIsPack = false;

    /**
     * Product ids used both to launch purchases and to match results. They must equal the ids
     * mapped in the static block.
     */
    static final String SKU_RECIEPTS = "zalviro.premium.off";
    static final String SKU_TIPSON = "zalviro.tips.on";
    static final String SKU_ADVOFF = "zalviro.adv.off";
    static final String SKU_2IN1 = "zalviro.pack";

    /**
     * Request code passed with every purchase flow launch.
     */
    static final int RC_REQUEST = 10001;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setContentView(R.layout.navdrawer_layout);

        Log.d(TAG, "Creating IAB helper.");
        storeKeys = new HashMap<String, String>();
        // The Google entry uses the library's store-name constant; the other entry uses the raw
        // store name that the SKU mapping also uses.
        storeKeys.put(OpenIabHelper.NAME_GOOGLE, GOOGLE_KEY);
        storeKeys.put("com.yandex.store", YANDEX_KEY);

        OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
                .setVerifyMode(0)
                .addStoreKeys(storeKeys);

        mHelper = new OpenIabHelper(getBaseContext(), builder.build());

        Log.d(TAG, "Starting setup.");
        // Setup is asynchronous and onCreate returns before it finishes, so setupDone may still be
        // false when the user opens a purchase dialog. A failure is only logged, which leaves
        // setupDone false and makes no inventory query.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                } else {
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    setupDone = true;
                    // mGotInventoryListener is a field initializer, so it already exists here even
                    // though it is declared further down.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });

        String[] menuTitles = getResources().getStringArray(R.array.menuTitles);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_main);
        // Drawer rows come from the menuTitles string array, in the order that the position switch
        // in selectItem expects.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.navfragment_layout, R.id.textView1, menuTitles));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The same string is used for both the open and close descriptions, and both drawer
        // callbacks are left empty.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };
        // Registering the toggle as the listener keeps the action bar drawer indicator in step
        // with drawer movement.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Enabling the home button is what lets the toggle receive that press in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a helper that was never created; clearing the field afterwards
        // keeps a later dispose from running twice.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // When PaidProperties.isAdvOn reports true, the menu with the ad-off action is inflated;
        // otherwise the menu without it is used.
        if (PaidProperties.isAdvOn(this)) inflater.inflate(R.menu.menu, menu);
        else inflater.inflate(R.menu.menu_wo_advoff, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Both menu resources must contain an action_search item with a SearchView action view;
        // otherwise searchView is null and the next calls throw.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the field to this activity's searchable configuration, so submitted queries go to
        // the activity the system resolves for it.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        // Returning true from both callbacks lets the item expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // The drawer toggle gets the first look and consumes the home press to open or close the
        // drawer. Only items it does not handle reach the switch.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.action_add:
                    openAddRecieptActivity(getBaseContext());
                    break;
                case R.id.action_advoff:
                    turnAdvOff();
                    break;
                default:
                    // Unknown items fall through to the superclass, and its answer becomes the
                    // return value; handled items keep res true.
                    res = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return res;
    }

    protected void rateApp() {
        // Each external-link action needs a connection. When offline, isOnline shows the generic
        // warning, and nothing is tracked or started.
        if (isOnline(NO_INTERNET)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market scheme needs an installed app that handles it; with none, startActivity
            // throws ActivityNotFoundException.
            intent.setData(Uri.parse("market://details?id=com.zalviro"));
            Utility.trackAction(getBaseContext(), "menu", "menu_vote", "menu");
            startActivity(intent);
        }
    }

    protected void otherApps() {
        if (isOnline(NO_INTERNET)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=pub:sampledev"));
            Utility.trackAction(getBaseContext(), "menu", "menu_other_apps", "menu");
            startActivity(intent);
        }
    }

    protected void vkGroup() {
        // Uses the VK-specific no-connection message instead of the generic one.
        if (isOnline(NO_INTERNET_VK)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://vk.com/reciepts"));
            Utility.trackAction(getBaseContext(), "menu", "menu_vk_group", "menu");
            startActivity(intent);
        }
    }

    protected void openFavorites(Context context) {
        Intent myIntent = new Intent(context, RecieptsCatalogActivity.class);
        // The catalog activity serves both favorites and recent items, told apart by a boolean
        // extra.
        myIntent.putExtra("favorites", true);
        // Opens only when isDbReady passes. Otherwise a warning dialog is already showing and the
        // intent is dropped.
        if (isDbReady()) startActivity(myIntent);
    }

    protected void openHome(Context context) {
        // Home, add and tips open without a database check.
        Intent myIntent = new Intent(context, RecieptsActivity.class);
        startActivity(myIntent);
    }

    protected void openRecent(Context context) {
        Intent myIntent = new Intent(context, RecieptsCatalogActivity.class);
        myIntent.putExtra("recent", true);
        if (isDbReady()) startActivity(myIntent);
    }

    protected void openAddRecieptActivity(Context context) {
        Intent myIntent = new Intent(context, AddRecieptActivity.class);
        startActivity(myIntent);
    }

    protected void openTipsActivity(Context context) {
        Intent myIntent = new Intent(context, HelpTipsActivity.class);
        startActivity(myIntent);
    }

    protected void openSearchActivity(Context context) {
        Intent myIntent = new Intent(context, RecieptSearchActivity.class);
        if (isDbReady()) startActivity(myIntent);
    }

    protected void openMenuDetails(Context context) {
        Intent myIntent = new Intent(context, MenuActivity.class);
        if (isDbReady()) startActivity(myIntent);
    }

    /**
     * Returns true for a network that is connected or still connecting. A null active network
     * counts as offline. The message depends on no_inet only when offline; for example,
     * isOnline(NO_INTERNET_VK) without a network shows the VK message and returns false, while an
     * unknown code returns false silently.
     */
    public boolean isOnline(int no_inet) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean res = (netInfo != null && netInfo.isConnectedOrConnecting());
        if (!res)
            switch (no_inet) {
                case NO_INTERNET:
                    noInternetToast();
                    break;
                case NO_INTERNET_VK:
                    noInternetToastVk();
                    break;
                case NO_INTERNET_MAIL:
                    noInternetToastMail();
                    break;
                case NO_INTERNET_RECIEPT:
                    noInternetToastReciept();
                    break;
                default:
                    break;
            }
        return res;
    }

    /**
     * Each variant shows the shared warning dialog with the sad icon and its own connection
     * message.
     */
    protected void noInternetToast() {
        showWarnDialog(getString(R.string.warn_inetconnection_text), getResources().getDrawable(R.drawable.smile_sad));
    }

    protected void noInternetToastVk() {
        showWarnDialog(getString(R.string.warn_inetconnectionVK_text), getResources().getDrawable(R.drawable.smile_sad));
    }

    protected void noInternetToastMail() {
        showWarnDialog(getString(R.string.warn_inetconnectionImage_text), getResources().getDrawable(R.drawable.smile_sad));
    }

    protected void noInternetToastReciept() {
        showWarnDialog(getString(R.string.warn_inetconnectionReciept_text), getResources().getDrawable(R.drawable.smile_sad));
    }

    protected void showTipsDialog() {
        Utility.trackAction(getBaseContext(), "tips", "tips_dialog", "tips");
        // Uses the shared reciepts_dialog layout with a title, a text, two buttons and a close
        // icon; the ad-off and premium dialogs reuse the same layout.
        final Dialog dialog = new Dialog(BaseRecieptsYandexActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reciepts_dialog);

        TextView testsDialogTitle = (TextView) dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(getString(R.string.tips_title));

        // Kept in a field so the button handlers can refresh the text through updateTipsMessage
        // after changing tipsCounter.
        testsDialogText = (TextView) dialog.findViewById(R.id.testsDialogText);
        updateTipsMessage();

        TextView yesButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        // In this dialog the yes button steps back through the tips and the no button steps
        // forward.
        yesButton.setText(getString(R.string.tips_negative));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "tips", "tips_prev", "tips");
                // Steps back with wrap-around. With five tips, at index 0 the decrement gives -1,
                // which fails the test, so the counter becomes 4.
                tipsCounter = (--tipsCounter) >= 0 ? tipsCounter : getResources().getStringArray(R.array.tips_message).length - 1;
                updateTipsMessage();
            }
        });

        TextView noButton = (TextView) dialog.findViewById(R.id.testDialogNoButton);
        noButton.setBackgroundResource(R.drawable.dialog_center_button_background);
        noButton.setText(getString(R.string.tips_positive));

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "tips", "tips_next", "tips");
                // Steps forward with wrap-around. With five tips, at index 4 the increment gives
                // 5, which is not below 5, so the counter returns to 0.
                tipsCounter = (++tipsCounter) < getResources().getStringArray(R.array.tips_message).length ? tipsCounter : 0;
                updateTipsMessage();
            }
        });

        ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "tips", "tips_close", "tips");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns false when RecieptsDbHelper reports the database unavailable, after showing a
     * warning chosen from the recorded status. Out-of-space gets its own message; any other cause
     * gets a generic message, and the status is set to unknown.
     */
    protected boolean isDbReady(Context context) {
        boolean res = true;
        if (!RecieptsDbHelper.isDbAvailable(context)) {
            if (DbProperties.isDbStatusNotEnoughSpace(context))
                showWarnDialog(getString(R.string.dbNotEnoughSpace), getResources().getDrawable(R.drawable.smile_sad));
            else {
                showWarnDialog(getString(R.string.dbUnknownError), getResources().getDrawable(R.drawable.smile_sad));
                DbProperties.setStatusUnknown(context);
            }

            res = false;
        }
        return res;
    }

    /**
     * Checks against this activity's own context.
     */
    protected boolean isDbReady() {
        return isDbReady(this);
    }

    /**
     * Forwards drawer row taps by position only; the row id is ignored.
     */
    protected class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Builds HTML from the current tip, two line breaks and a shared footer in small type. It
     * needs testsDialogText set first and tipsCounter inside the array; an empty tips array makes
     * the index throw.
     */
    protected void updateTipsMessage() {
        String[] tipsMessages = getResources().getStringArray(R.array.tips_message);
        String res = tipsMessages[tipsCounter] + "<br><br><small>" + getString(R.string.tips_message_bottom) + "</small>";
        testsDialogText.setText(Html.fromHtml(res));
    }

    /**
     * Always logs the message as an error. When Amazon appstore classes are present, only a short
     * toast appears; otherwise an alert dialog shows the message prefixed with "Error:".
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        if (AmazonAppstore.hasAmazonClasses()) {
            Toast.makeText(this, "Welcome back, Driver!", Toast.LENGTH_SHORT).show();
        } else {
            alert("Error: " + message);
        }
    }

    /**
     * A single OK button with a null listener, so pressing it just dismisses the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Empty hook, called after the inventory listener has written its flags; subclasses override
     * it to refresh their views.
     */
    public void updateUi() {
    }

    /**
     * The yes button opens the VK screen when online, using the VK message otherwise. The no
     * button buys the ad-off SKU. Every button dismisses the dialog whether or not its action ran.
     */
    protected void showAdvOffDialog() {
        final Dialog dialog = new Dialog(BaseRecieptsYandexActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reciepts_dialog);

        TextView testsDialogTitle = (TextView) dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(getString(R.string.advOff_title));

        TextView testsDialogText = (TextView) dialog.findViewById(R.id.testsDialogText);
        testsDialogText.setText(getString(R.string.advOff_message));

        TextView yesButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        yesButton.setText(getString(R.string.advOff_negative));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET_VK)) {
                    Utility.trackAction(getBaseContext(), "advert", "adv_free", "advert");
                    Intent myIntent = new Intent(getBaseContext(), VKMainActivity.class);
                    startActivity(myIntent);
                }
                dialog.dismiss();
            }
        });

        TextView noButton = (TextView) dialog.findViewById(R.id.testDialogNoButton);
        noButton.setText(getString(R.string.advOff_neutral));
        noButton.setBackgroundResource(R.drawable.dialog_right_button_gold_background);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET)) {
                    // Billing setup may still be running or may have failed, so complain reports
                    // it instead of calling the helper.
                    if (!setupDone) {
                        complain(getString(R.string.billingError));
                    } else {
                        Utility.trackAction(getBaseContext(), "advert", "adv_buy", "advert");
                        purchaseAdvOff();
                    }
                }
                dialog.dismiss();
            }
        });

        ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "advert", "adv_cancel", "advert");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void turnAdvOff() {
        // Opens the paid screen with the ad type only when online and PaidProperties.isAdvOn
        // reports true. Offline shows the warning; in the other case nothing happens.
        if (isOnline(NO_INTERNET) && PaidProperties.isAdvOn(getBaseContext())) {
            Intent myIntent = new Intent(getBaseContext(), PaidActivity.class);
            myIntent.putExtra("type", PaidActivity.TYPE_ADV);
            startActivity(myIntent);
        }
    }

    /**
     * Premium offer dialog with a random pitch. The no button buys the pack SKU and the yes button
     * buys the premium SKU, each gated by the connection and by setupDone.
     */
    protected void showPricedDialog() {
        final Dialog dialog = new Dialog(BaseRecieptsYandexActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reciepts_dialog);

        TextView testsDialogTitle = (TextView) dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(getString(R.string.premium_dialog_title));

        TextView testsDialogText = (TextView) dialog.findViewById(R.id.testsDialogText);

        // Picks an index in [0, length); with three texts it is 0, 1 or 2. An empty array would
        // make nextInt throw.
        int randInt = new Random().nextInt(getResources().getStringArray(R.array.premium_dialog_text).length);
        testsDialogText.setText(getResources().getStringArray(R.array.premium_dialog_text)[randInt]);

        TextView noButton = (TextView) dialog.findViewById(R.id.testDialogNoButton);
        noButton.setText(getString(R.string.premium_dialog_bonus));
        noButton.setBackgroundResource(R.drawable.dialog_right_button_gold_background);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET)) {
                    if (!setupDone) {
                        complain(getString(R.string.billingError));
                    } else {
                        Utility.trackAction(getBaseContext(), "premium", "premium_2in1", "premium");
                        purchasePack();
                    }
                }
                dialog.dismiss();
            }
        });

        TextView yesButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        yesButton.setText(getString(R.string.premium_dialog_yes));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET)) {
                    if (!setupDone) {
                        complain(getString(R.string.billingError));
                    } else {
                        Utility.trackAction(getBaseContext(), "premium", "premium_buy", "premium");
                        purchaseReciepts();
                    }
                }
                dialog.dismiss();
            }
        });

        ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "premium", "premium_cancel", "premium");
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Each purchase method starts the store flow for one SKU, with the shared request code and
     * listener and an empty developer payload. None of them checks setupDone or mHelper, so
     * callers must, as the dialogs do.
     */
    protected void purchaseAdvOff() {
        mHelper.launchPurchaseFlow(this, SKU_ADVOFF, RC_REQUEST, mPurchaseFinishedListener, "");
    }

    protected void purchaseReciepts() {
        mHelper.launchPurchaseFlow(this, SKU_RECIEPTS, RC_REQUEST, mPurchaseFinishedListener, "");
    }

    protected void purchasePaidTips() {
        mHelper.launchPurchaseFlow(this, SKU_TIPSON, RC_REQUEST, mPurchaseFinishedListener, "");
    }

    protected void purchasePack() {
        mHelper.launchPurchaseFlow(this, SKU_2IN1, RC_REQUEST, mPurchaseFinishedListener, "");
    }

    /**
     * Purchase results arrive here. On failure, or when verifyDeveloperPayload returns false, it
     * reports a billing error and stops. On success the SKU decides which PaidProperties flags to
     * set; an unrecognised SKU changes nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain(getString(R.string.billingError));
                Log.d(TAG, "Error purchasing: " + result);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                complain(getString(R.string.billingError));
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Keep this SKU chain matched with the inventory listener below, which restores the
            // same flags at startup.
            if (purchase.getSku().equals(SKU_RECIEPTS)) {
                PaidProperties.updatePremiumOn(getApplicationContext());
            } else if (purchase.getSku().equals(SKU_ADVOFF)) {
                PaidProperties.updateAdvOn(getApplicationContext());
            } else if (purchase.getSku().equals(SKU_TIPSON)) {
                PaidProperties.updatePaidTipsOn(getApplicationContext());
            } else if (purchase.getSku().equals(SKU_2IN1)) {
                // The pack sets all three flags: tips, premium and ads.
                PaidProperties.updatePaidTipsOn(getApplicationContext());
                PaidProperties.updatePremiumOn(getApplicationContext());
                PaidProperties.updateAdvOn(getApplicationContext());
            }
        }
    };

    /**
     * Runs after a successful setup. It looks up each of the four SKUs and writes the flags of
     * owned ones into PaidProperties. Missing purchases leave stored flags untouched, so this code
     * only ever turns flags on. On failure it returns before updateUi.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            Purchase recieptsPurchase = inventory.getPurchase(SKU_RECIEPTS);
            // Because of short-circuit evaluation, the payload check runs only when a purchase
            // exists.
            mIsRecepts = (recieptsPurchase != null && verifyDeveloperPayload(recieptsPurchase));
            Log.d(TAG, "User " + (mIsRecepts ? "has" : "doesn't have") + " premium reciepts.");
            if (mIsRecepts) PaidProperties.updatePremiumOn(getApplicationContext());

            Purchase advOffPurchase = inventory.getPurchase(SKU_ADVOFF);
            mIsAdvOff = (advOffPurchase != null && verifyDeveloperPayload(advOffPurchase));
            Log.d(TAG, "User " + (mIsAdvOff ? "has" : "doesn't have") + " advertising off.");
            if (mIsAdvOff) PaidProperties.updateAdvOn(getApplicationContext());

            Purchase tipsOnPurchase = inventory.getPurchase(SKU_TIPSON);
            mIsTipsOn = (tipsOnPurchase != null && verifyDeveloperPayload(tipsOnPurchase));
            Log.d(TAG, "User " + (mIsTipsOn ? "has" : "doesn't have") + " tips on.");
            if (mIsTipsOn) PaidProperties.updatePaidTipsOn(getApplicationContext());

            Purchase packPurchase = inventory.getPurchase(SKU_2IN1);
            mIsPack = (packPurchase != null && verifyDeveloperPayload(packPurchase));
            Log.d(TAG, "User " + (mIsPack ? "has" : "doesn't have") + " 2in1 pack.");
            // Owning the pack sets the same three flags as buying it.
            if (mIsPack) {
                PaidProperties.updatePremiumOn(getApplicationContext());
                PaidProperties.updateAdvOn(getApplicationContext());
                PaidProperties.updatePaidTipsOn(getApplicationContext());
            }
            // Called after every flag is written, so subclasses see the final state.
            updateUi();
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onPostCreate, once any restored drawer state is in place, makes the
        // indicator match whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on so the toggle can update its indicator, for example
        // after rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Maps drawer positions: 0 home, 1 tips, 2 search, 3 favorites, 4 recent, 5 menu, 6 rate, 7
     * other apps, and any higher position to the VK group.
     */
    private void selectItem(int position) {
        Fragment fragment = new OpertingSystemFragment();
        Bundle args = new Bundle();
        args.putInt("OS", position);
        fragment.setArguments(args);

        // Marks the row checked before navigating, even when the target later refuses to open.
        mDrawerList.setItemChecked(position, true);

        switch (position) {
            case 0:
                openHome(this);
                break;
            case 1:
                openTipsActivity(getBaseContext());
                break;
            case 2:
                openSearchActivity(getBaseContext());
                break;
            case 3:
                openFavorites(getBaseContext());
                break;
            case 4:
                openRecent(getBaseContext());
                break;
            case 5:
                openMenuDetails(getBaseContext());
                break;
            case 6:
                rateApp();
                break;
            case 7:
                otherApps();
                break;
            default:
                vkGroup();
                break;
        }
    }

    /**
     * Shared warning dialog. The title argument fills the text view and icon fills the image; OK
     * only dismisses. The isDbReady and isOnline failure paths end here.
     */
    protected void showWarnDialog(String title, Drawable icon) {
        final Dialog dialog = new Dialog(BaseRecieptsYandexActivity.this);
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
