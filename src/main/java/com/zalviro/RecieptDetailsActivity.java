/*
 * Shows one recipe taken from the launching intent's extras: "rid" is the recipe id, the "reciept"
 * array holds ingredients, steps, an image URL and a VK image URL, and "recieptTitle" is the
 * title. onCreate inflates the details layout, records the visit, bumps a launch counter, then
 * calls addPage to fill the text and wire collapsible section headers. For ids below 20000,
 * DetailsLoadAsync builds a nutrition table and starts a thread that cycles tips every ten
 * seconds; the user's own recipes skip this. The photo comes from a local file named by rid, a
 * background download, the camera, or a picked file that CopyFileAsync copies in. A newly added
 * photo can be mailed in the background, and dialogs cover voting, sharing to VK and buying tips.
 */
package com.zalviro;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalviro.mail.GMailSender;
import com.zalviro.social.vk.VKWalRecommendActivity;
import com.zalviro.social.vk.VKWallPostActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.apache.http.util.ByteArrayBuffer;

/**
 * All background work runs in inner AsyncTasks and one plain thread, and each of them reads this
 * activity's fields and the launching intent directly.
 */
public class RecieptDetailsActivity extends BaseRecieptsActivity {

    /**
     * Each of these six flags records whether its section is currently expanded. They start true,
     * and every header tap replaces one with the value returned by changeTitleBlockVisibility.
     */
    private boolean isTitleOn = true;
    private boolean isIngridOn = true;
    private boolean isRecieptOn = true;
    private boolean isShareOn = true;
    private boolean isTipsOn = true;
    private boolean isNutritiontOn = true;
    private Context context;
    /**
     * These request codes go to startActivityForResult, and onActivityResult uses them to tell a
     * picked file (0) from a camera shot (1).
     */
    private static final int FILE_SELECT_CODE = 0;
    static final int REQUEST_TAKE_PHOTO = 1;
    private ImageView image;
    /**
     * The preference "count" in this file counts page openings. The value -2 is a sentinel:
     * onCreate stops incrementing it, so the vote dialog is not shown again.
     */
    public static final String PREFS_NAME = "RecieptsPrefs";
    private SharedPreferences settings;
    private long count;
    /**
     * tips holds the texts shown in the tips block, and tipsCounter is the index of the one on
     * screen, starting at 0. tipsTotalCount is only used as the denominator of the "(n/total)"
     * label.
     */
    private String[] tips;
    private int tipsCounter;
    private int tipsTotalCount;
    /**
     * This field is written in DetailsLoadAsync.doInBackground on a worker thread and read in
     * onPostExecute. AsyncTask runs onPostExecute after doInBackground returns, so the value is
     * set by then.
     */
    private IngridientsBreakDown nutritionBreakDown;
    private LinearLayout mainContainer;
    /**
     * This is the content URI returned by the file picker. It is kept in a field because
     * CopyFileAsync reads it from here instead of taking it as a parameter.
     */
    private Uri uri;

    /**
     * The tips timer thread checks this flag on each iteration. It starts true, onCreate clears
     * it, and onStop sets it again, after which the thread's remaining iterations do nothing.
     */
    private boolean isStopped = true;
    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    /**
     * This is the delay between automatic tip switches in milliseconds, so 10000 is ten seconds
     * per tip.
     */
    private int timeForOneTip = 10000;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Own recipes (see isOwnReciept) get the menu that includes the edit action, and all
        // others get the plain details menu.
        if (isOwnReciept()) {
            inflater.inflate(R.menu.menu_details_edit, menu);
        } else {
            inflater.inflate(R.menu.menu_details, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private boolean isOwnReciept() {
        // Ids of 20000 and up mark recipes the user created. For example, rid 20003 counts as own
        // and rid 150 does not.
        return getIntent().getExtras().getInt("rid") >= 20000;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled. Unknown ids fall through to the superclass,
        // which decides for items such as home/up.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_add_to_fav:
                toFavorites();
                break;
            case R.id.action_share:
                shareClick();
                break;
            case R.id.action_edit:
                editClick();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * This toggles one section and returns its new expanded state. For example, with isChecked
     * true (section shown), the block goes GONE, the header's right icon becomes menu_more_off,
     * and false is returned, so the caller's flag flips to collapsed. The opposite case shows the
     * block and returns true.
     */
    private boolean changeTitleBlockVisibility(boolean isChecked, View block, int titleBlockId) {
        boolean result = false;
        TextView titleBlock = (TextView) mainContainer.findViewById(titleBlockId);

        if (isChecked) {
            block.setVisibility(View.GONE);
            titleBlock.setCompoundDrawablesWithIntrinsicBounds (null, null, getResources().getDrawable(R.drawable.menu_more_off), null);
        } else {
            block.setVisibility(View.VISIBLE);
            titleBlock.setCompoundDrawablesWithIntrinsicBounds (null, null, getResources().getDrawable(R.drawable.menu_more_on), null);
            result = true;
        }

        return result;
    }

    private void addPage(String title, final String ingridients, final String reciept, final String imageUrl) {
        // image must be assigned before imageShow runs, because imageShow writes the bitmap into
        // this field.
        image = (ImageView) findViewById(R.id.imageView);

        final TextView titleBlock = (TextView) mainContainer.findViewById(R.id.titleBlock);

        titleBlock.setText(title);
        // The title header collapses the photo. If no photo exists yet, this listener is replaced
        // further down by one that checks the file at tap time.
        titleBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTitleOn = changeTitleBlockVisibility(isTitleOn, image, R.id.titleBlock);
            }
        });

        final TextView detailsIngridients = (TextView) mainContainer.findViewById(R.id.detailsIngridients);
        // Ingredients and steps are each shown as one bulleted line per input line, built by
        // formatText.
        detailsIngridients.setText(formatText(ingridients));

        TextView ingridientsBlock = (TextView) mainContainer.findViewById(R.id.ingridientsBlock);
        ingridientsBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isIngridOn = changeTitleBlockVisibility(isIngridOn, detailsIngridients, R.id.ingridientsBlock);
            }
        });

        final TextView detailsReciept = (TextView) mainContainer.findViewById(R.id.detailsReciept);
        detailsReciept.setText(formatText(reciept));

        TextView recieptBlock = (TextView) mainContainer.findViewById(R.id.recieptBlock);
        recieptBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRecieptOn = changeTitleBlockVisibility(isRecieptOn, detailsReciept, R.id.recieptBlock);
            }
        });

        final LinearLayout detailsShareContainer = (LinearLayout) mainContainer.findViewById(R.id.detailsShareContainer);
        TextView vkShare = (TextView) mainContainer.findViewById(R.id.vkShare);
        vkShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareClick();
            }
        });

        // The checkbox's initial state comes from the database before the listener is attached, so
        // setting it here does not re-add or remove the favorite.
        final int recId = getIntent().getExtras().getInt("rid");
        boolean isRecInFavorites = RecieptsDbHelper.isRecieptFavorite(recId);
        final CheckBox favoritesCheckBox = (CheckBox) mainContainer.findViewById(R.id.favoritesCheckBox);
        favoritesCheckBox.setChecked(isRecInFavorites);
        favoritesCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box stores the favorite and offers the VK share dialog. Unchecking
                // only removes the favorite.
                if (isChecked) {
                    RecieptsDbHelper.addToFavorites(recId);
                    showShareDialog();
                } else {
                    RecieptsDbHelper.removeFromFavorites(recId);
                }
            }
        });

        final TextView shareBlock = (TextView) mainContainer.findViewById(R.id.shareBlock);
        shareBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShareOn = changeTitleBlockVisibility(isShareOn, detailsShareContainer, R.id.shareBlock);
            }
        });

        final LinearLayout detailsTipsContainer = (LinearLayout) mainContainer.findViewById(R.id.detailsTipsContainer);
        // Without paid tips, tapping the tips container opens PaidActivity with TYPE_TIPS. With
        // paid tips, the container gets no click listener at all.
        if (!PaidProperties.isPaidTipsOn(this)) {
            detailsTipsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getBaseContext(), PaidActivity.class);
                    myIntent.putExtra("type", PaidActivity.TYPE_TIPS);
                    startActivity(myIntent);
                }
            });
        }

        TextView tipsBlock = (TextView) mainContainer.findViewById(R.id.tipsBlock);
        tipsBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTipsOn = changeTitleBlockVisibility(isTipsOn, detailsTipsContainer, R.id.tipsBlock);
            }
        });

        final TableLayout detailsNutrition = (TableLayout) mainContainer.findViewById(R.id.detailsNutrition);
        TextView nutritionBlock = (TextView) mainContainer.findViewById(R.id.nutritionBlock);

        // Only catalogue recipes load nutrition and tips in the background. For own recipes, the
        // nutrition table, its header and detailsOther are hidden, and their toggle listener is
        // never set.
        if (!isOwnReciept()) {
            DetailsLoadAsync detailsLoadAsync = new DetailsLoadAsync();
            detailsLoadAsync.execute();

            nutritionBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isNutritiontOn = changeTitleBlockVisibility(isNutritiontOn, detailsNutrition, R.id.nutritionBlock);
                }
            });
        } else {
            detailsNutrition.setVisibility(View.GONE);
            nutritionBlock.setVisibility(View.GONE);

            TextView detailsOther = (TextView) mainContainer.findViewById(R.id.detailsOther);
            detailsOther.setVisibility(View.GONE);
        }

        // The photo lookup order is: a file named by getImageName in getImagePath is shown at
        // once; otherwise a non-empty URL is downloaded if the device is online and the space
        // check passes; otherwise the photo placeholder appears. When the space check fails, a
        // toast appears and nothing is downloaded.
        String imageName = getImageName();
        if (isFileExists(imageName)) {
            imageShow(getImagePath() + "/" + imageName);

        } else {
            if (imageUrl != null && !imageUrl.equals("")) {
                if (isOnline(5)) {
                    if (DataBaseHelper.isEnoughSpace(this, 200)) {
                        DownloadAsync dAsync = new DownloadAsync();
                        dAsync.execute(imageName, imageUrl);
                    } else {
                        Toast.makeText(this, getString(R.string.notenoughspace), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // With no URL, the placeholder with a camera icon is shown, and tapping it opens
                // showLoadDialog to take or pick a photo.
                final TextView detailsImageText = (TextView) mainContainer.findViewById(R.id.detailsImage);
                detailsImageText.setCompoundDrawablesWithIntrinsicBounds (null, getResources().getDrawable(R.drawable.photo_icon), null, null);
                detailsImageText.setVisibility(View.VISIBLE);
                detailsImageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadDialog();
                    }
                });

                // This replaces the title listener set above. A photo may be added later, so the
                // check runs on each tap: once the file exists, the header collapses the image;
                // until then it collapses the placeholder.
                titleBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFileExists(getImageName())) {
                            isTitleOn = changeTitleBlockVisibility(isTitleOn, image, R.id.titleBlock);
                        } else {
                            isTitleOn = changeTitleBlockVisibility(isTitleOn, detailsImageText, R.id.titleBlock);
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns each line into a bulleted HTML line. For example, "a\nb" becomes "&#8226;
     * a<br/>&#8226; b". An empty string still gives one bare bullet. The text passes through
     * Html.fromHtml, so markup in it is interpreted.
     */
    private Spanned formatText(String reciept) {
        String res = "";
        String[] recArr = reciept.split("\n");
        for (String tmpRec : recArr) {
            if (!res.equals("")) {res += "<br/>";}
            res += "&#8226; " + tmpRec;
        }
        return Html.fromHtml(res);
    }

    /**
     * This fills the six cells of one nutrition row in column order: title, weight, protein, fat,
     * carbohydrates, kcal.
     */
    private void setUpRow(TableRow row, String title, String weight, String protein, String fat, String carbo, String kkal) {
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
     * The input is one ";"-separated line with at least six fields, for example "Egg;50;6;5;0;70".
     * Fields after the sixth are ignored, and fewer than six throw ArrayIndexOutOfBoundsException.
     */
    private void setUpRow(TableRow row, String nutritionStr) {
        String[] nutritionArr = nutritionStr.split(";");
        setUpRow(row, nutritionArr[0], nutritionArr[1], nutritionArr[2], nutritionArr[3], nutritionArr[4], nutritionArr[5]);
    }

    /**
     * The file name is built from the recipe id, so rid 42 gives "image_42_1.jpg". The same name
     * is used for downloads, camera shots, copied files and the mail attachment.
     */
    private String getImageName() {
        return "image_" + getIntent().getExtras().getInt("rid") + "_1.jpg";
    }

    private boolean isFileExists(String name) {
        File file = new File(getImagePath() + "/" + name);
        return file.exists();
    }

    /**
     * The image is downsampled only when the recipe has no image URL, that is, for user-added
     * photos. A first pass reads just the bounds, then inSampleSize is the integer width divided
     * by 600. For example, 2400 px gives 4 and 1000 px gives 1. A 500 px photo gives 0, which
     * BitmapFactory treats as 1. Downloaded images are decoded at full size.
     */
    private void imageShow(String path) {
        final int targetW = 600;
        Bitmap bitmap;
        if (getIntent().getExtras().getStringArray("reciept")[2] == null) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bmOptions);
            int photoW = bmOptions.outWidth;

            int scaleFactor = (photoW / targetW);
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(path, bmOptions);
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }

        image.setImageBitmap(bitmap);
        image.setVisibility(View.VISIBLE);

        Fader.alphaAnimationShow(this, image.getId());
    }

    /**
     * This reads the whole response one byte at a time through a BufferedInputStream into a
     * growable ByteArrayBuffer (initial capacity 50), then writes it in one call. The full file is
     * held in memory before anything reaches disk. The logged time uses integer division, so a 1.9
     * s download logs "1s". Exceptions propagate to the caller.
     */
    public static void DownloadFile(String imageURL, String fileName) throws IOException {
        URL url = new URL(imageURL);
        File file = new File(fileName);

        long startTime = System.currentTimeMillis();
        Log.d("DownloadFile", "Begin Download URL: " + url + " Filename: " + fileName);

        URLConnection ucon = url.openConnection();
        InputStream is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayBuffer baf = new ByteArrayBuffer(50);

        int current = 0;
        while ((current = bis.read()) != -1){
            baf.append((byte) current);
        }
        bis.close();

        // The output file is created only after the download has finished reading, so a failure
        // during the read leaves no file behind.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(baf.toByteArray());
        } finally {
            fos.close();
        }
        Log.d("DownloadFile", "File was downloaded in: " + ((System.currentTimeMillis() - startTime)/1000) + "s");
    }

    /**
     * This updates the field and the stored "count" together. commit() writes synchronously, so
     * the new value is on disk before the method returns.
     */
    private void setDialogValue(long value) {
        count = value;
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("count", count);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This lets a tips thread started from this instance run its switches, until onStop sets
        // the flag again.
        isStopped = false;
        context = getBaseContext();

        // This class sets no content view itself, so content_frame_main must already exist in the
        // layout in place after super.onCreate. The details layout is added into it.
        FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
        mainContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.details, null);
        content.addView(mainContainer);

        int rid = getIntent().getExtras().getInt("rid");
        RecieptsDbHelper.addToRecent(rid);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each opening increments the stored count unless it is -2. For example, 49 becomes 50,
        // which later triggers the vote dialog if ads are on; -2 stays -2.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        count = settings.getLong("count", 0);
        if (count != -2) {
            setDialogValue(count + 1);
        }

        String[] details = getIntent().getExtras().getStringArray("reciept");
        String recTitle = getIntent().getExtras().getString("recieptTitle");
        // The array's indices are 0 for ingredients, 1 for recipe steps and 2 for the image URL.
        // Index 3, the VK image URL, is read only by shareClick.
        addPage(recTitle, details[0], details[1], details[2]);

        if (PaidProperties.isAdvOn(getBaseContext())) {
            adImageView = ((ImageView) mainContainer.findViewById(R.id.advImage));
            AdvertAsync advertAsync = new AdvertAsync();
            advertAsync.execute();

            // The vote dialog appears on every 50th opening (50, 100, …), and only when ads are
            // on. count has already been incremented above, and the sentinel -2 fails count > 0.
            if (count > 0 && count % 50 == 0) {
                showVoteDialog();
            }
        } else {
            // Without ads, the advert block and its shadow are hidden, and the main container's
            // margins are zeroed so the recipe fills the freed space.
            LinearLayout advertBlock = (LinearLayout) mainContainer.findViewById(R.id.AdvertContainer);
            advertBlock.setBackgroundColor(Color.parseColor("#EBAC38"));
            advertBlock.setVisibility(View.GONE);

            FrameLayout advShadow = (FrameLayout) mainContainer.findViewById(R.id.advShadow);
            advShadow.setVisibility(View.GONE);

            FrameLayout recieptsContainer = (FrameLayout) mainContainer.findViewById(R.id.mainContainer);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recieptsContainer.getLayoutParams();
            layoutParams.setMargins(0,0,0,0);
            recieptsContainer.setLayoutParams(layoutParams);
        }
    }

    private void showVoteDialog() {
        Utility.trackAction(getBaseContext(), "vote", "vote_dialog", "vote");

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reciepts_dialog);

        TextView testsDialogTitle = (TextView) dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(getString(R.string.dialog_vote_title));

        Random rand = new Random();
        // The index range comes from the length of the dialog_text array and is used to pick from
        // dialog_vote_text, so one vote message is chosen at random on each showing.
        int randInt = rand.nextInt(getResources().getStringArray(R.array.dialog_text).length);

        String dialog_message = getResources().getStringArray(R.array.dialog_vote_text)[randInt];

        TextView testsDialogText = (TextView) dialog.findViewById(R.id.testsDialogText);
        testsDialogText.setText(dialog_message);

        // The button with id testDialogNoButton carries the vote-yes label here. When online, it
        // sets count to -2 and opens the market page. It dismisses the dialog either way, so
        // offline taps change nothing.
        TextView noButton = (TextView) dialog.findViewById(R.id.testDialogNoButton);
        noButton.setText(getString(R.string.dialog_vote_yes));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET)) {
                    Utility.trackAction(getBaseContext(), "vote", "vote_yes", "vote");
                    setDialogValue(-2);
                    openMarket("reciepts-dialog-yes", "reciepts-dialog-vote", "com.zalviro");
                }
                dialog.dismiss();
            }
        });

        // "Later" only tracks the choice and dismisses the dialog. count keeps rising, so the
        // dialog returns at the next multiple of 50.
        TextView yesButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        yesButton.setText(getString(R.string.dialog_vote_later));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "vote", "vote_later", "vote");
                dialog.dismiss();
            }
        });

        // Closing the dialog with the cross also sets the -2 sentinel, so this dialog is not
        // offered again.
        ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "vote", "vote_no", "vote");
                setDialogValue(-2);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void openMarket(String source, String dest, String appId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id="+appId +
        "&referrer=utm_source%3D"+source +
        "%26utm_medium%3Dcpc" +
        "%26utm_campaign%3D"+dest));
        startActivity(intent);
    }

    public void editClick() {
        // Only the recipe id is passed on, so EditRecieptActivity loads everything else itself.
        int rid = getIntent().getExtras().getInt("rid");

        Intent myIntent = new Intent(getBaseContext(), EditRecieptActivity.class);
        myIntent.putExtra("rid", rid);
        startActivity(myIntent);
    }

    public void shareClick() {
        // This maps the recipe to VKWallPostActivity's extras: ingredients go under "reciept",
        // steps under "description", plus the title and the VK image URL from index 3 of the
        // array.
        Intent myIntent = new Intent(context, VKWallPostActivity.class);
        String[] details = getIntent().getExtras().getStringArray("reciept");
        String recTitle = getIntent().getExtras().getString("recieptTitle");
        myIntent.putExtra("reciept", details[0]);
        myIntent.putExtra("description", details[1]);
        myIntent.putExtra("title", recTitle);
        myIntent.putExtra("imageVkUrl", details[3]);
        startActivity(myIntent);
    }

    public void recommendWallClick() {
        Intent myIntent = new Intent(context, VKWalRecommendActivity.class);
        startActivity(myIntent);
    }

    /**
     * The new state is decided from the database, not from the page's checkbox, and the tracked
     * event records which way the favorite was toggled.
     */
    protected void toFavorites() {
        int rid = getIntent().getExtras().getInt("rid");
        boolean isChecked = RecieptsDbHelper.isRecieptFavorite(rid);
        if (isChecked) {
            Utility.trackAction(getBaseContext(), "menu", "menu_favorite_off", "menu");
            RecieptsDbHelper.removeFromFavorites(rid);
        } else {
            Utility.trackAction(getBaseContext(), "menu", "menu_favorite_on", "menu");
            RecieptsDbHelper.addToFavorites(rid);
        }
    }

    String mCurrentPhotoPath;
    private void dispatchTakePictureIntent() {
        // The camera writes its full-size shot to the EXTRA_OUTPUT file. onActivityResult then
        // reads back the path built from the same getImagePath() and getImageName() expression.
        // resolveActivity returning null means no camera app exists, and then nothing happens.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
                File photoFile = new File(getImagePath() + getImageName());
                mCurrentPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful camera shot, the placeholder is hidden, the saved file is shown and
        // mailing is offered. A cancelled shot (any result other than RESULT_OK) changes nothing.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            findViewById(R.id.detailsImage).setVisibility(View.GONE);
            imageShow(getImagePath() + getImageName());
            showSendPhotoDialog();
        } else if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
            // The picked URI is stored in the field before CopyFileAsync starts, because its
            // doInBackground reads it from there. The copy targets the same path the camera uses.
            uri = data.getData();
            Log.d("ZalviRo", "File Uri: " + uri.toString());

                CopyFileAsync fAsync = new CopyFileAsync();
                fAsync.execute(getImagePath() + getImageName());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is called from SendPhotoAsync.doInBackground, off the UI thread. Any exception is
     * logged and turned into false, so the caller only sees success or failure. The subject
     * carries the rid, and the attachment is the recipe's image file.
     */
    private boolean sendPhoto() {
        try {
            GMailSender sender = new GMailSender("sender@mail.example", "YOUR_MAIL_PASSWORD");
            sender.sendMail("Reciept id: " + getIntent().getExtras().getInt("rid"),
                    "This is Body",
                    "sender@mail.example",
                    "receiver@mail.example",
                    getImagePath() + getImageName());
            return true;
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
            return false;
        }
    }

    /**
     * This is offered after a camera shot or a successful copy. The button with id
     * testDialogNoButton carries the send label and starts SendPhotoAsync only when online. It
     * dismisses the dialog either way.
     */
    private void showSendPhotoDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reciepts_dialog);

        TextView testsDialogTitle = (TextView) dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(getString(R.string.sendphoto_title));

        TextView testsDialogText = (TextView) dialog.findViewById(R.id.testsDialogText);
        testsDialogText.setText(getString(R.string.sendphoto_text));

        TextView noButton = (TextView) dialog.findViewById(R.id.testDialogNoButton);
        noButton.setText(getString(R.string.sendphoto_yes));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET_MAIL)) {
                    Utility.trackAction(getBaseContext(), "send_photo", "send_photo_yes", "send_photo");
                    SendPhotoAsync dAsync = new SendPhotoAsync();
                    dAsync.execute();
                }
                dialog.dismiss();
            }
        });

        TextView yesButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        yesButton.setText(getString(R.string.sendphoto_no));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "send_photo", "send_photo_no", "send_photo");
                dialog.dismiss();
            }
        });

        // With the close icon hidden, the dialog's own buttons are its only on-screen way out.
        dialog.findViewById(R.id.testDialogClose).setVisibility(View.INVISIBLE);
        dialog.show();
    }

    /**
     * This is shown when the favorites checkbox is checked. "Yes" opens the VK wall post through
     * shareClick, and "no" just dismisses.
     */
    private void showShareDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_dialog);

        TextView noButton = (TextView) dialog.findViewById(R.id.shareDialogNoButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView yesButton = (TextView) dialog.findViewById(R.id.shareDialogYesButton);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareClick();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.shareDialogClose).setVisibility(View.INVISIBLE);
        dialog.show();
    }

    /**
     * These fade in the three blocks that DetailsLoadAsync hid before loading and made visible
     * after it.
     */
    public void animateLoading() {
        Fader.alphaAnimationShow(this, R.id.detailsNutrition);
        Fader.alphaAnimationShow(this, R.id.detailsOther);
        Fader.alphaAnimationShow(this, R.id.detailsTipsContainer);
    }

    /**
     * This hides the nutrition, detailsOther and tips blocks, builds the ingredient breakdown on a
     * worker thread, and then fills the table and tips on the UI thread. Starting it once per page
     * matters, because each run appends rows to the table and starts another tips thread.
     */
    class DetailsLoadAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TableLayout detailsNutrition = (TableLayout) mainContainer.findViewById(R.id.detailsNutrition);
            detailsNutrition.setVisibility(View.GONE);
            TextView detailsOther = (TextView) mainContainer.findViewById(R.id.detailsOther);
            detailsOther.setVisibility(View.GONE);

            LinearLayout detailsTipsContainer = (LinearLayout) mainContainer.findViewById(R.id.detailsTipsContainer);
            detailsTipsContainer.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            int rid = getIntent().getExtras().getInt("rid");
            // The breakdown is built from the rid with the application context, so the work does
            // not hold the activity as its context. The return value is a placeholder; results
            // travel through the nutritionBreakDown field.
            nutritionBreakDown = new IngridientsBreakDown(rid, getApplicationContext());
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Each line of the breakdown text becomes one table row, and the row's fields are
            // split on ";" by setUpRow.
            String[] nutrition = nutritionBreakDown.getIngridientsBreakDown().split("\n");

            // The tips are selected by the ids that the breakdown returns. The total shown in the
            // counter label comes from getCount, separately from tips.length.
            TipsDbHelper tipsDbHelper = new TipsDbHelper(RecieptDetailsActivity.this);
            tips = tipsDbHelper.getTips(nutritionBreakDown.getIds());
            tipsTotalCount = tipsDbHelper.getCount();

            final TableLayout detailsNutrition = (TableLayout) mainContainer.findViewById(R.id.detailsNutrition);
            LayoutInflater inflater = getLayoutInflater();
            TableRow row = (TableRow) inflater.inflate(R.layout.nutrition_title_row, null);
            // The header row uses the same setUpRow column order as the data rows, with an empty
            // title cell.
            setUpRow(row, "","Вес", "Б", "Ж", "У", "Ккал");
            detailsNutrition.addView(row);

            for (String nutritionStr : nutrition) {
                row = (TableRow) inflater.inflate(R.layout.nutrition_row, null);
                setUpRow(row, nutritionStr);
                detailsNutrition.addView(row);
            }
            detailsNutrition.setVisibility(View.VISIBLE);

            TextView detailsOther = (TextView) mainContainer.findViewById(R.id.detailsOther);
            detailsOther.setVisibility(View.VISIBLE);

            LinearLayout detailsTipsContainer = (LinearLayout) mainContainer.findViewById(R.id.detailsTipsContainer);

            TextView detailsTips = (TextView) mainContainer.findViewById(R.id.detailsTips);
            TextView detailsTipsCounter = (TextView) mainContainer.findViewById(R.id.detailsTipsCounter);

            // The first tip shown is tips[tipsCounter], which is tips[0] on a fresh activity, and
            // the timer starts only when at least one tip exists. With no tips, the tips header is
            // hidden too, and the container stays GONE from onPreExecute.
            if (tips.length > 0) {
                detailsTips.setText(tips[tipsCounter]);
                detailsTipsCounter.setText("(" + (tipsCounter + 1) + "/" + tipsTotalCount + ")");
                detailsTipsContainer.setVisibility(View.VISIBLE);

                startTimerThread();
            } else {
                TextView tipsBlock = (TextView) findViewById(R.id.tipsBlock);
                tipsBlock.setVisibility(View.GONE);
            }

            animateLoading();
        }
    }

    private void nextTip() {
        // The index wraps around. With three tips, 0→1→2→0.
        tipsCounter = (tipsCounter == (tips.length - 1)) ? 0 : tipsCounter + 1;
        updateTipsContent();
    }

    private void prevTip() {
        // This wraps backwards. With three tips, 0 goes to 2.
        tipsCounter = (tipsCounter == 0) ? tips.length - 1 : tipsCounter - 1;
        updateTipsContent();
    }

    /**
     * This redraws the text and the "(n/total)" label for the current index and fades the text in.
     * For example, index 1 with a total of 12 shows "(2/12)".
     */
    private void updateTipsContent() {
        TextView tipsText = (TextView) mainContainer.findViewById(R.id.detailsTips);
        TextView tipsTextCounter = (TextView) mainContainer.findViewById(R.id.detailsTipsCounter);

        tipsText.setText(tips[tipsCounter]);
        tipsTextCounter.setText("(" + (tipsCounter + 1) + "/" + tipsTotalCount + ")");

        Fader.alphaAnimationShow(this, R.id.detailsTips);
    }

    /**
     * This thread sleeps on a worker and posts each switch through a Handler created here on the
     * UI thread, so nextTip touches views only on the UI thread. There are at most 100 switches,
     * about 1000 seconds at 10 s each. Once isStopped is true, the remaining iterations skip both
     * the sleep and the post, so the thread ends almost at once.
     */
    private void startTimerThread() {
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // switch tips up to 100 times
                for (int i = 0; i < 100; i++) {
                    //containing activity might stopped
                    if (!isStopped) {
                        try {
                            Thread.sleep(timeForOneTip);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // display the result on the UI using the handler
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                nextTip();
                            }
                        });
                    }
                }
            }
        };

        // Start a new thread for the background operation
        new Thread(runnable).start();
    }

    /**
     * This offers three routes to paid tips: the pack, the single tips purchase, or free access
     * through the VK recommendation. Both purchase buttons need a connection and setupDone. If
     * setupDone is false they show the billing error instead, and every button dismisses the
     * dialog.
     */
    protected void showPaidTipsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.paid_dialog);

        TextView testsDialogTitle = (TextView) dialog.findViewById(R.id.testsDialogTitle);
        testsDialogTitle.setText(getString(R.string.tipsPay_dialog_title));

        TextView testsDialogText = (TextView) dialog.findViewById(R.id.testsDialogText);
        testsDialogText.setText(getResources().getString(R.string.tipsPay_dialog_text));

        TextView noButton = (TextView) dialog.findViewById(R.id.testDialogNoButton);
        noButton.setText(getString(R.string.tipsPay_dialog_no));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET)) {
                    if (!setupDone) {
                        complain(getString(R.string.billingError));
                    } else {
                        Utility.trackAction(getBaseContext(), "paidtips", "paidtips_2in1", "paidtips");
                        purchasePack();
                    }
                }
                dialog.dismiss();
            }
        });

        TextView neutralButton = (TextView) dialog.findViewById(R.id.testDialogNeutralButton);
        neutralButton.setText(getString(R.string.tipsPay_dialog_neutral));
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET)) {
                    if (!setupDone) {
                        complain(getString(R.string.billingError));
                    } else {
                        Utility.trackAction(getBaseContext(), "paidtips", "paidtips_buy", "paidtips");
                        purchasePaidTips();
                    }
                }
                dialog.dismiss();
            }
        });

        TextView yesButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
        yesButton.setText(getString(R.string.tipsPay_dialog_yes));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline(NO_INTERNET_VK)) {
                    Utility.trackAction(getBaseContext(), "paidtips", "paidtips_free", "paidtips");
                    recommendWallClick();
                }
                dialog.dismiss();
            }
        });

        ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.trackAction(getBaseContext(), "paidtips", "paidtips_cancel", "paidtips");
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showFileChooser() {
        // CATEGORY_OPENABLE limits the choice to items that can be opened as a stream, which
        // CopyFileAsync needs. The chooser's result returns with FILE_SELECT_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            // With no app able to handle ACTION_GET_CONTENT for images, a toast appears and no
            // result will arrive.
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This lets the user add a photo either with the camera (dispatchTakePictureIntent) or from a
     * file (showFileChooser). Each button dismisses the dialog after starting its flow.
     */
    protected void showLoadDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.load_photo_dialog);

        TextView loadPhotoDialogCameraButton = (TextView) dialog.findViewById(R.id.loadPhotoDialogCameraButton);
        loadPhotoDialogCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
                dialog.dismiss();
            }
        });

        TextView loadPhotoDialogLoadButton = (TextView) dialog.findViewById(R.id.loadPhotoDialogLoadButton);
        loadPhotoDialogLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
                dialog.dismiss();
            }
        });

        ImageView closeButton = (ImageView) dialog.findViewById(R.id.loadPhotoDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    class DownloadAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the file name from getImageName and params[1] is the URL. The target
            // path is getImagePath, a slash and that name, the same path addPage checks for.
            String imagePath = getImagePath()+ "/" + params[0];
            final String imageUrl = params[1];

            try {
                DownloadFile(imageUrl, imagePath);
            } catch (Exception e) {
                // The download failed: there is no picture to show.
                return null;
            }

            return imagePath;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means the download threw, so nothing is shown. Since the recipe has a
            // URL, imageShow decodes the file at full size.
            if (result != null)
                imageShow(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Runs the mail send on a worker thread and shows the "sent" toast afterwards on the UI
     * thread, once the mail went out.
     */
    class SendPhotoAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // An empty string marks success because null is what marks failure for onPostExecute.
            return sendPhoto() ? "" : null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null)
                Toast.makeText(getBaseContext(), getResources().getString(R.string.mailSent), Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);
        }
    }

    /**
     * This copies the picked content URI into the recipe's image path on a worker thread. The
     * placeholder is hidden for the duration and restored on failure.
     */
    class CopyFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.detailsImage).setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("DBG", "Start image copy" );
            try {
                // This opens the source through the ContentResolver, so any content URI the picker
                // returns can be read without knowing a file path.
                InputStream myInput = getContentResolver().openInputStream(uri);

                // Path to the target image file
                String outFileName = params[0];

                // Open the target file as the output stream
                OutputStream myOutput = new FileOutputStream(outFileName);

                // transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                // The copy runs in 1024-byte chunks until read stops returning a positive count.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                // Close the streams
                myOutput.flush();
                myOutput.close();
                myInput.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is no picture.
                new File(params[0]).delete();
                return null;
            }


            // The target path is returned to onPostExecute, which shows the image and offers to
            // send it. A failed copy returns null, and the photo placeholder comes back.
            return params[0];
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("DBG", "Post execute" );
            if (result == null) {
                findViewById(R.id.detailsImage).setVisibility(View.VISIBLE);
                return;
            }
            // On success, the copied file is shown and mailing is offered, just as after a camera
            // shot.
            imageShow(result);
            showSendPhotoDialog();

            super.onPostExecute(result);
        }
    }

    /**
     * This turns a URI into a file system path. A content URI is resolved by querying its "_data"
     * column and taking the first row. A file URI gives its path directly. Any other scheme, an
     * empty result, or an exception during the query, such as a null cursor, gives null. The
     * cursor is closed in finally on every path.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }
}
