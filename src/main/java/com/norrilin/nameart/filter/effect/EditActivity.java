/*
 * Runs the photo editing screen. The square canvas rlphoto holds a background image, an overlay
 * frame and any number of StickerView layers: text, stickers, hearts, asset letters and cropped
 * photos. The bottom strip rvselect is refilled from asset folders by the load methods, and
 * setClick routes a picked path by the substrings it contains. The field kindEdit is shared mode
 * state (0 normal editing, 1 text editor panel, 2 add-photo chooser) that the toolbar action, the
 * back key and the touch dispatcher all branch on. Saving flattens the canvas to a JPEG, registers
 * it with MediaStore and opens SaveActivity, possibly after an interstitial ad is closed.
 */
package com.norrilin.nameart.filter.effect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.norrilin.nameart.filter.effect.adapter.ColorAdapter;
import com.norrilin.nameart.filter.effect.adapter.ColorAdapter2;
import com.norrilin.nameart.filter.effect.adapter.EffectAdapter;
import com.norrilin.nameart.filter.effect.adapter.FontAdapter;
import com.norrilin.nameart.filter.effect.adapter.GalleryAdapter;
import com.norrilin.nameart.filter.effect.bitmap.BitmapLoader;
import com.norrilin.nameart.filter.effect.bitmap.BitmapProcessing;
import com.norrilin.nameart.filter.effect.other.DisplayUtil;
import com.norrilin.nameart.filter.effect.other.StickerView;
import com.norrilin.nameart.filter.effect.other.Util;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Listeners, dispatchTouchEvent, the menu handlers and the saveAndGo task all read and write these
 * fields, so a change to one mode flag or tag value must be checked against every one of those
 * readers.
 */
public class EditActivity extends BaseActivity {

    /**
     * Asset paths currently listed in rvselect, with the folder prefix already added. Each load
     * method reassigns this array before building a new GalleryAdapter or EffectAdapter from it.
     */
    private String[] listItem;
    /**
     * Font asset paths shown in the text editor's strip, each prefixed with "fonts/" by loadFont.
     */
    private String[] listfont;
    /**
     * Read by onPrepareOptionsMenu to show either the loader item or the crop item, never both.
     * setupAppBar clears it, and saveAndGo sets it before saving and clears it afterwards.
     */
    private boolean mShowLoader = true;
    /**
     * Toolbar colours come from uCrop option extras on the launching intent, with the library's
     * colour resources as fallbacks. mToolBarHeight holds 50 dp converted to pixels.
     */
    private int mToolBarHeight, mToolbarColor,mToolbarWidgetColor;
    private String mToolbarTitle;

    /**
     * Bottom bar icons. clickable() switches all seven of them together with the canvas, which is
     * how mode 2 blocks them while the chooser is open.
     */
    private ImageView icbackground,icpattern,iceffect,icsticker, ictext, icabc,icadmore;
    /**
     * rvselect is the strip under the canvas for frames, patterns, stickers and colours. rvtext is
     * the font or colour strip inside the text editor panel.
     */
    private RecyclerView rvselect, rvtext;

    /**
     * Replaced each time a category is loaded, so setClick has to be called again to bind the
     * listener to the new instance.
     */
    private GalleryAdapter galleryAdapter;
    /**
     * Kept as a field so that ACTION_UP in dispatchTouchEvent can tell, by comparing identity with
     * rvselect's adapter, whether the sticker colour picker is showing.
     */
    private ColorAdapter2 colorAdapter2;
    private EffectAdapter effectAdapter;

    private TextView toolbarTitle;

    /**
     * rlphoto is the square canvas, and its StickerView children are the editable layers. rltext
     * is the text editor panel (mode 1), and rlcamera is the gallery-or-camera chooser (mode 2).
     */
    private RelativeLayout rlphoto,rltext,rlcamera;
    /**
     * ivphoto shows the background and ivframe the overlay on top of it. ivalign and ivcircle keep
     * their state as Integer view tags: 1, 2 or 3 for centre, left or right, and 0 or 1 for shadow
     * off or on.
     */
    private ImageView ivphoto,ivframe, ivalign,ivcircle;
    private EditText edtext;
    /**
     * Live preview of the text being edited. When a text edit is committed, its drawing cache
     * becomes the sticker bitmap.
     */
    private AutofitTextView afltext;

    /**
     * Bitmap of the starting "Name Art" sticker, built once in onCreate.
     */
    private Bitmap bmText;
    /**
     * Current text style, together with colorsample. loadSampleText updates these fields, and
     * addText and the commit in onOptionsItemSelected copy them onto a sticker.
     */
    private String textsample;
    private String fontsample;

    /**
     * Double-tap detection: firstTouch is set on a tap on a sticker body and timetouch records
     * when it happened. A second tap within 300 ms opens the text editor.
     */
    private long timetouch;
    private boolean firstTouch;

    /**
     * Display width in pixels. It is used as the canvas side, halved as the longer side of a new
     * sticker, and divided by 60 for a photo's white border.
     */
    private int widthScreen;

    /**
     * Set by saveAndGo after a successful save and read later by the interstitial's onAdClosed to
     * open SaveActivity with this file.
     */
    private String savePath;

    private InterstitialAd mInterstitialAd;

    /**
     * Colour strings for both colour pickers. Each one must be accepted by Color.parseColor, which
     * the pick handlers call on it.
     */
    private String[] listColor = {"#000000", "#515A5A", "#AAB7B8", "#FFFFFF",
            "#873600", "#DC7633", "#9C640C", "#9A7D0A","#0E6655","#1D8348","#52BE80","#48C9B0",
            "#1A5276","#2980B9","#5DADE2","#5B2C6F","#A569BD","#C39BD3","#7B241C","#C0392B","#E74C3C","#FA8072","#F08080"};


    /**
     * 0 is normal editing, 1 means the text panel rltext is open, and 2 means the chooser rlcamera
     * is open. onOptionsItemSelected and onKeyDown act differently in each mode.
     */
    private int kindEdit = 0;
    /**
     * Default text colour. loadSampleText overwrites it with a colour from the palette or with the
     * colour of the sticker being edited.
     */
    private String colorsample = "#ffffff";

    /**
     * isNext decides what closing the interstitial does: true opens SaveActivity, false finishes.
     * checkTouch records whether the last ACTION_DOWN hit some part of a sticker, so ACTION_UP can
     * decide whether to clear sticker focus.
     */
    private boolean isNext,checkTouch;

    /**
     * The order of setup matters. toolbarTitle is found inside setupViews and the listeners use
     * it, and the ivalign and ivcircle tags must be set before addText, which unboxes them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        // Starts with no pending first tap, so the first tap on a sticker cannot count as the
        // second half of a double tap.
        firstTouch = false;

        // Builds the toolbar and finds toolbarTitle, which the click listeners registered below
        // write to.
        setupViews(getIntent());

        isNext = false;
        // The canvas is made square at the display width and centred, for example 1080 by 1080
        // pixels on a 1080-pixel-wide screen.
        widthScreen = DisplayUtil.getDisplayWidthPixels(this);
        rlphoto = (RelativeLayout) findViewById(R.id.rlphoto);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthScreen,widthScreen);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlphoto.setLayoutParams(params);

        ivphoto = (ImageView) findViewById(R.id.ivphoto);
        ivframe = (ImageView) findViewById(R.id.ivframe);

        // Shows the first background as the starting canvas. addFrame derives both the background
        // and the overlay asset from this thumbnail path.
        addFrame("frames/thumb_background_00001.png");

        rvselect = (RecyclerView) findViewById(R.id.rvselect);
        // Horizontal, non-reversed list for the bottom strip. The same manager is kept while the
        // adapters change.
        LinearLayoutManager layoutManager = new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false);
        rvselect.setLayoutManager(layoutManager);
        // Fills the strip with frame thumbnails and binds setClick, so the first picks change the
        // background.
        loadFrame();

        final AdView adView = (AdView) findViewById(R.id.adView);
        // Banner ads load only when Util.IS_DISPLAY_ADS is set. In debug mode, the current device
        // id from Util.getDeviceID is registered as a test device.
        if (Util.IS_DISPLAY_ADS) {
            if (Util.IS_DEBUG) {
                String android_id = Util.getDeviceID(EditActivity.this);
                adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").addTestDevice(android_id).build());

            }else{
                adView.loadAd(new AdRequest.Builder().build());
            }
        }

        icbackground = (ImageView) findViewById(R.id.icbackground);
        // Each category icon sets the toolbar title and refills rvselect. The icon itself does not
        // change the canvas; only a later pick in the strip does.
        icbackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.background));
                loadFrame();
            }
        });

        icpattern = (ImageView) findViewById(R.id.icpattern);
        icpattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.color));
                loadPattern();
            }
        });

        // The iceffect icon loads the stickers folder, and icsticker below loads the hearts
        // folder.
        iceffect = (ImageView) findViewById(R.id.iceffect);
        iceffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.stickers));
                loadSticker();
            }
        });

        icsticker = (ImageView) findViewById(R.id.icsticker);
        icsticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.hearts));

                loadHeart();
            }
        });

        icabc = (ImageView) findViewById(R.id.icabc);
        icabc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.texts));
                loadABC();
            }
        });

        ictext = (ImageView) findViewById(R.id.ictext);
        ictext.setOnClickListener(new View.OnClickListener() {
            // Opens the text editor for the first StickerView child, in child order, whose tag is
            // "text". If there is none, nothing happens. Any exception from a child is swallowed,
            // and the loop goes on to the next child.
            @Override
            public void onClick(View v) {
                for (int i = 0; i < rlphoto.getChildCount(); i++) {
                    try {
                        if (rlphoto.getChildAt(i) instanceof StickerView) {
                            if (rlphoto.getChildAt(i).getTag().equals("text")) {
                                toolbarTitle.setText(getResources().getString(R.string.edittext));
                                // Mode 1 together with setEdit(true) marks which sticker the
                                // commit in onOptionsItemSelected will update: it looks for the
                                // sticker whose isEdit() is true.
                                kindEdit = 1;
                                ((StickerView) rlphoto.getChildAt(i)).setEdit(true);
                                rltext.setVisibility(View.VISIBLE);
                                rvtext.setVisibility(View.GONE);
                                edtext.setVisibility(View.VISIBLE);
                                // The align and circle tags are copied from the sticker so that
                                // the buttons and the preview start from its values. The toggles
                                // cycle from these tags.
                                ivalign.setTag(((StickerView) rlphoto.getChildAt(i)).getAlign());
                                edtext.requestFocus();

                                if (ivalign.getTag().equals(1)) {
                                    afltext.setGravity(Gravity.CENTER);
                                    ivalign.setImageResource(R.drawable.iccentertextalignment);
                                } else if (ivalign.getTag().equals(2)) {
                                    afltext.setGravity(Gravity.LEFT);
                                    ivalign.setImageResource(R.drawable.icalignleft);
                                } else if (ivalign.getTag().equals(3)) {
                                    afltext.setGravity(Gravity.RIGHT);
                                    ivalign.setImageResource(R.drawable.icalignright);
                                }

                                ivcircle.setTag(((StickerView) rlphoto.getChildAt(i)).getCircle());
                                if (ivcircle.getTag().equals(0)) {
                                    ivcircle.setImageResource(R.drawable.iccircle);
                                    afltext.setShadowLayer(0.0f, 0f, 0f, Color.WHITE);
                                } else if (ivcircle.getTag().equals(1)) {
                                    ivcircle.setImageResource(R.drawable.iccirclepressed);
                                    afltext.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
                                }

                                // Loads the sticker's colour, font and text into the preview.
                                // Setting edtext also fires the TextWatcher, which writes the same
                                // text to afltext again.
                                loadSampleText(((StickerView) rlphoto.getChildAt(i)).getColor(), ((StickerView) rlphoto.getChildAt(i)).getFont(), ((StickerView) rlphoto.getChildAt(i)).getText());
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
                                break;

                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });

        rlcamera = (RelativeLayout) findViewById(R.id.rlcamera);

        icadmore = (ImageView) findViewById(R.id.icadmore);
        icadmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 2 shows the chooser and turns off clicks on the bar icons and the canvas
                // until a choice or the back key resets them.
                kindEdit = 2;
                toolbarTitle.setText(getResources().getString(R.string.addmorephoto));
                rlcamera.setVisibility(View.VISIBLE);
                clickable(false);
            }
        });

        ImageView ivgallery = (ImageView) findViewById(R.id.ivgallery);
        ivgallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The chooser is closed and mode 0 restored before the picker starts, so the photo
                // result comes back to the normal editing state.
                rlcamera.setVisibility(View.GONE);
                kindEdit = 0;
                toolbarTitle.setText(getResources().getString(R.string.editphoto));
                clickable(true);

                try {
                    // KIND_REQUEST records the pending action (1 gallery, 2 camera, 3 save) so
                    // that onRequestPermissionsResult can resume it under request code 102 once
                    // storage permission is granted.
                    Util.KIND_REQUEST = 1;
                    if (ActivityCompat.checkSelfPermission(EditActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                getString(R.string.permission_write_storage_rationale),
                                102);
                    } else {
                        // Falls back to the documents picker when the device has no gallery app
                        // that can handle the request.
                        if (EasyImage.canDeviceHandleGallery(EditActivity.this))
                            EasyImage.openGallery(EditActivity.this, 0);
                        else
                            EasyImage.openDocuments(EditActivity.this, 0);
                    }
                } catch (Exception ex) {
                    Log.i("Photos to Collage", ex.getMessage());
                }

            }
        });

        ImageView ivcamera = (ImageView) findViewById(R.id.ivcamera);
        ivcamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same reset as the gallery button. The pending action is recorded as 2, which
                // opens the camera.
                rlcamera.setVisibility(View.GONE);
                kindEdit = 0;
                toolbarTitle.setText(getResources().getString(R.string.editphoto));
                clickable(true);

                try {
                    Util.KIND_REQUEST = 2;
                    if (ActivityCompat.checkSelfPermission(EditActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                getString(R.string.permission_write_storage_rationale),
                                102);
                    } else {
                        EasyImage.openCamera(EditActivity.this, 0);
                    }
                } catch (Exception ex) {
                    Log.i("Photos to Collage", ex.getMessage());
                }

            }
        });

        rltext = (RelativeLayout) findViewById(R.id.rltext);
        rvtext = (RecyclerView) findViewById(R.id.rvtext);
        afltext = (AutofitTextView) findViewById(R.id.afltext);
        edtext = (EditText) findViewById(R.id.edtext);

        // Switches the panel from a font or colour strip back to typing, and puts focus and the
        // soft keyboard on edtext.
        ImageView ivchangetext = (ImageView) findViewById(R.id.ivchangetext);
        ivchangetext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rvtext.setVisibility(View.GONE);
                edtext.setVisibility(View.VISIBLE);
                edtext.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The input field always uses Roboto-Light from assets. The font chosen for the sticker is
        // applied only to the afltext preview.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        edtext.setTypeface(myTypeface);
        edtext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies every edit into the preview, whose drawing cache later becomes the
                // sticker bitmap.
                afltext.setText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Hides the input and keyboard, gives rvtext a fresh horizontal layout manager, and lists
        // the fonts.
        ImageView ivchangefont = (ImageView) findViewById(R.id.ivchangefont);
        ivchangefont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rvtext.setVisibility(View.VISIBLE);
                edtext.setVisibility(View.GONE);
                closeKeyboard();
                LinearLayoutManager layoutManager = new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false);
                rvtext.setLayoutManager(layoutManager);
                loadFont();
            }
        });
        ImageView ivchangecolor = (ImageView) findViewById(R.id.ivchangecolor);
        ivchangecolor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rvtext.setVisibility(View.VISIBLE);
                edtext.setVisibility(View.GONE);
                closeKeyboard();
                LinearLayoutManager layoutManager = new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false);
                rvtext.setLayoutManager(layoutManager);
                // A colour picked here changes only the preview colour. The empty font and text
                // arguments make loadSampleText leave those unchanged.
                ColorAdapter colorAdapter = new ColorAdapter(listColor, EditActivity.this);
                rvtext.setAdapter(colorAdapter);
                colorAdapter.setOnItemClickListener(new ColorAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, String color) {
                        loadSampleText(color, "", "");
                    }
                });
            }
        });

        ivalign = (ImageView) findViewById(R.id.ivalign);
        ivalign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlignText();
            }
        });

        ivcircle = (ImageView) findViewById(R.id.ivcircle);
        ivcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCircleText();
            }
        });

        // Default style for the first text sticker: font Util.FONT_MAIN, text "Name Art", centred,
        // no shadow. The tags must hold Integers because addText casts them.
        fontsample = Util.FONT_MAIN;
        textsample = "Name Art";
        ivalign.setTag(1);
        ivcircle.setTag(0);

        Typeface tf = Typeface.createFromAsset(getAssets(), Util.FONT_MAIN);
        // Renders the default text in white with Util.textAsBitmap, in the main font.
        bmText = Util.textAsBitmap(textsample, 200, Color.WHITE, tf);

        // The starting sticker is tagged "text", so ictext and double taps can open it for
        // editing.
        addText(bmText);

        // Moves the overlay frame to the end of rlphoto's children so it draws above the starting
        // sticker. Stickers added later are appended after it and draw above it.
        ivframe.bringToFront();
        // Creates the interstitial ad and requests the first one, so it may be ready by the time
        // the user saves or leaves.
        loadPopup();

    }

    /**
     * Cycles the preview alignment by the tag: 1 (centre) becomes 2 (left), 2 becomes 3 (right),
     * and 3 becomes 1. A tag outside 1 to 3 leaves everything unchanged.
     */
    private void setAlignText() {
        if (ivalign.getTag().equals(1)) {
            afltext.setGravity(Gravity.LEFT);
            ivalign.setImageResource(R.drawable.icalignleft);
            ivalign.setTag(2);
        } else if (ivalign.getTag().equals(2)) {
            afltext.setGravity(Gravity.RIGHT);
            ivalign.setImageResource(R.drawable.icalignright);
            ivalign.setTag(3);
        } else if (ivalign.getTag().equals(3)) {
            afltext.setGravity(Gravity.CENTER);
            ivalign.setImageResource(R.drawable.iccentertextalignment);
            ivalign.setTag(1);
        }
    }

    /**
     * Toggles the tag between 0 and 1. Tag 1 gives the preview a white shadow of radius 1.6 offset
     * by 4 and 4, and tag 0 removes it with radius 0.
     */
    private void setCircleText() {
        if (ivcircle.getTag().equals(0)) {
            ivcircle.setImageResource(R.drawable.iccirclepressed);
            ivcircle.setTag(1);
            afltext.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
        } else if (ivcircle.getTag().equals(1)) {
            ivcircle.setTag(0);
            ivcircle.setImageResource(R.drawable.iccircle);
            afltext.setShadowLayer(0.0f, 0f, 0f, Color.WHITE);
        }
    }

    /**
     * Closing the ad continues whichever action showed it. With isNext true (save), a new ad is
     * requested and SaveActivity opens with savePath. With isNext false (back or home), the
     * activity finishes.
     */
    private void loadPopup() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitialads));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if(isNext){
                    requestNewInterstitial();
                    Intent intent = new Intent().setClass(EditActivity.this, SaveActivity.class);
                    intent.setData(Uri.parse(savePath));
                    startActivity(intent);
                }else{
                    finish();
                }

            }
        });
        requestNewInterstitial();
    }

    /**
     * No request is made when ads are turned off. The ad then never loads, and callers take their
     * isLoaded() false branch and go on directly.
     */
    private void requestNewInterstitial() {
        if(Util.IS_DISPLAY_ADS) {
            if(Util.IS_DEBUG) {
                String android_id = Util.getDeviceID(EditActivity.this);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .addTestDevice(android_id)
                        .build();
                mInterstitialAd.loadAd(adRequest);
            }else{
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Routes a strip pick by the first matching substring of its path, in this order: backgrounds,
     * stickers, asset letters, hearts, patterns. Stickers and hearts both go to addSnap. A path
     * matching none does nothing, and picks are ignored while the text panel or chooser is open.
     */
    private void setClick() {
        galleryAdapter.setOnItemClickListener(new GalleryAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, String path) {
                if (rltext.getVisibility() == View.GONE && rlcamera.getVisibility() == View.GONE) {
                    if (path.contains("thumb_background_")) {
                        addFrame(path);
                    } else if (path.contains("sticker_")) {
                        addSnap(path);
                    } else if (path.contains("text_")) {
                        addABC(path);
                    } else if (path.contains("heart_")) {
                        addSnap(path);
                    } else if (path.contains("pattern_")) {
                        addPattern(path);
                    }
                }
            }
        });
    }

    /**
     * Only paths containing "thumb_effect_" are applied, and only in normal editing with both
     * panels hidden.
     */
    private void effectClick() {
        effectAdapter.setOnItemClickListener(new EffectAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, String path) {
                if (rltext.getVisibility() == View.GONE && rlcamera.getVisibility() == View.GONE) {
                    if (path.contains("thumb_effect_")) {
                        addEffect(path);
                    }
                }

            }
        });
    }

    /**
     * Inflates the uCrop menu and tints the loader and crop icons with the widget colour. mutate()
     * keeps the tint from changing other users of the same drawable, and the loader icon must be
     * Animatable because it is cast and started.
     */
    @Override
    @SuppressLint("PrivateResource")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);
        MenuItem loaderMenuItem = menu.findItem(R.id.menu_loader);
        Drawable menuItemLoader = loaderMenuItem.getIcon();
        if (menuItemLoader != null) {
            try {
                menuItemLoader.mutate();
                menuItemLoader.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
                loaderMenuItem.setIcon(menuItemLoader);
            } catch (IllegalStateException e) {
                Log.i("Photos to Collage", e.getMessage());
            }
            ((Animatable) loaderMenuItem.getIcon()).start();
        }
        MenuItem menuItemCrop = menu.findItem(R.id.menu_crop);
        Drawable menuItemCropDrawable = menuItemCrop.getIcon();
        if (menuItemCropDrawable != null) {
            menuItemCropDrawable.mutate();
            menuItemCropDrawable.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
            menuItemCrop.setIcon(menuItemCropDrawable);
        }
        return true;
    }

    /**
     * Exactly one of the two items is visible, chosen by mShowLoader.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_crop).setVisible(!mShowLoader);
        menu.findItem(R.id.menu_loader).setVisible(mShowLoader);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The crop item and the home button mean different things in each mode: save or leave in mode
     * 0, commit or cancel text in mode 1, and close the chooser in mode 2. super is called in
     * every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(kindEdit == 0){
            if (item.getItemId() == R.id.menu_crop) {
                // isNext makes the interstitial's onAdClosed open SaveActivity after the save
                // rather than finish.
                isNext = true;
                clickSave();
            } else if (item.getItemId() == android.R.id.home) {
                isNext = false;
                // If an ad is ready it is shown, and onAdClosed finishes the activity because
                // isNext is false. Otherwise the activity finishes at once.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    finish();
                }
            }
        }else if(kindEdit == 1){
            if (item.getItemId() == R.id.menu_crop) {
                // Reads the preview, which the TextWatcher keeps equal to what was typed or to the
                // text loaded from a sticker.
                textsample = afltext.getText().toString();
                // Empty text leaves every sticker's content unchanged and clears the edit flag, and
                // the editor still closes below.
                if(textsample.equals("")){
                    resetEditSticker();
                }else{

                    // Captures the preview as it looks on screen, including font, colour, gravity
                    // and shadow, through a high-quality drawing cache, then turns caching off
                    // again.
                    afltext.setDrawingCacheEnabled(true);
                    afltext.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap bitmap = Bitmap.createBitmap(afltext.getDrawingCache());
                    afltext.setDrawingCacheEnabled(false);

                    // Stays false when no sticker is in the edit state. In that case the snapshot
                    // is added as a new text sticker with the current style.
                    boolean checkFor = false;
                    for(int i = 0; i < rlphoto.getChildCount(); i++){
                        try {
                            if(rlphoto.getChildAt(i) instanceof StickerView){
                                if(((StickerView) rlphoto.getChildAt(i)).isEdit()) {


                                    // The first sticker marked for editing takes the new text,
                                    // colour, font, align and circle values and the new bitmap,
                                    // and leaves the edit state. setWaterMark is called here with
                                    // false, while the add methods pass true.
                                    checkFor = true;
                                    ((StickerView) rlphoto.getChildAt(i)).setEdit(false);
                                    ((StickerView) rlphoto.getChildAt(i)).setText(textsample);
                                    ((StickerView) rlphoto.getChildAt(i)).setColor(colorsample);
                                    ((StickerView) rlphoto.getChildAt(i)).setFont(fontsample);

                                    ((StickerView) rlphoto.getChildAt(i)).setAlign((Integer) ivalign.getTag());
                                    ((StickerView) rlphoto.getChildAt(i)).setCircle((Integer) ivcircle.getTag());

                                    ((StickerView) rlphoto.getChildAt(i)).setWaterMark(bitmap, false);

                                    checkFor = true;
                                    break;
                                }
                            }
                        }catch (Exception ex){
                            Log.i("Photos to Collage", ex.getMessage());
                        }
                    }
                    if(!checkFor){
                        addText(bitmap);
                    }
                }

            } else if (item.getItemId() == android.R.id.home) {
                resetEditSticker();
            }
            // After a commit or a cancel, the editor closes and normal editing resumes with the
            // keyboard hidden.
            rltext.setVisibility(View.GONE);
            kindEdit = 0;
            toolbarTitle.setText(getResources().getString(R.string.editphoto));
            clickable(true);
            closeKeyboard();
        }else if(kindEdit == 2){
            rlcamera.setVisibility(View.GONE);
            kindEdit = 0;
            toolbarTitle.setText(getResources().getString(R.string.editphoto));
            clickable(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In mode 0 the back key behaves like the home button. When an ad is shown, returning true
     * consumes the key, and onAdClosed then finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In modes 1 and 2 the back key only leaves that mode, and returning false lets the event
        // go on to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(kindEdit == 0) {
                isNext = false;
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    return true;
                }
                finish();
            }else if(kindEdit == 1){

                // Cancelling an edit only clears the edit flags. The sticker keeps its earlier
                // text and bitmap.
                resetEditSticker();

                kindEdit = 0;
                rltext.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.editphoto));
                clickable(true);

                return false;
            }else if(kindEdit == 2){
                kindEdit = 0;
                rlcamera.setVisibility(View.GONE);
                clickable(true);

                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads toolbar colours and title from uCrop option extras, falling back to resources; an
     * empty or absent title becomes R.string.editphoto. The height is 50 dp, for example 150 px at
     * a density of 3.0.
     */
    @SuppressLint("PrivateResource")
    private void setupViews(@NonNull Intent intent) {
        mToolBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,  getResources().getDisplayMetrics());
        mToolbarColor = intent.getIntExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(this, R.color.ucrop_color_toolbar));
        mToolbarWidgetColor = intent.getIntExtra(UCrop.Options.EXTRA_UCROP_WIDGET_COLOR_TOOLBAR, ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
        mToolbarTitle = intent.getStringExtra(UCrop.Options.EXTRA_UCROP_TITLE_TEXT_TOOLBAR);
        mToolbarTitle = !TextUtils.isEmpty(mToolbarTitle) ? mToolbarTitle : getResources().getString(R.string.editphoto);

        setupAppBar();

    }

    /**
     * Uses the custom toolbarTitle view with the main font and hides the action bar's own title.
     * The tinted cross icon becomes the navigation icon, which arrives in onOptionsItemSelected as
     * android.R.id.home.
     */
    private void setupAppBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(mToolbarColor);
        toolbar.setTitleTextColor(mToolbarWidgetColor);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(mToolbarWidgetColor);
        toolbarTitle.setText(mToolbarTitle);

        Typeface tf = Typeface.createFromAsset(getAssets(), Util.FONT_MAIN);
        toolbarTitle.setTypeface(tf);


        Drawable closeIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        closeIcon.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(closeIcon);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Shows the crop (confirm) item rather than the loader from the first menu preparation on.
        mShowLoader = false;

    }

    /**
     * Records action 3 and saves at once if storage permission is already granted. Otherwise the
     * save resumes in onRequestPermissionsResult after a grant.
     */
    private void clickSave() {
        try {
            Util.KIND_REQUEST = 3;
            if (ActivityCompat.checkSelfPermission(EditActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.permission_write_storage_rationale),
                        102);
            } else {
               new saveAndGo().execute();
            }
        } catch (Exception ex) {
            Log.i("Photos to Collage", ex.getMessage());
        }
    }

    /**
     * Flattens the canvas, with background, stickers and overlay, into a JPEG at quality 100 under
     * pathtoSave(). The file name is the date as yyyyMMdd followed by the current milliseconds and
     * ".jpg". It returns the file path, or an empty string on any failure, which saveAndGo turns
     * into an error toast.
     */
    private String savePhoto() {
        // This local variable hides the field of the same name. The field is assigned from the
        // return value in saveAndGo.
        String savePath = "";
        rlphoto.setDrawingCacheEnabled(true);
        rlphoto.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // If no cache bitmap is produced, the compress call below throws, and the catch leaves the
        // result empty.
        Bitmap bitmap = rlphoto.getDrawingCache();
        String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String filename = timeStamp + System.currentTimeMillis() + ".jpg";
        File path = new File(pathtoSave());

        if (!path.exists())
            path.mkdirs();
        try {
            // The JPEG is encoded in memory first and then written to the file in a single write.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            File f = new File(path.getAbsolutePath() + File.separator + filename);
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
                fo.flush();
            } finally {
                fo.close();
            }
            // Set only after the bytes are written, so any earlier failure returns an empty path.
            savePath = path.getAbsolutePath() + File.separator + filename;
            try {
                // A failure to register the file is logged on its own and does not undo the save;
                // the path is still returned.
                addImageGallery(savePath);
            } catch (Exception ex) {
                Log.i("Photos to Collage", ex.getMessage());
            }

        } catch (Exception ex) {
            Log.i("Photos to Collage", ex.getMessage());
        } finally {
            rlphoto.setDrawingCacheEnabled(false);
        }
        return savePath;
    }

    /**
     * Inserts a MediaStore row pointing at the saved file's path with JPEG as its MIME type, so
     * gallery apps can list the image.
     */
    private void addImageGallery(String filepath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filepath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * With external storage mounted, the folder is Util.ALBUM under the public Pictures directory,
     * or under the storage root if building that path throws. Without it, the folder is Util.ALBUM
     * under the app's private files directory.
     */
    private String pathtoSave() {
        String dirpath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try{
                dirpath = Environment.getExternalStorageDirectory()
                        + File.separator +  Environment.DIRECTORY_PICTURES
                        + File.separator +  Util.ALBUM;
            }catch (Exception mExc){
                dirpath = Environment.getExternalStorageDirectory()
                        + File.separator + Util.ALBUM;
            }
        } else {
            dirpath = getFilesDir()
                    + File.separator +Util.ALBUM;
        }
        return dirpath;
    }

    /**
     * Resumes the action recorded in Util.KIND_REQUEST once storage permission is granted for
     * request code 102. A denial leaves nothing to do, and other request codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 102) {
            try {
                // An empty result array throws here, and the catch below then retries the pending
                // action anyway.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(Util.KIND_REQUEST == 1) {
                        if (EasyImage.canDeviceHandleGallery(EditActivity.this))
                            EasyImage.openGallery(EditActivity.this, 0);
                        else
                            EasyImage.openDocuments(EditActivity.this, 0);
                    }else if(Util.KIND_REQUEST == 2){
                        EasyImage.openCamera(EditActivity.this, 0);
                    }else if(Util.KIND_REQUEST == 3){
                        new saveAndGo().execute();
                    }
                }
            } catch (Exception e) {
                // Same dispatch as above. A second failure is only printed.
                try {
                    if(Util.KIND_REQUEST == 1) {
                        if (EasyImage.canDeviceHandleGallery(EditActivity.this))
                            EasyImage.openGallery(EditActivity.this, 0);
                        else
                            EasyImage.openDocuments(EditActivity.this, 0);
                    }else if(Util.KIND_REQUEST == 2){
                        EasyImage.openCamera(EditActivity.this, 0);
                    }else if(Util.KIND_REQUEST == 3){
                        new saveAndGo().execute();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs the save in onPostExecute on the UI thread, because the save reads the canvas drawing
     * cache. doInBackground only returns an empty string, which is ignored.
     */
    class saveAndGo extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Switches the menu to the loader item while the save is running.
            mShowLoader = true;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return "";
        }

        @Override
        protected void onPostExecute(String urlPath) {
            // Stored in the field because, when an ad is shown, SaveActivity is started later from
            // onAdClosed, which reads this field.
            savePath = savePhoto();
            mShowLoader = false;

            if (!savePath.equals("")) {
                // When an ad is ready, SaveActivity is not started here. onAdClosed starts it,
                // since isNext was set to true before clickSave.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    // With no ad ready, another one is requested for next time and SaveActivity
                    // opens at once with the saved file's path as its data.
                    requestNewInterstitial();
                    Intent intent = new Intent().setClass(EditActivity.this, SaveActivity.class);
                    intent.setData(Uri.parse(savePath));
                    startActivity(intent);
                }
            } else {
                Toast.makeText(EditActivity.this, "Couldn't save photo, error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the background and its overlay from one thumbnail path, passing {1440, 1440} to
     * BitmapLoader. For "frames/thumb_background_00001.png", the background is
     * "frames/background_00001.png" and the overlay is "frames/over_background_00001.png".
     */
    private void addFrame(String path) {
        ivphoto.setImageBitmap(BitmapLoader.loadFromAsset(this, new int[]{1440, 1440}, path.replace("thumb_", "")));
        ivframe.setImageBitmap(BitmapLoader.loadFromAsset(this, new int[]{1440, 1440}, path.replace("thumb_", "over_")));
    }

    /**
     * A pattern replaces only the background and clears the overlay. The background path is the
     * thumbnail path with "thumb_" removed.
     */
    private void addPattern(String path) {
        ivphoto.setImageBitmap(BitmapLoader.loadFromAsset(this, new int[]{1440, 1440}, path.replace("thumb_", "")));
        ivframe.setImageBitmap(null);
    }

    /**
     * Adds an asset letter image as a new StickerView covering the canvas, scaled so that its
     * longer side is half the screen width. The tag is the asset path, not "text", so ictext never
     * opens it for editing.
     */
    private void addABC(String path) {
        final StickerView stickerView = new StickerView(this,true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        rlphoto.addView(stickerView, params);

        Bitmap bmText = BitmapLoader.loadFromAsset(this, new int[]{720, 720}, path.replace("thumb_", ""));

        if (bmText.getWidth() >= bmText.getHeight()) {
            // Example with widthScreen 1080: a 720 by 360 bitmap becomes 540 by 360*540/720 = 270,
            // and a 360 by 720 bitmap becomes 270 by 540 in the branch below. The integer division
            // truncates.
            bmText = BitmapProcessing.resizeBitmap(bmText, widthScreen / 2, (bmText.getHeight() * (widthScreen / 2)) / bmText.getWidth());
        } else {
            bmText = BitmapProcessing.resizeBitmap(bmText, (bmText.getWidth() * (widthScreen / 2)) / bmText.getHeight(), widthScreen / 2);
        }

        stickerView.setWaterMark(bmText, true);
        stickerView.setTag(path);
    }


    /**
     * Adds a cropped photo as a sticker scaled in the same way as asset stickers, with the effect
     * flag set. Its tag "isimage" keeps it out of text editing.
     */
    private void addImage(Bitmap bitmap) {
        final StickerView stickerView = new StickerView(this,false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        rlphoto.addView(stickerView, params);

        if (bitmap.getWidth() >= bitmap.getHeight()) {
            bitmap = BitmapProcessing.resizeBitmap(bitmap, widthScreen / 2, (bitmap.getHeight() * (widthScreen / 2)) / bitmap.getWidth());
        } else {
            bitmap = BitmapProcessing.resizeBitmap(bitmap, (bitmap.getWidth() * (widthScreen / 2)) / bitmap.getHeight(), widthScreen / 2);
        }

        stickerView.setEffect(true);
        stickerView.setWaterMark(bitmap, true);
        stickerView.setTag("isimage");
    }

    /**
     * Adds a sticker or heart image, passing {512, 512} to BitmapLoader and scaling the longer
     * side to half the screen width. The asset path becomes the view's tag.
     */
    private void addSnap(String path) {
        final StickerView stickerView = new StickerView(this,true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        rlphoto.addView(stickerView, params);

        Bitmap bmSticker = BitmapLoader.loadFromAsset(this, new int[]{512, 512}, path.replace("thumb_", ""));

        if (bmSticker.getWidth() >= bmSticker.getHeight()) {
            bmSticker = BitmapProcessing.resizeBitmap(bmSticker, widthScreen / 2, (bmSticker.getHeight() * (widthScreen / 2)) / bmSticker.getWidth());
        } else {
            bmSticker = BitmapProcessing.resizeBitmap(bmSticker, (bmSticker.getWidth() * (widthScreen / 2)) / bmSticker.getHeight(), widthScreen / 2);
        }

        stickerView.setWaterMark(bmSticker, true);
        stickerView.setTag(path);
    }

    /**
     * The first effect passes null to every sticker. Any other effect loads the full image by
     * removing "thumb_" and replacing every "jpg" in the path with "png", for example
     * "effects/thumb_effect_00002.jpg" becomes "effects/effect_00002.png".
     */
    private void addEffect(String path) {
        if(path.contains("effect_00001")){
            applyEffect(null);
        }else{
            Bitmap bmEffect = BitmapLoader.loadFromAsset(this, new int[]{512, 512}, path.replace("thumb_", "").replace("jpg","png"));
            applyEffect(bmEffect);
        }
    }

    /**
     * Passes the same effect bitmap, or null, to changeEffect on every StickerView child. A
     * failure on one child is logged and the rest are still processed.
     */
    private void applyEffect(Bitmap bitmap) {
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            try {
                if (rlphoto.getChildAt(i) instanceof StickerView) {
                    ((StickerView) rlphoto.getChildAt(i)).changeEffect(bitmap);
                }
            } catch (Exception ex) {
                Log.i("Photos to Collage", ex.getMessage());
            }
        }
    }

    /**
     * Adds a text sticker tagged "text" that carries the current colour, font, text, alignment and
     * circle values. The two view tags must already hold Integers, or the casts and unboxing
     * throw.
     */
    private void addText(Bitmap bitmap) {
        final StickerView stickerView = new StickerView(this,true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        rlphoto.addView(stickerView, params);

        stickerView.setWaterMark(bitmap, true);
        stickerView.setTag("text");

        stickerView.setColor(colorsample);
        stickerView.setFont(fontsample);
        stickerView.setText(textsample);

        stickerView.setAlign((Integer) ivalign.getTag());
        stickerView.setCircle((Integer) ivcircle.getTag());

    }

    /**
     * The focusable flag serves as the selection marker for stickers. dispatchTouchEvent checks it
     * before any handle hit, so clearing it deselects every sticker.
     */
    private void resetStickersFocus() {
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            try {
                if (rlphoto.getChildAt(i) instanceof StickerView) {
                    rlphoto.getChildAt(i).setFocusable(false);
                }
            } catch (Exception ex) {
                Log.i("Photos to Collage", ex.getMessage());
            }
        }
    }

    /**
     * Clears the edit mark on every sticker, so no sticker takes the next commit and the commit
     * falls back to adding a new one.
     */
    private void resetEditSticker() {
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            try {
                if (rlphoto.getChildAt(i) instanceof StickerView) {
                    ((StickerView) rlphoto.getChildAt(i)).setEdit(false);
                }
            } catch (Exception ex) {
                Log.i("Photos to Collage", ex.getMessage());
            }
        }
    }

    /**
     * Hit-tests stickers only in normal editing, before the touch reaches the views. The event is
     * always passed on to super, and an exception thrown there is reported as not handled by
     * returning false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (rltext.getVisibility() == View.GONE && rlcamera.getVisibility() == View.GONE) {

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                checkTouch = false;
                float x = ev.getX();
                float y = ev.getY();

                // Shifts the touch point by rlphoto's offset from Util.getRelativeLeft and
                // getRelativeTop, so the sticker hit tests below receive canvas-relative
                // coordinates.
                x = (int) x - Util.getRelativeLeft(rlphoto);
                y = (int) y - Util.getRelativeTop(rlphoto);

                // Walks children from last to first, so the sticker drawn on top is tested first
                // and the first hit stops the loop.
                for (int i = rlphoto.getChildCount() - 1; i >= 0; i--) {
                    try {
                        if (rlphoto.getChildAt(i) instanceof StickerView) {

                            StickerView stickerTextView = ((StickerView) rlphoto.getChildAt(i));

                            // The delete, resize controller and flip handles count only on the
                            // selected (focusable) sticker. A hit only sets checkTouch, and the
                            // sticker view handles the gesture itself when the event is
                            // dispatched.
                            if (stickerTextView.isInDelete(x, y) && stickerTextView.isFocusable()) {
                                checkTouch = true;
                                break;
                            } else if (stickerTextView.isInController(x, y) && stickerTextView.isFocusable()) {
                                checkTouch = true;
                                break;
                            } else if (stickerTextView.isInEdit(x, y) && stickerTextView.isFocusable()) {
                                checkTouch = true;

                                if (stickerTextView.getText().equals("")) {

                                    // The strip height is passed in for sizing the colour items. A
                                    // colour pick recolours the first sticker that is both
                                    // focusable and reports isDrawedit().
                                    colorAdapter2 = new ColorAdapter2(listColor, EditActivity.this, rvselect.getHeight());
                                    rvselect.setAdapter(colorAdapter2);
                                    colorAdapter2.setOnItemClickListener(new ColorAdapter2.OnRecyclerViewItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, String color) {
                                            for (int i = 0; i < rlphoto.getChildCount(); i++) {
                                                try {
                                                    if (rlphoto.getChildAt(i) instanceof StickerView) {
                                                        if (((StickerView) rlphoto.getChildAt(i)).isFocusable()
                                                                && ((StickerView) rlphoto.getChildAt(i)).isDrawedit()) {
                                                            ((StickerView) rlphoto.getChildAt(i)).changeColor(Color.parseColor(color));
                                                            break;
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    toolbarTitle.setText(getResources().getString(R.string.edittext));
                                    kindEdit = 1;
                                    stickerTextView.setEdit(true);
                                    rltext.setVisibility(View.VISIBLE);
                                    rvtext.setVisibility(View.GONE);
                                    edtext.setVisibility(View.VISIBLE);

                                    ivalign.setTag(stickerTextView.getAlign());
                                    edtext.requestFocus();

                                    if (ivalign.getTag().equals(1)) {
                                        afltext.setGravity(Gravity.CENTER);
                                        ivalign.setImageResource(R.drawable.iccentertextalignment);
                                    } else if (ivalign.getTag().equals(2)) {
                                        afltext.setGravity(Gravity.LEFT);
                                        ivalign.setImageResource(R.drawable.icalignleft);
                                    } else if (ivalign.getTag().equals(3)) {
                                        afltext.setGravity(Gravity.RIGHT);
                                        ivalign.setImageResource(R.drawable.icalignright);
                                    }

                                    ivcircle.setTag(stickerTextView.getCircle());
                                    if (ivcircle.getTag().equals(0)) {
                                        ivcircle.setImageResource(R.drawable.iccircle);
                                        afltext.setShadowLayer(0.0f, 0f, 0f, Color.WHITE);
                                    } else if (ivcircle.getTag().equals(1)) {
                                        ivcircle.setImageResource(R.drawable.iccirclepressed);
                                        afltext.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
                                    }


                                    loadSampleText(stickerTextView.getColor(), stickerTextView.getFont(), stickerTextView.getText());
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
                                }
                                break;
                            } else if (stickerTextView.isInFlip(x, y) && stickerTextView.isFocusable()) {
                                checkTouch = true;
                                break;
                            }

                            else if (stickerTextView.getContentRect().contains(x, y)) {
                                checkTouch = true;

                                if (!stickerTextView.isFocusable()) {
                                    resetStickersFocus();
                                    stickerTextView.setFocusable(true);

                                    if (!stickerTextView.getTag().equals("text")) {
                                        stickerTextView.bringToFront();
                                    }
                                }
                                // Double tap: a second down on a sticker body within 300 ms of the
                                // first one. For example, taps at t and t + 250 ms open the
                                // editor, while a second tap at t + 400 ms only starts a new
                                // window.
                                if (firstTouch && (System.currentTimeMillis() - timetouch) <= 300) {
                                    firstTouch = false;

                                    // A double tap on a sticker with empty text only ends the
                                    // double-tap window.
                                    if (!stickerTextView.getText().equals("")) {

                                        toolbarTitle.setText(getResources().getString(R.string.edittext));
                                        kindEdit = 1;
                                        stickerTextView.setEdit(true);
                                        rltext.setVisibility(View.VISIBLE);
                                        rvtext.setVisibility(View.GONE);
                                        edtext.setVisibility(View.VISIBLE);

                                        ivalign.setTag(stickerTextView.getAlign());
                                        edtext.requestFocus();

                                        if (ivalign.getTag().equals(1)) {
                                            afltext.setGravity(Gravity.CENTER);
                                            ivalign.setImageResource(R.drawable.iccentertextalignment);
                                        } else if (ivalign.getTag().equals(2)) {
                                            afltext.setGravity(Gravity.LEFT);
                                            ivalign.setImageResource(R.drawable.icalignleft);
                                        } else if (ivalign.getTag().equals(3)) {
                                            afltext.setGravity(Gravity.RIGHT);
                                            ivalign.setImageResource(R.drawable.icalignright);
                                        }

                                        ivcircle.setTag(stickerTextView.getCircle());
                                        if (ivcircle.getTag().equals(0)) {
                                            ivcircle.setImageResource(R.drawable.iccircle);
                                            afltext.setShadowLayer(0.0f, 0f, 0f, Color.WHITE);
                                        } else if (ivcircle.getTag().equals(1)) {
                                            ivcircle.setImageResource(R.drawable.iccirclepressed);
                                            afltext.setShadowLayer(1.6f, 4f, 4f, Color.WHITE);
                                        }

                                        loadSampleText(stickerTextView.getColor(), stickerTextView.getFont(), stickerTextView.getText());
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);

                                    }
                                    break;
                                } else {
                                    firstTouch = true;
                                    timetouch = System.currentTimeMillis();
                                    break;
                                }


                            }
                        }
                    } catch (Exception ex) {
                        Log.i("Photos to Collage", ex.getMessage());
                    }
                }
            }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // The strip rectangle spans the full screen width at rvselect's vertical position in
                // the window, the space that touches arrive in.
                // While the colour picker is showing, a touch released inside it keeps the current
                // sticker focused so a colour can still be applied.
                int stripTop = Util.getRelativeTop(rvselect);
                // Built from rvselect's top offset and height across the full screen width.
                Rect stripRect = new Rect(0, stripTop, widthScreen, stripTop+rvselect.getHeight());
                // A release after a down that hit no sticker clears the selection, with the colour
                // strip exception described above.
                if(!checkTouch) {
                    if(rvselect.getAdapter() == colorAdapter2){
                        if (!stripRect.contains((int)ev.getX() , (int)ev.getY())){
                            resetStickersFocus();
                        }

                    }else {
                        resetStickersFocus();
                    }
                }
            }
        }
        try {
            return super.dispatchTouchEvent(ev);
        }catch (Exception ex){
            return false;
        }
    }

    /**
     * Lists the frames folder, keeps only names containing "thumb_", adds the folder prefix, and
     * shows them. It returns early when no listing is available.
     */
    private void loadFrame(){
        AssetManager assetManager = getAssets();

        try {
            listItem = assetManager.list("frames");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listItem == null) return;

        List<String> templatePaths = new ArrayList<String>();
        for (String path : listItem) {
            if (path.contains("thumb_")){
                templatePaths.add("frames/" + path);
            }
        }
        listItem = templatePaths.toArray(new String[templatePaths.size()]);

        galleryAdapter = new GalleryAdapter(listItem, EditActivity.this);
        rvselect.setAdapter(galleryAdapter);

        setClick();
    }
    /**
     * Unlike the other folders, every file in the patterns folder is listed, not only thumbnails.
     * setClick then routes each pick by its "pattern_" substring to addPattern.
     */
    private void loadPattern(){
        AssetManager assetManager = getAssets();

        try {
            listItem = assetManager.list("pattern");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listItem == null) return;

        for (int i = 0; i < listItem.length; i++) {
            listItem[i] = "pattern/" + listItem[i];
        }

        galleryAdapter = new GalleryAdapter(listItem, EditActivity.this);
        rvselect.setAdapter(galleryAdapter);

        setClick();
    }

    /**
     * Same filtering as loadFrame for the texts folder. Picks reach addABC through the "text_"
     * substring.
     */
    private void loadABC(){

        AssetManager assetManager = getAssets();

        try {
            listItem = assetManager.list("texts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listItem == null) return;

        List<String> templatePaths = new ArrayList<String>();
        for (String path : listItem) {
            if (path.contains("thumb_")){
                templatePaths.add("texts/" + path);
            }
        }
        listItem = templatePaths.toArray(new String[templatePaths.size()]);

        galleryAdapter = new GalleryAdapter(listItem, EditActivity.this);
        rvselect.setAdapter(galleryAdapter);

        setClick();
    }

    /**
     * Same filtering for the stickers folder. Picks reach addSnap through the "sticker_"
     * substring.
     */
    private void loadSticker(){

        AssetManager assetManager = getAssets();

        try {
            listItem = assetManager.list("stickers");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listItem == null) return;

        List<String> templatePaths = new ArrayList<String>();
        for (String path : listItem) {
            if (path.contains("thumb_")){
                templatePaths.add("stickers/" + path);
            }
        }
        listItem = templatePaths.toArray(new String[templatePaths.size()]);

        galleryAdapter = new GalleryAdapter(listItem, EditActivity.this);
        rvselect.setAdapter(galleryAdapter);

        setClick();
    }

    /**
     * Same filtering for the hearts folder. Picks also reach addSnap, through the "heart_"
     * substring.
     */
    private void loadHeart(){

        AssetManager assetManager = getAssets();

        try {
            listItem = assetManager.list("hearts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listItem == null) return;

        List<String> templatePaths = new ArrayList<String>();
        for (String path : listItem) {
            if (path.contains("thumb_")){
                templatePaths.add("hearts/" + path);
            }
        }
        listItem = templatePaths.toArray(new String[templatePaths.size()]);

        galleryAdapter = new GalleryAdapter(listItem, EditActivity.this);
        rvselect.setAdapter(galleryAdapter);

        setClick();
    }

    /**
     * Same filtering for the effects folder, but with an EffectAdapter sized by the strip height
     * and bound through effectClick instead of setClick.
     */
    private void loadEffect(){
        AssetManager assetManager = getAssets();

        try {
            listItem = assetManager.list("effects");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listItem == null) return;

        List<String> templatePaths = new ArrayList<String>();
        for (String path : listItem) {
            if (path.contains("thumb_")){
                templatePaths.add("effects/" + path);
            }
        }
        listItem = templatePaths.toArray(new String[templatePaths.size()]);

        effectAdapter = new EffectAdapter(listItem, EditActivity.this, rvselect.getHeight());
        rvselect.setAdapter(effectAdapter);

        effectClick();
    }

    /**
     * Lists every file in the fonts folder. A pick changes only the preview font, and the empty
     * colour and text arguments leave those unchanged.
     */
    private void loadFont() {
        AssetManager assetManager = getAssets();

        try {
            listfont = assetManager.list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listfont == null) return;

        for (int i = 0; i < listfont.length; i++) {
            listfont[i] = "fonts/" + listfont[i];
        }

        FontAdapter fontAdapter = new FontAdapter(listfont, EditActivity.this);
        rvtext.setAdapter(fontAdapter);

        fontAdapter.setOnItemClickListener(new FontAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, String font) {
                loadSampleText("", font, "");
            }
        });
    }

    /**
     * An empty argument means that part stays as it is. For example, loadSampleText(color, "", "")
     * changes only the colour and colorsample. Setting edtext fires the TextWatcher, and
     * Color.parseColor throws on a string it cannot parse.
     */
    private void loadSampleText(String colorId, String fontId, String textId) {
        if (!textId.equals("")) {
            afltext.setText(textId);
            edtext.setText(textId);
            textsample = textId;
        }

        if (!colorId.equals("")) {
            afltext.setTextColor(Color.parseColor(colorId));
            colorsample = colorId;
        }

        if (!fontId.equals("")) {
            afltext.setTypeface(Typeface.createFromAsset(getAssets(), fontId));
            fontsample = fontId;
        }
    }

    /**
     * Called when switching the editor to the font or colour strip and when leaving text mode from
     * the menu.
     */
    private void closeKeyboard() {
        // this will give us the view
        // which is currently focus
        // in this layout
        View view = this.getCurrentFocus();

        // if nothing is currently
        // focus then this will protect
        // the app from crash
        if (view != null) {

            // now assign the system
            // service to InputMethodManager
            InputMethodManager manager
                    = (InputMethodManager)
                    getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            manager
                    .hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
        }
    }

    /**
     * Turns clicks on the bar icons and the canvas on or off together. Touch hit-testing is gated
     * separately in dispatchTouchEvent by the panels' visibility.
     */
    private void clickable(boolean status){
        icbackground.setClickable(status);
        icpattern.setClickable(status);
        iceffect.setClickable(status);
        icsticker.setClickable(status);
        ictext.setClickable(status);
        icabc.setClickable(status);
        icadmore.setClickable(status);
        rlphoto.setClickable(status);
    }

    /**
     * A successful crop becomes a new photo sticker, and every other request code goes to
     * EasyImage. A crop error result is handled separately below whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Picker results go to EasyImage on any result code, so a cancel reaches onCanceled.
        if (resultCode == RESULT_OK || requestCode != UCrop.REQUEST_CROP) {
            if(requestCode == UCrop.REQUEST_CROP){
                handleCropResult(result);
            }else {
                EasyImage.handleActivityResult(requestCode, resultCode, result, EditActivity.this, new DefaultCallback() {

                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                        onPhotosReturned(imageFiles);
                    }

                    @Override
                    public void onCanceled(EasyImage.ImageSource source, int type) {
                        // A cancelled camera capture may leave an empty photo file behind, and it
                        // is deleted here.
                        if (source == EasyImage.ImageSource.CAMERA) {
                            File photoFile = EasyImage.lastlyTakenButCanceledPhoto(EditActivity.this);
                            if (photoFile != null) photoFile.delete();
                        }
                    }
                });
            }
        }
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(result);
        }
    }

    /**
     * Only the first returned photo is used. It is cropped into a fixed file in the cache
     * directory named by Util.CROPPED_IMAGE_NAME, which each crop overwrites.
     */
    private void onPhotosReturned(List<File> returnedPhotos) {
        advancedConfig(basisConfig(UCrop.of(Uri.fromFile(returnedPhotos.get(0)), Uri.fromFile(new File(getCacheDir(), Util.CROPPED_IMAGE_NAME)))))
                .start(EditActivity.this);
    }

    /**
     * Keeps the source aspect ratio and caps the crop output at 1440 by 1440.
     */
    private UCrop basisConfig(@NonNull UCrop uCrop) {

        uCrop = uCrop.useSourceImageAspectRatio();
        uCrop = uCrop.withMaxResultSize(1440, 1440);

        return uCrop;
    }

    /**
     * Asks uCrop for JPEG output.
     */
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        return uCrop.withOptions(options);
    }

    /**
     * Loads the cropped file, passing {1440, 1440} to BitmapLoader, adds a white border of
     * widthScreen / 60 (18 for a 1080-pixel screen) and places it as a new photo sticker. A null
     * output URI adds nothing.
     */
    private void handleCropResult(@NonNull Intent result) {

        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            Bitmap bitmapOrigin = BitmapLoader.load(EditActivity.this, new int[]{1440, 1440}, new File(resultUri.getPath()).getAbsolutePath());
            addImage(Util.addWhiteBorder(bitmapOrigin, widthScreen / 60));
        }
    }

    /**
     * A crop error is only logged; no sticker is added.
     */
    private void handleCropError(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        Log.i("Photos to Collage", cropError.getMessage());
    }


}
