/*
 * Lists notes in the Notes activity. A map whose type is header gets the search field, and any
 * other map gets a note card with a category icon, title, text, date and an optional image
 * preview. The adapter calls into the hosting Notes activity for filtering, refreshing, note
 * titles, the date format and its picassoTargets list, so the Context must be a Notes instance.
 * Tapping a note opens the Note activity with the note map as an extra. Preview images load
 * through Picasso into Targets kept in the activity's list until their load ends.
 */
package com.mivedor.wedding.planner.organizer.Inspiration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Note maps and header maps, in display order. Note maps are read for color, icon, notes, date
     * (a Firestore Timestamp) and images (a list of URL strings), and are also passed to
     * getNoteTitle.
     */
    private List<Map<String, Object>> items = null;

    String TAG = "NotesAdapter";

    CommonUtils helper = new CommonUtils();
    Context context;

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        EditText searchEditText;

        public SearchViewHolder(View parent) {
            super(parent);

            cardView = parent.findViewById(R.id.cardView);
            searchEditText = parent.findViewById(R.id.searchEditText);

            searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action is handled. Non-empty text hides the keyboard and
                    // filters the notes by that text, and empty text restores the full list
                    // through refreshNotesList. Returning false leaves the action unconsumed, so
                    // the platform's default handling still runs.
                    if(actionId== EditorInfo.IME_ACTION_DONE){
                        if(searchEditText.getText().toString().length()>0){
                            //close keyboard
                            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(),0);

                            ((Notes)context).filterNotes(searchEditText.getText().toString());
                        }else{
                            ((Notes)context).refreshNotesList();
                        }
                    }
                    return false;
                }
            });

            ImageView searchIcon = parent.findViewById(R.id.searchIcon);
        }
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageButton categoryButton;
        TextView title;
        TextView note;
        TextView date;
        CardView imagesCardView;
        ImageView imagesView;
        TextView imagesTitle;
        Target imageTarget;

        public NoteViewHolder(View parent) {
            super(parent);

            container = parent.findViewById(R.id.view);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Notes open only when userId is not 1 and the holder still has a position.
                    // The map is cast to HashMap so it can travel as a Serializable extra, which
                    // requires the stored map to be a HashMap.
                    if(((Notes)context).userId!=1&&getAdapterPosition()!=-1){
                        Intent intent = new Intent(context, Note.class);
                        intent.putExtra("noteMap",(HashMap) items.get(getAdapterPosition()));
                        context.startActivity(intent);
                    }
                }
            });

            categoryButton = parent.findViewById(R.id.categoryButton);
            title = parent.findViewById(R.id.title);
            note = parent.findViewById(R.id.note);
            date = parent.findViewById(R.id.date);
            imagesCardView = parent.findViewById(R.id.imagesCardView);
            imagesView = parent.findViewById(R.id.imagesView);
            imagesTitle = parent.findViewById(R.id.imagesTitle);
        }
    }

    /**
     * Stores the context for the Notes casts in click and bind code, and keeps the given list
     * reference itself.
     */
    public NotesAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.items = data;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    // General methods for setting up the list
    public void setItems(List<Map<String, Object>> items) {
        // Replaces the list and asks for a full rebind.
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Uses the same numbering as onCreateViewHolder: 2 only when type is header, and 1 otherwise,
     * including when type is null.
     */
    @Override
    public int getItemViewType(int position) {
        // Case for an item
        if (items.get(position).get("type") == null||!items.get(position).get("type").toString().equals("header")) {
            return 1;
        }
        // Case for a header
        else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Note row
        if(holder.getItemViewType()==1) {
            DebugLog.logInfo(TAG,"note:" + String.valueOf(items.get(position)));
            NoteViewHolder viewHolder = (NoteViewHolder)holder;
            // The color is hex digits without the hash, so 3a7bd5 becomes #3a7bd5. The icon value
            // must be present, since toString is called on it.
            viewHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            viewHolder.categoryButton.setImageResource(helper.getIconResId(items.get(position).get("icon").toString(), context));
            viewHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
            viewHolder.title.setText(((Notes)context).getNoteTitle(items.get(position)));
            viewHolder.note.setText(helper.getLocalizedText(items.get(position).get("notes"),context));

            // A note with empty text hides the text view so the card collapses. Both branches set
            // visibility, because a reused holder may carry the previous state.
            if(viewHolder.note.getText().toString().length()==0){
                viewHolder.note.setVisibility(View.GONE);
            }
            else{
                viewHolder.note.setVisibility(View.VISIBLE);
            }

            // The date must hold a Firestore Timestamp. It is converted to a Date and formatted
            // with the activity's shared dateFormat.
            Date date = ((Timestamp)items.get(position).get("date")).toDate();
            viewHolder.date.setText(((Notes)context).dateFormat.format(date));

            // Both image views start hidden on each bind; only a note with images shows them again
            // below.
            viewHolder.imagesView.setVisibility(View.GONE);
            viewHolder.imagesTitle.setVisibility(View.GONE);

            // Cancel any pending image load from this holder's previous binding.
            if(viewHolder.imageTarget!=null){
                Picasso.get().cancelRequest(viewHolder.imageTarget);
                if(((Notes) context).picassoTargets!=null){
                    ((Notes) context).picassoTargets.remove(viewHolder.imageTarget);
                }
                // Clearing the field means a note without images leaves nothing to cancel on the
                // next bind.
                viewHolder.imageTarget = null;
            }

            // Unchecked cast: images is expected to be a list of URL strings, or absent.
            List<String> images = (List<String>)items.get(position).get("images");
            if(images!=null&&images.size()>0) {

                //set image
                Target imageTarget = new Target() {
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        int emptyImageId = context.getResources().getIdentifier("emptyphoto", "drawable", context.getPackageName());
                        try{
                            Drawable errorImage = context.getResources().getDrawable(emptyImageId);
                            viewHolder.imagesView.setImageDrawable(errorImage);
                        }catch(OutOfMemoryError err){
                            DebugLog.logInfo(TAG,"bitmap failed e:"+err);
                        }

                        //remove this from the activity's list of image targets
                        if(((Notes) context).picassoTargets!=null){
                            ((Notes) context).picassoTargets.remove(this);
                        }
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        viewHolder.imagesView.setImageDrawable(drawable);

                        //remove this from the activity's list of image targets
                        if(((Notes) context).picassoTargets!=null){
                            ((Notes) context).picassoTargets.remove(this);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // The holder and the activity list both keep strong references, so Picasso's
                // weakly held Target survives until its callback removes it from the list.
                viewHolder.imageTarget = imageTarget;

                //keep a reference to this target in the activity's list of image targets
                if(((Notes) context).picassoTargets!=null) {
                    ((Notes) context).picassoTargets.add(imageTarget);
                }

                // The preview uses the last URL in the list; with three images, the third one
                // loads. A null or empty last entry starts no load.
                if(images.get(images.size()-1)!=null&&images.get(images.size()-1).length()>0){
                    Picasso.get().load(images.get(images.size()-1)).into(imageTarget);
                }

                viewHolder.imagesView.setVisibility(View.VISIBLE);

                // With more than one image the count is shown, for example 3 for three images. A
                // single image shows no count.
                if(images.size()>1){
                    viewHolder.imagesTitle.setText(String.valueOf(images.size()));
                    viewHolder.imagesTitle.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder.imagesTitle.setVisibility(View.GONE);
                }

                viewHolder.imagesCardView.setVisibility(View.VISIBLE);
            }
            else{
                viewHolder.imagesCardView.setVisibility(View.GONE);
            }
        }
        // Search header
        else if(holder.getItemViewType()==2){
            SearchViewHolder viewHolder = (SearchViewHolder)holder;

            // The search card is made invisible, still taking its space, only when notesList is
            // non-null and empty. A null list shows the card.
            if(((Notes)context).notesList!=null&&((Notes)context).notesList.size()==0){
                viewHolder.cardView.setVisibility(View.INVISIBLE);
            }
            else{
                viewHolder.cardView.setVisibility(View.VISIBLE);
            }

            helper.setFont(viewHolder.searchEditText,"regular",context);
        }
    }
    /**
     * Any type other than 2 gets a note row, matching the numbering in getItemViewType.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Note row
        if(viewType!=2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notes_item, parent, false);
            return new NoteViewHolder(view);
        }
        // Search header
        else {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.notes_item_header, parent, false);
            return new SearchViewHolder(view);
        }
    }
}
