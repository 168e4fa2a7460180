/*
 * Shows one shopping or registry item full screen and lets the user add it to or remove it from
 * the event's list, mark it purchased, share it and open its store link. onCreate calls bindViews
 * to read the item map from the launching intent and wire the views, loads event settings, then
 * calls listenToItem. listenToItem attaches a Firestore snapshot listener, and each snapshot
 * replaces itemMap and redraws the screen through showItem. Until the item becomes a favourite it
 * is read from the catalog path; after that the listener follows the event's own copy under the id
 * that the add returned. A Handler-driven slideshow steps through the image carousel until the
 * user drags it, and item actions are sent to a callable cloud function when the item carries an
 * initialId.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

/**
 * The item lives in a mutable map that all callbacks share. itemMap, isFavourite and
 * listenerRegistration change as the item moves from the catalog to the event copy. Firestore
 * callbacks and the slideshow Handler both run on the main thread, so these fields are read and
 * written without locking. Any code that reads itemMap must run after bindViews has filled it.
 */
public class ItemView extends AppCompatActivity {

    /**
     * Created in onCreate for the app language with zero fraction digits. For example, a converted
     * price of 1234.56 prints as 1,235 under an English locale.
     */
    NumberFormat numberFormat;
    String currencySymbol = "";
    CommonUtils utils = new CommonUtils();
    /**
     * Height factor for the image frame. It stays 1 unless the item map carries a different
     * 'ratio', in which case onCreate rewrites the frame's constraint from it.
     */
    double ratio = 1;
    /**
     * Threshold on the item's '0-favourites' count below which showItem hides the popular badge.
     * onCreate replaces the initial 10 with the event int 'popularChoice'.
     */
    int popularMinimum = 10;
    /**
     * Copy of the intent's favourite flag, assigned once in bindViews and never changed. Because
     * of that, showItem hides the popularity rows and the add button only for items that were
     * opened as favourites, not for ones added during this visit.
     */
    Boolean isFavouriteAtStart = false;
    /**
     * itemMap is the live item and is replaced by each snapshot. currenciesRates maps currency
     * codes to rates; computePrice divides by its 'USD' entry whenever the selected code is
     * present. colorsParameters maps a color name to a map whose 'color' entry is a hex string
     * without the leading '#'.
     */
    HashMap<String, Object> itemMap, currenciesRates, colorsParameters;
    Boolean isFavourite;
    /**
     * Blocks a second add while the first Firestore write is pending. It is set before the add and
     * cleared in both the success and the failure callback.
     */
    boolean addingFavourite = false;
    String currencyCode = "";
    String eventNumber;
    /**
     * Read from the 'profile' preferences with default 0. toggleFavourite compares it with 2 and 3
     * to decide whether adding or deleting is offered.
     */
    int userId;
    FirebaseFirestore firestore;
    SharedPreferences profilePrefs;
    List<String> relatedList;
    String itemType;
    /**
     * Handle of the single active snapshot listener. listenToItem reassigns it each time it runs,
     * and it is removed before the add in toggleFavourite and again in onDestroy.
     */
    ListenerRegistration listenerRegistration;
    private FirebaseAnalytics analytics;

    private FirebaseFunctions functions;

    String TAG = "ItemView";

    /**
     * Delay between slideshow steps. It is used both for the first step that onResume posts and
     * for each later step that advanceImage schedules.
     */
    private static final long FLIP_INTERVAL_TIME_MS = 3000;
    NestedScrollView scrollView;
    /**
     * Created in onResume only when the slideshow is allowed, so the scroll listener and onDestroy
     * check it for null before cancelling steps.
     */
    Handler slideHandler;
    //widgets
    LinearLayout mainLL;//whole layout
    RelativeLayout scrollRL;//scrollview layout
    FrameLayout frameLayout;//ImageLayout
    ImageView imageView,shopShadow;//imageView,shopShadow
    ImageButton backButton,favouriteButton,editButton,priceInfoButton,offerButton,sizesIconButton,deliveryIconButton,returnsIconButton,sizesGuideButton2,popularButton;//widget buttons
    RecyclerView imagesListView,listView;//item, listView
    TextView title,fromTitle,priceTextView,description,colorsTitle,colorsTextView,sizesTitle,sizesTextView,deliveryTitle,deliveryTextView,returnsTitle,returnsTextView,popularTitle,favouritesTextView,counterTextView,offerTitle;//texts
    Button moreButton,shareButton,favouriteButton2,sizesGuideButton,purchasedButton,shopButton;//button widgets
    CardView favouriteLayout,counterCardView,colorCard1,colorCard2,colorCard3,colorCard4,colorCard5;//buttonFav,colors
    /**
     * tagsLayoutManager lays out the related list vertically. imagesLayoutManager lays out the
     * carousel horizontally, and the scroll listener also queries it to turn the snapped view back
     * into an index.
     */
    LinearLayoutManager tagsLayoutManager = new LinearLayoutManager(getBaseContext()),imagesLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);//layout manager for recyclerView
    /**
     * Makes the carousel stop on one whole image at a time. onCreate attaches it only when the
     * item has an 'images' entry.
     */
    final PagerSnapHelper snapHelper = new PagerSnapHelper();//snapHelper for imagesList
    ProgressBar purchasedProgress;
    RelativeLayout sizesLayout,shareLayout,shopLayout;
    LinearLayout descriptionLayout,colorsLayout,popularityLayout, popularLayout,priceLayout, offerLayout,deliveryLayout,returnsLayout,favouritesLayout;//descriptionLayout

    //open in order to call notifyDatasetChanged later
    ReferencedShoppingAdapter relatedAdapter;
    /**
     * Each adapter is built on the first setup call and afterwards only refilled through setItems,
     * so its RecyclerView keeps the same adapter across snapshots.
     */
    ShoppingImageAdapter imagesAdapter;

    //keeps the Picasso targets referenced while the images load
    final ArrayList<Target> pendingTargets = new ArrayList<>();

    //images
    List<String> imageUrls = new ArrayList<>();
    /**
     * Zero-based position of the shown carousel image. The counter shows it plus one, so index 1
     * of 3 images reads 2/3.
     */
    int imageIndex=0;

    /**
     * Sends the action name, the item's initialId and itemType to the 'addItemAction' callable.
     * Nothing is sent for items without a non-empty initialId. The result is not used beyond
     * logging a failure. Callers mark undo actions with a leading minus, as in '-favourite' and
     * '-purchase'.
     */
    public void recordItemAction(String action) {
        if(itemMap.get("initialId")!=null&&itemMap.get("initialId").toString().length()>0) {
            //call cloud function here
            Map<String, Object> data = new HashMap<>();
            data.put("itemId", itemMap.get("initialId"));
            data.put("type", itemType);
            data.put("action", action);
            functions.getHttpsCallable("addItemAction").call(data).continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                    // getResult throws when the call failed, so a failure reaches the completion
                    // listener below as an unsuccessful task instead of returning a map.
                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                    return result;
                }
            }).addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                @Override
                public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                    if (!task.isSuccessful()) {
                        DebugLog.logInfo(TAG, "!task: " + task.getException());
                    }
                }
            });
        }
    }

    /**
     * Deletes the event copy when the item is already a favourite; otherwise adds a copy to the
     * event's collection for itemType. Deletion needs userId 3, an 'id' and confirmation in an
     * action sheet. Adding needs userId 2 or 3 and no add already pending. The screen then follows
     * the snapshot listener: a deleted copy makes it finish the activity, and an added copy moves
     * it to the new document.
     */
    public void toggleFavourite(){
        DebugLog.logInfo(TAG,"isFav:"+isFavourite+" id:"+itemMap.get("id"));
        if(isFavourite){
            //delete
            if(userId==3&&itemMap.get("id")!=null){
                //ask before deleting the item from favourites
                ArrayList<String> buttons = new ArrayList<>();
                buttons.add(getString(R.string.Delete));

                // The shopping wording warns that related tasks and payments are deleted too.
                // Registry items get the shorter wish-list wording instead.
                String message = getString(R.string.Delete)+"\n\n"+ getString(R.string.When_you_delete_an_item_from_the_shopping_list__all_related_tasks_and_payments_will_be_deleted_)+"\n"+ getString(R.string.Are_you_sure_you_want_to_delete_);
                if(itemType.equals("registry")){
                    message = getString(R.string.Delete)+"\n\n"+ getString(R.string.Are_you_sure_you_want_to_delete_this_item_from_your_wishlist_);
                }

                new ActionSheet(this,buttons)
                        .setTitle(message)//set message
                        .setCancelText(getString(R.string.Cancel))//set cancel button
                        .setTitleColor(Color.argb(255, 170, 170, 170))//set text color
                        .setCancelColor(Color.argb(255, 21, 125, 249))//set button text color
                        .setItemColor(Color.argb(255, 251, 0, 73))//set the first button text color
                        .setTitleFont(R.font.regular)//set font of message
                        .setCancelFont(R.font.regular)//set font cancel button
                        .setItemFont(R.font.demi)//set font of buttons
                        .show(new OnItemSelectedListener() {//set the listener
                            @Override
                            public void onItemSelected(String item, int position) {
                                // Position 0 is the single Delete entry in the button list.
                                if(position==0){
                                    //delete from firebase
                                    firestore.collection("events")
                                            .document("event"+eventNumber)
                                            .collection(itemType)
                                            .document(itemMap.get("id").toString())
                                            .delete()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void unused) {
                                                    recordItemAction("-favourite");
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    utils.showErrorToast(getString(R.string.An_error_has_occurred),getBaseContext());
                                                    DebugLog.logError(TAG,"Error deleting document", e);
                                                }
                                            });
                                }
                            }
                        });
            }
        }else{
            //add
            if((userId==2 ||userId==3)&&!addingFavourite){
                // The icon and label switch to the added state before the write returns, so the
                // user sees the change at once. On failure, showItem is called to put the heart
                // icon back.
                addingFavourite = true;
                favouriteButton.setImageResource(R.drawable.heartfilled);
                favouriteButton2.setText("\u2764 "+getResources().getString(R.string.Added));

                //remove listener
                if (listenerRegistration != null) {
                    // The catalog listener is removed first so that a catalog snapshot arriving
                    // during the add cannot overwrite itemMap or redraw the item as not favourite.
                    // listenToItem attaches the new listener once the copy exists.
                    listenerRegistration.remove();
                }

                //add to firebase (add also added date)
                HashMap<String,Object> updateMap = new HashMap<>(itemMap);
                updateMap.put("addedDate", FieldValue.serverTimestamp());
                if(itemType.equals("shopping")){
                    updateMap.put("purchased", "not");
                }
                firestore.collection("events").document("event"+eventNumber).collection(itemType).add(updateMap)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                // Order matters: isFavourite must be true and the new id must be
                                // stored before listenToItem runs, because it chooses both the
                                // event path and the document from them.
                                isFavourite = true;
                                addingFavourite = false;
                                itemMap.put("id",documentReference.getId());
                                listenToItem();
                                recordItemAction("favourite");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                DebugLog.logError(TAG,"Error updating document", e);
                                utils.showErrorToast(getString(R.string.An_error_has_occurred),getBaseContext());
                                addingFavourite = false;
                                // isFavourite is still false here, so showItem restores the empty
                                // heart icon.
                                showItem();
                            }
                        });
            }
        }
    }

    /**
     * Writes data, either 'purchased' or 'not', into the 'purchased' field of the event's shopping
     * copy and shows a spinner on the button until Firestore answers. It needs itemMap to hold an
     * 'id'; the click handler checks this before calling. The label is not changed here: the
     * snapshot listener reloads itemMap, and showItem relabels the button.
     */
    public void updatePurchased(String data){
        utils.showLoadingButton(purchasedButton,purchasedProgress,255,255,255);

        //add to purchased (+analytics)
        firestore.collection("events")
                .document("event"+eventNumber)
                .collection("shopping")
                .document(itemMap.get("id").toString())
                .update("purchased", data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        utils.hideLoadingButton(purchasedButton,purchasedProgress,255,255,255);
                        utils.showSuccessToast(getString(R.string.Successfully),getBaseContext());
                        // Any value other than 'purchased' counts as undoing a purchase, so 'not'
                        // records '-purchase'.
                        if(data.equals("purchased")){
                            recordItemAction("purchase");
                        }else{
                            recordItemAction("-purchase");
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        utils.hideLoadingButton(purchasedButton,purchasedProgress,255,255,255);
                        utils.showErrorToast(getString(R.string.An_error_has_occurred),getBaseContext());
                        DebugLog.logError(TAG,"Error updating document", e);
                    }
                });
    }

    /**
     * Chooses the document to watch from isFavourite. Favourites use the event copy at
     * events/event<eventNumber>/<itemType>/<id>; other items use the catalog entry at
     * <itemType>/items/list/<id>. Each snapshot with data replaces itemMap and redraws the screen,
     * and a missing document closes the activity. Errors are only logged, and the last drawn state
     * stays on screen.
     */
    public void listenToItem(){
        if(isFavourite){
            //listen to favourite only if favourite
            listenerRegistration = firestore.collection("events").document("event"+eventNumber).collection(itemType).document(itemMap.get("id").toString())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                DebugLog.logError(TAG,"Listen failed.", e);
                                return;
                            }
                            if (documentSnapshot != null&&documentSnapshot.getData()!=null) {
                                itemMap = (HashMap<String, Object>) documentSnapshot.getData();
                                // Snapshot data does not include the document id, so it is stored
                                // back under 'id'. Later deletes, purchase updates and
                                // re-listening depend on it.
                                itemMap.put("id",documentSnapshot.getId());
                                showItem();
                            }else{
                                //document deleted
                                finish();
                            }
                        }
                    });
        }else{
            listenerRegistration = firestore.collection(itemType).document("items").collection("list").document(itemMap.get("id").toString())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                DebugLog.logError(TAG,"Listen failed.", e);
                                return;
                            }
                            if (documentSnapshot != null&&documentSnapshot.getData()!=null) {
                                itemMap = (HashMap<String, Object>) documentSnapshot.getData();
                                // For catalog snapshots the document id is stored as 'initialId'.
                                // recordItemAction reports only items that have it, and showItem
                                // hides the edit button for them.
                                itemMap.put("initialId",documentSnapshot.getId());
                                showItem();
                            }else{
                                //document deleted
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * Converts the stored price by the ratio of the selected currency's rate to the USD rate. For
     * example, price 100 with rate 0.9 for the selected code and 1 for USD gives 90. If the
     * selected code has no rate, the stored price is returned unchanged. A missing 'price' gives
     * 0, and text that is not a number makes parseDouble throw NumberFormatException.
     */
    public double computePrice(Map<String, Object> item){
        double price = 0;
        if(item.get("price")!=null){
            price = Double.parseDouble(item.get("price").toString());
            //compute only if we know both currency exchange rates (US and selected)
            if(currenciesRates.containsKey(currencyCode)){
                price = price * ( Double.parseDouble(currenciesRates.get(currencyCode).toString()) / Double.parseDouble(currenciesRates.get("USD").toString()) );
            }
        }
        return price;
    }

    // Advance the image position every 3 seconds
    public void advanceImage() {
        // Moves the carousel one step and reschedules itself, so the single call from onResume
        // drives the whole slideshow. With 3 images, index 0 becomes 1 and shows 2/3, then 1
        // becomes 2 and shows 3/3. Index 2 is not below 2, so no further step is posted. It does
        // nothing for items without 'images'.
        if((itemMap.get("images")!=null)&&imageIndex<(imageUrls.size()-1)){
            imagesListView.smoothScrollToPosition(imageIndex+1);
            imageIndex=imageIndex+1;
            counterTextView.setText((imageIndex+1)+"/"+imageUrls.size());
            // schedule the next slide
            slideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advanceImage();
                }
            }, FLIP_INTERVAL_TIME_MS);
        }
    }

    /**
     * The first call creates the adapter over imageUrls. Later calls post setItems to the view's
     * message queue, so the refill runs on a later main-loop turn rather than inside the current
     * call.
     */
    public void setupImagesAdapter(){
        if(imagesAdapter==null){
            imagesAdapter = new ShoppingImageAdapter(this,imageUrls);
            try{
                imagesListView.setAdapter(imagesAdapter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            imagesListView.post(new Runnable() {
                @Override
                public void run() {
                    imagesAdapter.setItems(imageUrls);
                }
            });
        }
    }

    /**
     * Works like setupImagesAdapter, but for the vertical list of related keys built in showItem.
     */
    public void setupRelatedAdapter(){
        if(relatedAdapter==null){
            relatedAdapter = new ReferencedShoppingAdapter(this,relatedList);
            try{
                listView.setAdapter(relatedAdapter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            listView.post(new Runnable() {
                @Override
                public void run() {
                    relatedAdapter.setItems(relatedList);
                }
            });
        }
    }

    /**
     * Redraws every section from the current itemMap; it runs on each snapshot and after a failed
     * add. Most sections are only ever set to GONE here, so once hidden they stay hidden for the
     * life of the activity. Only the link section, the related list, the purchased button and the
     * more button are set in both directions.
     */
    public void showItem(){



        utils.setImageButtonVisibilityForUser(editButton,getBaseContext());

        // The user-based visibility above is applied first and then overridden for catalog items,
        // so the order of these two steps decides the edit button's final state.
        if(itemMap.get("initialId")!=null&&itemMap.get("initialId").toString().length()>0){
            editButton.setVisibility(View.GONE);
        }

        //setup favourite button
        if(isFavourite){
            favouriteButton.setImageResource(R.drawable.heartfilled);
            favouriteButton2.setText("\u2764 "+getResources().getString(R.string.Added));
            // Only items opened as favourites lose the popularity rows and the add button. An item
            // added during this visit keeps them, showing the Added label.
            if(isFavouriteAtStart) {
                popularLayout.setVisibility(View.GONE);
                favouritesLayout.setVisibility(View.GONE);
                favouriteButton2.setVisibility(View.GONE);
            }
        }else{
            favouriteButton.setImageResource(R.drawable.heart);
        }



        // Loads the single header image into imageView. On failure it shows a placeholder drawable
        // looked up by name, with registry items getting their own placeholder. Picasso keeps only
        // a weak reference to a Target, so each target is also held in pendingTargets and removed
        // when it finishes either way.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable drawable = new BitmapDrawable(getResources(),bitmap);
                imageView.setImageDrawable(drawable);
                if(pendingTargets!=null){
                    pendingTargets.remove(this);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                int drawableResId = getResources().getIdentifier("emptyshoppingitem", "drawable", getPackageName());
                if(itemMap.get("type")!=null&&itemMap.get("type").toString().equals("registry")){
                    drawableResId = getResources().getIdentifier("emptyregistryitem", "drawable", getPackageName());
                }
                try {
                    Drawable drawable = getResources().getDrawable(drawableResId);
                    imageView.setImageDrawable(drawable);
                } catch (OutOfMemoryError exc) {
                    DebugLog.logInfo(TAG, "bitmap failed e:" + exc);
                }
                if(pendingTargets!=null){
                    pendingTargets.remove(this);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        if(pendingTargets!=null){
            pendingTargets.add(target);
        }
        // When an 'images' list exists, the carousel shows the full pictures, so the header takes
        // the small image first. Without the list, the carousel is hidden and the header prefers
        // the full image. If neither URL is set, no load starts and the target stays in
        // pendingTargets.
        if(itemMap.get("images")!=null){
            //get small or big image from array (images) directly
            if(itemMap.get("imageSmall")!=null&&itemMap.get("imageSmall").toString().length()>0){
                Picasso.get().load(itemMap.get("imageSmall").toString()).into(target);
            }else if(itemMap.get("image")!=null&&itemMap.get("image").toString().length()>0){
                Picasso.get().load(itemMap.get("image").toString()).into(target);
            }
        }else{
            //put small or big image to the only place
            imagesListView.setVisibility(View.GONE);
            if(itemMap.get("image")!=null&&itemMap.get("image").toString().length()>0){
                Picasso.get().load(itemMap.get("image").toString()).into(target);
            }else if(itemMap.get("imageSmall")!=null&&itemMap.get("imageSmall").toString().length()>0){
                Picasso.get().load(itemMap.get("imageSmall").toString()).into(target);
            }
        }

        title.setText(utils.capitalize(utils.getLocalizedText(itemMap.get("title"),getBaseContext())));
        if(itemMap.get("price")!=null) {

            // The price is shown in the selected currency, with the symbol in front and no
            // decimals. The offer row stays visible only when 'offer' parses as true; parseBoolean
            // accepts only 'true' in any letter case.
            priceTextView.setText(currencySymbol+numberFormat.format(computePrice(itemMap)));
            if(itemMap.get("offer")==null||!Boolean.parseBoolean(itemMap.get("offer").toString())){
                offerLayout.setVisibility(View.GONE);
            }
        }else{
            priceLayout.setVisibility(View.GONE);
        }
        // Line breaks are stored as the token ' <n> ' with a space on each side and become
        // newlines here. A '<n>' without those spaces is left as it is.
        description.setText(utils.getLocalizedText(itemMap.get("description"),getBaseContext()).replace(" <n> ","\n"));

        //colors
        if(itemMap.get("colors")!=null){

            // All five swatches and the overflow label start invisible, not gone. Colors that are
            // no longer listed, or names missing from colorsParameters, therefore leave an empty
            // slot that still takes space.
            colorCard1.setVisibility(View.INVISIBLE);
            colorCard2.setVisibility(View.INVISIBLE);
            colorCard3.setVisibility(View.INVISIBLE);
            colorCard4.setVisibility(View.INVISIBLE);
            colorCard5.setVisibility(View.INVISIBLE);
            colorsTextView.setVisibility(View.INVISIBLE);

            List<String> colorsList = new ArrayList<>();
            colorsList.addAll((List<String>) itemMap.get("colors"));
            // Only the first five colors get a swatch; from the sixth on, the label shows the
            // rest. For example, 7 colors fill color1 to color5 and show '+2'. Each swatch view is
            // found by building the id name 'color' plus the one-based index.
            for(int i=0;i<colorsList.size();i++){
                if(i>=5){
                    colorsTextView.setText("+"+(colorsList.size()-5));
                    colorsTextView.setVisibility(View.VISIBLE);
                    break;
                }

                CardView view = findViewById(getResources().getIdentifier("color"+(i+1), "id", getPackageName()));
                Map<String,Object> colorParameters = (Map<String, Object>) colorsParameters.get(colorsList.get(i));
                if(colorParameters!=null){
                    view.setCardBackgroundColor(Color.parseColor("#"+colorParameters.get("color").toString()));
                    view.setVisibility(View.VISIBLE);
                    // White gets a light-gray outline about 2dp wide with a 15dp corner radius.
                    // Both sizes are computed from the system display density.
                    if(colorParameters.get("color").toString().equals("ffffff")){
                        GradientDrawable shape =  new GradientDrawable();
                        shape.setColor(getResources().getColor(R.color.white));
                        shape.setCornerRadius(15*(Resources.getSystem().getDisplayMetrics().density));
                        shape.setStroke((int)(Resources.getSystem().getDisplayMetrics().density*2)	, getResources().getColor(R.color.lightGray));
                        view.setBackground(shape);
                    }

                }

            }

        }else{
            colorsLayout.setVisibility(View.GONE);
        }

        //sizes
        if(itemMap.get("tailor")==null||!Boolean.parseBoolean(itemMap.get("tailor").toString())){
            sizesLayout.setVisibility(View.GONE);
        }
        //delivery
        if(itemMap.get("delivery")==null||!Boolean.parseBoolean(itemMap.get("delivery").toString())){
            deliveryLayout.setVisibility(View.GONE);
        }
        //returns
        if(itemMap.get("returns")==null||!Boolean.parseBoolean(itemMap.get("returns").toString())){
            returnsLayout.setVisibility(View.GONE);
        }
        //if no colors, deliver, sizes, returns
        if(colorsLayout.getVisibility()==View.GONE&&sizesLayout.getVisibility()==View.GONE&&deliveryLayout.getVisibility()==View.GONE&&returnsLayout.getVisibility()==View.GONE){
            descriptionLayout.setVisibility(View.GONE);
        }

        //popularity
        if(itemMap.get("0-favourites")==null ||Integer.parseInt(itemMap.get("0-favourites").toString())<popularMinimum){
            // The popular badge needs at least popularMinimum favourites. The count sentence is
            // filled in from 3 favourites up. A count that is not an integer makes parseInt throw
            // NumberFormatException.
            popularLayout.setVisibility(View.GONE);
        }
        if(itemMap.get("0-favourites")!=null && Integer.parseInt(itemMap.get("0-favourites").toString())>2){
            if(itemType.equals("shopping")){
                favouritesTextView.setText(getResources().getString(R.string.added_to_shopping_list_1)+
                        itemMap.get("0-favourites").toString()+ getResources().getString(R.string.added_to_shopping_list_2));
            }else{
                favouritesTextView.setText(getResources().getString(R.string.added_to_wishlist_1)+itemMap.get("0-favourites").toString()+ getResources().getString(R.string.added_to_wishlist_2));
            }
        }

        //build related
        relatedList = new ArrayList<>();
        listView.setVisibility(View.GONE);
        purchasedButton.setVisibility(View.GONE);
        // Related tasks and payments and the purchased toggle appear only for shopping items
        // already on the event's list. The two fixed keys are what the related adapter receives.
        if(itemType.equals("shopping")&&isFavourite){
            //add related tasks and payments;
            relatedList.add("tasks");
            relatedList.add("payments");

            listView.setVisibility(View.VISIBLE);
            setupRelatedAdapter();

            //show purchased button
            purchasedButton.setVisibility(View.VISIBLE);
            utils.setButtonVisibilityForUser(purchasedButton,getBaseContext());
            //depending on mark as purchased or not
            purchasedButton.setText(R.string.Mark_as_purchased);
            // Any value other than 'purchased', including a missing field, leaves the label as
            // Mark as purchased.
            if(itemMap.get("purchased")!=null&&itemMap.get("purchased").toString().equals("purchased")){
                purchasedButton.setText(R.string.Mark_as_unpurchased);
            }
        }

        //link
        if(itemMap.get("url")!=null&&itemMap.get("url").toString().length()>0){
            // The share button is hidden together with the shop section when there is no 'url',
            // since sharing sends the url text.
            shopLayout.setVisibility(View.VISIBLE);
            shopShadow.setVisibility(View.VISIBLE);
        }else{
            shopLayout.setVisibility(View.GONE);
            shopShadow.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
        // By operator precedence this reads as (all three layouts gone) or (description visible).
        // In either case the popularity block loses its padding.
        if(popularLayout.getVisibility()==View.GONE&&favouritesLayout.getVisibility()==View.GONE&&shareLayout.getVisibility()==View.GONE ||descriptionLayout.getVisibility()==View.VISIBLE){
            popularityLayout.setPadding(0,0,0,0);
        }

        //show more button if the text is long
        moreButton.setVisibility(View.GONE);
        // Line and ellipsis counts exist only after the TextView has been laid out, so the check
        // runs in a posted runnable. The more button appears only when the last visible line is
        // ellipsized while the description is collapsed to 3 lines. Layout transitions are
        // installed after this check, so later visibility changes are animated.
        description.post(new Runnable() {
            @Override
            public void run() {
                Layout l = description.getLayout();
                if (l != null) {
                    int lines = l.getLineCount();
                    if (lines > 0)
                        if (l.getEllipsisCount(lines - 1) > 0){
                            if(description.getText().length()>0){
                                if(description.getMaxLines()==3){
                                    if(moreButton.getVisibility()!=View.VISIBLE){
                                        moreButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                    //animate the following layout changes
                    LayoutTransition layoutTransition = new LayoutTransition();
                    scrollView.setLayoutTransition(layoutTransition);
                    mainLL.setLayoutTransition(layoutTransition);
                    scrollRL.setLayoutTransition(layoutTransition);
                }

            }
        });
    }

    /**
     * Reads itemMap and the favourite flag from the intent, finds every view and wires the click
     * handlers, then applies fixed titles, fonts, rounded corners and icon tints. It must run
     * right after setContentView, because itemType and every view field come from here. An intent
     * without 'itemMap', or a map without 'type', fails on the first lines.
     */
    public void bindViews(){

        itemMap = (HashMap<String, Object>) getIntent().getSerializableExtra("itemMap");
        isFavouriteAtStart = isFavourite = (Boolean) getIntent().getBooleanExtra("isFavourite",false);
        itemType = itemMap.get("type").toString();

        scrollView = findViewById(R.id.scrollView);
        scrollRL = findViewById(R.id.scrollRL);
        backButton=findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        editButton=findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ItemAdd.class);
                // The editor gets a new top-level map carrying the current itemType, so adding
                // keys there does not change this screen's itemMap.
                HashMap<String, Object> item = new HashMap<>(itemMap);
                item.put("type",itemType);
                intent.putExtra("itemMap", item);
                startActivity(intent);
            }
        });

        mainLL=findViewById(R.id.mainLL);

        RelativeLayout imageRL = findViewById(R.id.frameRL);
        ConstraintLayout imageCL = findViewById(R.id.frameCL);
        frameLayout = findViewById(R.id.frameLayout);
        imageView =findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemView.this, ImagesGallery.class);
                ArrayList<String> list = new ArrayList<>() ;
                // The gallery receives only the single 'image' URL at index 0. A tap does nothing
                // when the item has no 'image'.
                if(itemMap.get("image")!=null) {
                    list.add(itemMap.get("image").toString());
                    intent.putExtra("imagesList",list);
                    intent.putExtra("imageNumber",0);
                    startActivity(intent);
                }
            }
        });
        imagesListView =findViewById(R.id.imagesListView);
        imagesListView.setHasFixedSize(true);
        imagesListView.setItemViewCacheSize(5);
        imagesListView.setDrawingCacheEnabled(true);
        imagesListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        imagesListView.setLayoutManager(imagesLayoutManager);
        counterCardView = findViewById(R.id.counterCardView);
        counterTextView = findViewById(R.id.counterTextView);

        favouriteButton =findViewById(R.id.favouriteButton);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavourite();
            }
        });

        title = findViewById(R.id.title);

        priceLayout = findViewById(R.id.priceLayout);
        fromTitle = findViewById(R.id.fromTitle);
        priceTextView = findViewById(R.id.priceTextView);
        priceInfoButton =findViewById(R.id.priceInfoButton);
        priceInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.showAlertToast(getResources().getString(R.string.The_final_price_depends_on_the_order_parameters_and_will_be_indicated_on_the_seller_s_website),getBaseContext());
            }
        });

        offerLayout = findViewById(R.id.offerLayout);
        offerButton =findViewById(R.id.offerButton);
        offerTitle = findViewById(R.id.offerTitle);

        description = findViewById(R.id.description);
        moreButton = findViewById(R.id.moreButton);//button to see more text
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // maxLines 3 is the collapsed state, and showItem tests for exactly 3. The value
                // 300 stands for expanded.
                if(description.getMaxLines()==3){
                    moreButton.setText(getString(R.string.Minimize));
                    description.setMaxLines(300);
                }else{
                    moreButton.setText(getString(R.string.Read_more));
                    description.setMaxLines(3);
                }
            }
        });
        descriptionLayout = findViewById(R.id.descriptionLayout);
        //colors
        colorsLayout = findViewById(R.id.colorsLayout);
        colorsTitle = findViewById(R.id.colorsTitle);
        colorCard1 =findViewById(R.id.color1);
        colorCard2 =findViewById(R.id.color2);
        colorCard3 =findViewById(R.id.color3);
        colorCard4 =findViewById(R.id.color4);
        colorCard5 =findViewById(R.id.color5);
        colorsTextView = findViewById(R.id.colorsTextView);
        //sizes
        sizesLayout = findViewById(R.id.sizesLayout);
        sizesTitle = findViewById(R.id.sizesTitle);
        sizesIconButton =findViewById(R.id.sizesIconButton);
        sizesTextView = findViewById(R.id.sizesTextView);
        sizesGuideButton = findViewById(R.id.sizesGuideButton);
        sizesGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSizeGuide();
            }
        });
        sizesGuideButton2 =findViewById(R.id.sizesGuideButton2);
        sizesGuideButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSizeGuide();
            }
        });
        //delivery
        deliveryLayout = findViewById(R.id.deliveryLayout);
        deliveryTitle = findViewById(R.id.deliveryTitle);
        deliveryIconButton =findViewById(R.id.deliveryIconButton);
        deliveryTextView = findViewById(R.id.deliveryTextView);
        //returns
        returnsLayout = findViewById(R.id.returnsLayout);
        returnsTitle = findViewById(R.id.returnsTitle);
        returnsIconButton =findViewById(R.id.returnsIconButton);
        returnsTextView = findViewById(R.id.returnsTextView);

        //popularity
        popularityLayout = findViewById(R.id.popularityLayout);
        popularLayout = findViewById(R.id.popularLayout);
        popularButton =findViewById(R.id.popularButton);
        popularTitle = findViewById(R.id.popularTitle);
        favouritesLayout = findViewById(R.id.favouritesLayout);
        favouritesTextView = findViewById(R.id.favouritesTextView);

        shareLayout = findViewById(R.id.shareLayout);
        //share and like buttons
        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> buttons = new ArrayList<>();
                buttons.add(getString(R.string.Invite));
                buttons.add("Share the link");
                new ActionSheet(ItemView.this,buttons)
                        .setTitle(getString(R.string.Share)+"\n\nChoose, how you want to share this item")//set message
                        .setCancelText(getString(R.string.Cancel))//set cancel button
                        .setTitleColor(Color.argb(255, 170, 170, 170))//set text color
                        .setCancelColor(Color.argb(255, 21, 125, 249))//set button text color
                        .setItemColor(Color.argb(255, 21, 125, 249))//set the first button text color
                        .setTitleFont(R.font.regular)//set font of message
                        .setCancelFont(R.font.regular)//set font cancel button
                        .setItemFont(R.font.demi)//set font of buttons
                        .show(new OnItemSelectedListener() {//set the listener
                            @Override
                            public void onItemSelected(String item, int position) {
                                // Position 0 opens the Passwords screen. Position 1 sends the
                                // item's url as plain text through a chooser, then records the
                                // share in analytics both as an event and as a user property named
                                // after itemType.
                                if(position==0){
                                    //invite
                                    Intent intent = new Intent(ItemView.this,Passwords.class);
                                    startActivity(intent);
                                }else if (position==1){
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, itemMap.get("url").toString());
                                    sendIntent.setType("text/plain");
                                    startActivity(Intent.createChooser(sendIntent, ""));

                                    analytics.logEvent(itemType+"_item_shared", null);
                                    analytics.setUserProperty(itemType+"_item_shared", "Yes");
                                }
                            }
                        });
            }
        });
        favouriteButton2 = findViewById(R.id.favouriteButton2);
        favouriteButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavourite();
            }
        });

        //related items
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);//remove scrollbar
        listView.setLayoutManager(tagsLayoutManager);

        //mark as purchased/unpurchased button
        purchasedButton = findViewById(R.id.purchasedButton);
        purchasedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current 'purchased' value decides which way the toggle goes. If the copy
                // references a task or a payment, the user must confirm first, because the message
                // says those will follow the change. Otherwise updatePurchased runs at once.
                // Nothing happens when there is no 'id'.
                if(itemMap.get("purchased")!=null&&itemMap.get("purchased").toString().equals("purchased")){
                    if(itemMap.get("id")!=null){
                        if((itemMap.get("referencedTask")!=null&&itemMap.get("referencedTask").toString().length()>0)||(itemMap.get("referencedPayment")!=null&&itemMap.get("referencedPayment").toString().length()>0)){
                            //tasks or payments referenced
                            //ask whether to continue

                            ArrayList<String> buttons = new ArrayList<>();
                            buttons.add(getString(R.string.Continue));
                            new ActionSheet(ItemView.this,buttons)
                                    .setTitle(getString(R.string.Mark_as_unpurchased)+"\n\n"+getString(R.string.All_related_tasks_and_payments_will_be_marked_not_completed_and_unpaid_))//set message
                                    .setCancelText(getString(R.string.Cancel))//set cancel button
                                    .setTitleColor(Color.argb(255, 170, 170, 170))//set text color
                                    .setCancelColor(Color.argb(255, 21, 125, 249))//set button text color
                                    .setItemColor(Color.argb(255, 21, 125, 249))//set the first button text color
                                    .setTitleFont(R.font.regular)//set font of message
                                    .setCancelFont(R.font.regular)//set font cancel button
                                    .setItemFont(R.font.demi)//set font of buttons
                                    .show(new OnItemSelectedListener() {//set the listener
                                        @Override
                                        public void onItemSelected(String item, int position) {
                                            if(position==0){
                                                //continue
                                                updatePurchased("not");
                                            }
                                        }
                                    });

                        }else{
                            //nothing referenced
                            updatePurchased("not");
                        }
                    }
                }else{
                    if(itemMap.get("id")!=null){
                        if((itemMap.get("referencedTask")!=null&&itemMap.get("referencedTask").toString().length()>0)||(itemMap.get("referencedPayment")!=null&&itemMap.get("referencedPayment").toString().length()>0)){
                            //tasks or payments referenced
                            //need to ask
                            ArrayList<String> buttons = new ArrayList<>();
                            buttons.add(getString(R.string.Continue));
                            new ActionSheet(ItemView.this,buttons)
                                    .setTitle(getString(R.string.Mark_as_purchased)+"\n\n"+getString(R.string.All_related_tasks_and_payments_will_be_marked_completed_and_paid_))//set message
                                    .setCancelText(getString(R.string.Cancel))//set cancel button
                                    .setTitleColor(Color.argb(255, 170, 170, 170))//set text color
                                    .setCancelColor(Color.argb(255, 21, 125, 249))//set button text color
                                    .setItemColor(Color.argb(255, 21, 125, 249))//set the first button text color
                                    .setTitleFont(R.font.regular)//set font of message
                                    .setCancelFont(R.font.regular)//set font cancel button
                                    .setItemFont(R.font.demi)//set font of buttons
                                    .show(new OnItemSelectedListener() {//set the listener
                                        @Override
                                        public void onItemSelected(String item, int position) {
                                            if(position==0){
                                                //continue
                                                updatePurchased("purchased");
                                            }
                                        }
                                    });

                        }else{
                            updatePurchased("purchased");
                        }
                    }
                }
            }
        });
        purchasedProgress = findViewById(R.id.purchasedPB);

        //shop button
        shopShadow = findViewById(R.id.shopShadow);
        shopLayout = findViewById(R.id.shopLayout);
        shopButton = findViewById(R.id.shopButton);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if amazon show two options - app and website
                if((itemMap.get("url").toString().contains("amazon.")||itemMap.get("url").toString().contains("amzn."))&&itemMap.get("shortUrl")!=null&&itemMap.get("shortUrl").toString().length()>0){
                    //show alert with buttons - amazon and website
                    ArrayList<String> buttons = new ArrayList<>();

                    buttons.add(getString(R.string.Amazon_app));
                    buttons.add(getString(R.string.Website));
                    new ActionSheet(ItemView.this,buttons)
                            .setTitle(getString(R.string.Go_to_store)+"\n\n"+getString(R.string.Choose_where_to_open_the_item))//set message
                            .setCancelText(getString(R.string.Cancel))//set cancel button
                            .setTitleColor(Color.argb(255, 170, 170, 170))//set text color
                            .setCancelColor(Color.argb(255, 21, 125, 249))//set button text color
                            .setItemColor(Color.argb(255, 21, 125, 249))//set the first button text color
                            .setTitleFont(R.font.regular)//set font of message
                            .setCancelFont(R.font.regular)//set font cancel button
                            .setItemFont(R.font.demi)//set font of buttons
                            .show(new OnItemSelectedListener() {//set the listener
                                @Override
                                public void onItemSelected(String item, int position) {
                                    DebugLog.logInfo(TAG,"position:"+position);
                                    if(position==0){
                                        //amazon app
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(itemMap.get("url").toString()));
                                        startActivity(intent);
                                    }else if (position==1){
                                        //website
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(itemMap.get("shortUrl").toString()));
                                        startActivity(intent);
                                    }
                                }
                            });

                }else{
                    if(itemMap.get("url")!=null&&itemMap.get("url").toString().length()>0){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(itemMap.get("url").toString()));
                        startActivity(intent);
                    }
                }
                // The link action and the analytics event are recorded on the tap, before any
                // choice is made in the sheet and whatever that choice is.
                recordItemAction("link");
                utils.logEvent(itemType+"_shop",analytics,getBaseContext());
            }
        });

        //like button
        favouriteLayout = findViewById(R.id.favouriteLayout);
        // For Arabic, the favourite layout is shifted 40 pixels along x.
        if(utils.getLanguage(getBaseContext()).equals("ar")){
            favouriteLayout.setTranslationX(40);
        }

        //adjust the texts
        colorsTitle.setText(getResources().getString(R.string.Colors)+":");
        sizesTitle.setText(getResources().getString(R.string.Sizes)+":");
        deliveryTitle.setText(getResources().getString(R.string.Delivery)+":");
        returnsTitle.setText(getResources().getString(R.string.Return)+":");

        favouriteButton2.setText("\u2764 "+getResources().getString(R.string.Add));

        //adjust font sizes
        utils.setFont(counterTextView,"bold", getBaseContext());
        utils.setFont(title,"demi", getBaseContext());
        utils.setFont(fromTitle,"regular", getBaseContext());
        utils.setFont(priceTextView,"regular", getBaseContext());
        utils.setFont(offerTitle,"demi", getBaseContext());
        utils.setFont(description,"regular", getBaseContext());
        utils.setFont(moreButton,"demi", getBaseContext());
        utils.setFont(colorsTitle,"regular", getBaseContext());
        utils.setFont(colorsTextView,"demi", getBaseContext());
        utils.setFont(sizesTitle,"regular", getBaseContext());
        utils.setFont(sizesTextView,"demi", getBaseContext());
        utils.setFont(sizesGuideButton,"demi", getBaseContext());
        utils.setFont(deliveryTitle,"regular", getBaseContext());
        utils.setFont(deliveryTextView,"demi", getBaseContext());
        utils.setFont(returnsTitle,"regular", getBaseContext());
        utils.setFont(returnsTextView,"demi", getBaseContext());
        utils.setFont(popularTitle,"demi", getBaseContext());
        utils.setFont(favouritesTextView,"regular", getBaseContext());
        utils.setFont(shareButton,"demi", getBaseContext());
        utils.setFont(favouriteButton2,"demi", getBaseContext());
        utils.setFont(purchasedButton,"demi", getBaseContext());
        utils.setFont(shopButton,"demi", getBaseContext());
        //set gesture for buttons
        utils.setRoundedButton(shareButton,15);
        utils.setRoundedButton(favouriteButton2,15);
        utils.setRoundedButton(purchasedButton,15);
        utils.setRoundedButton(shopButton,15);

        //set colors for icons
        priceInfoButton.setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.SRC_ATOP);
        offerButton.setColorFilter(getResources().getColor(R.color.heartColor), PorterDuff.Mode.SRC_ATOP);
        sizesIconButton.setColorFilter(getResources().getColor(R.color.buttonGreen), PorterDuff.Mode.SRC_ATOP);
        deliveryIconButton.setColorFilter(getResources().getColor(R.color.buttonGreen), PorterDuff.Mode.SRC_ATOP);
        returnsIconButton.setColorFilter(getResources().getColor(R.color.buttonGreen), PorterDuff.Mode.SRC_ATOP);
        popularButton.setColorFilter(getResources().getColor(R.color.orangeColor), PorterDuff.Mode.SRC_ATOP);

    }

    public void openSizeGuide(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_item_view);

        bindViews();//MUST BE BEFORE FURTHER METHODS TO BIND ALL VIEWS

        // Event number and user id come from the 'profile' preferences. listenToItem below builds
        // its path from eventNumber and firestore, so both must be set before it runs.
        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = profilePrefs.getString("eventNumber", "");
        userId = profilePrefs.getInt("userId", 0);
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();


        analytics = FirebaseAnalytics.getInstance(this);

        //get amazon and market country
        String country = utils.getEventString("amazonCountry", getBaseContext());
        String marketCountry = utils.getEventString("marketCountry", getBaseContext());

        // Prices are formatted for the app language with whole numbers only. The currency symbol,
        // code, rates and color table are read here so that showItem has them when the first
        // snapshot arrives.
        numberFormat = NumberFormat.getNumberInstance(new Locale(utils.getLanguage(getBaseContext())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        currencySymbol = utils.getEventString("currencySymbol",getBaseContext());
        currencyCode = utils.getEventString("currencyCode",getBaseContext());
        currenciesRates = utils.getEventMap("currenciesRates",getBaseContext());
        colorsParameters = utils.getEventMap("colorsParameters",getBaseContext());

        // Replaces the default threshold of 10 with the event's 'popularChoice' setting.
        popularMinimum = utils.getEventInt("popularChoice",getBaseContext());

        // Attaches the first listener. The screen content is drawn only when the first snapshot
        // arrives, after the rest of onCreate has finished.
        listenToItem();

        counterCardView.setVisibility(View.INVISIBLE);//counter
        if(itemMap.get("images")!=null){

            snapHelper.attachToRecyclerView(imagesListView);
            // When scrolling settles, the snapped view's adapter position becomes imageIndex and
            // the counter text. When the user starts a drag, 'itemImageScrolled' is stored as 1,
            // which stops future slideshows in onResume, and pending steps are cancelled.
            imagesListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    //stop the slideshow once the user drags the images
                    if(newState==RecyclerView.SCROLL_STATE_IDLE){
                        //update the counter with the snapped image position

                        View snappedView = snapHelper.findSnapView(imagesLayoutManager);
                        if(snappedView!=null){
                            imageIndex = imagesLayoutManager.getPosition(snappedView);
                            counterTextView.setText((imageIndex+1)+"/"+imageUrls.size());
                        }

                    }else if(newState==RecyclerView.SCROLL_STATE_DRAGGING){

                        utils.putEventInt("itemImageScrolled",1, getBaseContext());
                        if(slideHandler!=null){
                            slideHandler.removeCallbacksAndMessages(null);
                        }
                    }
                }
            });

            // Uses the 'images' list unless it is null, empty or its first URL is empty. In those
            // cases the carousel shows only 'image', which must then be present. The counter card
            // is hidden when there is a single image.
            imageUrls = (List<String>)itemMap.get("images");
            if(imageUrls==null||imageUrls.size()==0|| imageUrls.get(0).length()==0){
                imageUrls = new ArrayList<>();
                imageUrls.add(itemMap.get("image").toString());
            }
            setupImagesAdapter();

            counterTextView.setText(1+"/"+imageUrls.size());
            counterCardView.setVisibility(View.VISIBLE);
            if(imageUrls.size()==1){
                counterCardView.setVisibility(View.GONE);
            }

        }

        // A ratio other than 1 becomes the ConstraintLayout rule 'H,1:ratio', which sets the
        // frame's height from its width. For example, ratio 1.5 gives 'H,1:1.5', a frame 1.5 times
        // as tall as it is wide. The change is applied in a runnable posted to the frame.
        if(itemMap.get("ratio")!=null&&Double.parseDouble(itemMap.get("ratio").toString())!=1){
            ratio = Double.parseDouble(itemMap.get("ratio").toString());
            //set the ratio
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) frameLayout.getLayoutParams();
                    lp.dimensionRatio = "H,1:"+ratio;
                    frameLayout.setLayoutParams(lp);
                }
            });

        }

        // Only shopping items with a non-empty 'initialUrl' call the 'getReferencedUrlForItem'
        // callable. Its result is only logged, and itemMap is not changed. The request reads 'id'
        // with toString, so the item must carry one.
        if(itemMap.get("initialUrl")!=null&&itemMap.get("initialUrl").toString().length()>0&&itemType.equals("shopping")){
            //get the url dynamically, only for shopping (for wishlist - use url)
            //call cloud function here
            Map<String, Object> data = new HashMap<>();
            data.put("eventNumber", eventNumber);
            data.put("type", itemType);
            data.put("itemId", itemMap.get("id").toString());

            functions.getHttpsCallable("getReferencedUrlForItem").call(data).continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {

                    // This continuation runs on either success or failure, but if the task
                    // has failed then getResult() will throw an Exception which will be
                    // propagated down.
                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                    return result;
                }
            }).addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                @Override
                public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                    if (!task.isSuccessful()) {
                        DebugLog.logInfo(TAG,"!task: "+task.getException());
                        Exception e = task.getException();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            FirebaseFunctionsException.Code code = ffe.getCode();
                            Object details = ffe.getDetails();
                            DebugLog.logInfo(TAG,"login exc: "+details);
                        }
                    }else{
                        HashMap<String, Object> result = task.getResult();
                        DebugLog.logInfo(TAG,"result: "+result);
                    }
                }
            });
        }





        // The edit button is adjusted again when the first snapshot runs showItem, which also
        // hides it for catalog items.
        utils.setImageButtonVisibilityForUser(editButton,getBaseContext());//edit and add button, from catalog
        utils.setImageButtonVisibilityForUser(favouriteLayout,getBaseContext());//edit and add button, from catalog

        utils.setImmersiveUi(getWindow());

        //adjust input for the fullscreen mode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The screen name includes itemType, so shopping and registry views are logged separately.
        utils.logScreenOpen(itemType+"ItemView",analytics,getBaseContext());


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        if(slideHandler!=null){
            slideHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        //if the images were manually scrolled then don't start the slideshow
        if(utils.getEventInt("itemImageScrolled", getBaseContext())!=1){
            // Slideshow
            slideHandler = new Handler();
            slideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advanceImage();
                }
            }, FLIP_INTERVAL_TIME_MS);
        }

    }
}
