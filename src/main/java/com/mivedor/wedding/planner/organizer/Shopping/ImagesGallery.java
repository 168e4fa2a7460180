/*
 * Full-screen horizontal pager for a list of image URLs passed in the Intent extras "imagesList"
 * and "imageNumber", with an "n/total" counter and an optional delete action. onCreate must call
 * setupButtons before the counter text is set, because that method also looks up the counter
 * views. It then reads the extras, builds the adapter, and scrolls once to the starting image. A
 * PagerSnapHelper makes each swipe settle on one page, and a scroll listener updates imagePosition
 * and the counter once scrolling stops. Confirming delete does not change the list here; it stores
 * the current image URL through putEventString under "noteDeleteImage" and closes the screen.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.util.ArrayList;

/**
 * ImagesGallery Activity for the Shopping Section of the Wedding
 * Planner.
 */

public class ImagesGallery extends androidx.appcompat.app.AppCompatActivity {

    // Vars
    RecyclerView recyclerView;
    ImagesGalleryAdapter galleryAdapter;
    LinearLayoutManager layoutManager;

    ImageButton backButton, deleteButton;
    ArrayList<String> images;
    /**
     * Makes sure the jump to the starting image happens only on the first setupAdapter call, so
     * later calls keep the user's position.
     */
    Boolean scrolled;
    /**
     * Index of the page shown. It starts from the "imageNumber" extra, is updated when a swipe
     * settles, and is read by delete.
     */
    int imagePosition;
    /**
     * Only the value 1 from the "imageDelete" extra allows the delete button to be shown.
     */
    int deleteFlag;

    CardView counterCard;
    TextView counterText;

    SharedPreferences preferences;

    CommonUtils helper = new CommonUtils();

    // Setup Adapter
    public void setupAdapter() {

        // The adapter is created once; later calls only hand it the current list.
        if (galleryAdapter == null) {
            galleryAdapter = new ImagesGalleryAdapter(this, images);
            try {
                recyclerView.setAdapter(galleryAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            galleryAdapter.setImages(images);
        }

        // Scroll To The Selected Image Once
        if (!scrolled) {
            scrolled = true;
            // For example, imageNumber 3 opens the pager on the fourth image.
            recyclerView.scrollToPosition(imagePosition);
        }

    }

    // Setup Navigation Buttons
    public void setupButtons() {

        // Back
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Delete
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet holds a single item, Delete, with Cancel kept separate, so position 0
                // is the only confirming choice.
                ArrayList<String> items = new ArrayList<String>();
                items.add(getString(R.string.Delete));
                new ActionSheet(ImagesGallery.this, items)
                        .setTitle(getString(R.string.Delete) + "\n\n" + getString(R.string.Are_you_sure_you_want_to_delete_))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255,170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255,251, 0, 73))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener() {
                            @Override public void onItemSelected(String text, int position) {

                                if (position == 0) {

                                    // Records the URL of the page currently snapped into view, as
                                    // tracked by imagePosition.
                                    helper.putEventString("noteDeleteImage", images.get(imagePosition), getBaseContext());

                                    // Finish
                                    finish();
                                }
                            }
                        });
            }
        });

        // Views
        counterCard = findViewById(R.id.counterCardView);
        counterText = findViewById(R.id.counterTextView);
        // Tints the delete icon white, drawing over its source pixels with SRC_ATOP.
        deleteButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        helper.setFont(counterText, "bold", getBaseContext());

    }

    // Override onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_images_gallery);

        // Vars
        layoutManager = new LinearLayoutManager(ImagesGallery.this, RecyclerView.HORIZONTAL, false);
        // This must be false before setupAdapter runs, or the initial jump to imagePosition is
        // skipped.
        scrolled = false;

        // Setup Buttons
        setupButtons();

        // Preferences
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        preferences.getString("eventNumber", "");
        preferences.getInt("userId", 1);

        // RecyclerView Init
        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Get Data
        images = (ArrayList<String >) getIntent().getSerializableExtra("imagesList");
        // Defaults to the first image when no index is passed.
        imagePosition = getIntent().getIntExtra("imageNumber", 0);

        // Set Number Of Images
        if (images != null && images.size() > 1) {
            // The counter is 1-based, e.g. imagePosition 2 with five images shows "3/5".
            counterText.setText((imagePosition + 1) + "/" + images.size());
        } else if (images == null) {
            // With no list there is nothing to show; the return keeps the rest of setup from
            // running against a null list.
            finish();
            return;
        } else {
            // With zero or one image the counter card is hidden.
            counterCard.setVisibility(View.GONE);
        }

        // Set Delete Button
        deleteFlag = getIntent().getIntExtra("imageDelete", 0);
        if (deleteFlag == 1) {
            // Even with the flag set, visibility is left to the helper's per-user rule.
            helper.setImageButtonVisibilityForUser(deleteButton, getBaseContext());
        }

        // Setup Adapter
        setupAdapter();

        // Snap Helper
        final androidx.recyclerview.widget.PagerSnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
        // Snapping stops each fling on exactly one page, which lets findSnapView identify the
        // current image.
        snapHelper.attachToRecyclerView(recyclerView);

        // Swipe
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Acting only at IDLE, after the snap has finished, keeps the counter from
                // changing mid-swipe.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // Get Current
                    View v = snapHelper.findSnapView(layoutManager);
                    if (v != null) {

                        // Set Position
                        imagePosition = layoutManager.getPosition(v);
                        counterText.setText((imagePosition + 1) + "/" + images.size());
                    }

                }

            }
        });

        // Set Immersive UI
        helper.setImmersiveUi(getWindow());

    }

}
