/*
 * Feeds a RecyclerView on the Seating screen from one list of row maps, where each row's "type"
 * value picks a layout: search header, table card, title row, kids summary, empty-list prompt or
 * guest row. The adapter reads and changes the Seating context's shared guests, tables and
 * tablesList, so the context must be a Seating instance. A guest row's button opens a sheet of
 * tables with room, askKidsSameTable may ask about kids, and assignGuestToTable saves the guest
 * list to Firestore. Table arrows call moveTable to swap neighbors and save the tables document.
 * Each save is followed by a call to refreshList on the Seating context.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class SeatingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tag passed to DebugLog when a Firestore update fails.
     */
    String logTag = "SeatingAdapter";
    /**
     * Rows shown, in order. Each map carries a "type" key (or none, for guest rows) plus the
     * fields its layout reads, such as title, size, guestsCount, shape and guests for tables. May
     * be null, in which case the list shows no rows.
     */
    private List<Map<String,Object>> items = null;
    /**
     * Cast to Seating throughout for the shared lists, Firestore and flags, so any other Context
     * fails with ClassCastException on first use.
     */
    Context context;
    CommonUtils uiHelper;

    /**
     * Keeps the given list by reference, so later changes to that list show after a notify call.
     */
    public SeatingAdapter(Context context, List<Map<String, Object>> items) {
        this.uiHelper = new CommonUtils();
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    /**
     * Entry point after a table is picked for a guest. With kids > 0 it asks whether they sit at
     * the same table and passes the answer on. With 0 or fewer kids it assigns straight away with
     * kidsSameTable false.
     */
    public void askKidsSameTable(final String guestId, final String tableId, final int kids) {
        if (kids > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(((Seating) context), R.style.AlertDialogCustom));
            alert.setTitle(context.getString(R.string.Cancel));
            alert.setMessage(context.getString(R.string.This_guest_has_kids__Do_you_want_to_sit_them_at_the_same_table_as_guests_));
            // Not cancelable, so the dialog closes only through Yes or No, and each of them runs
            // the assignment.
            alert.setCancelable(false);
            alert.setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    assignGuestToTable(guestId, tableId, kids, false);
                }
            });
            alert.setPositiveButton(context.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    assignGuestToTable(guestId, tableId, kids, true);
                }
            });
            alert.create().show();
        } else {
            assignGuestToTable(guestId, tableId, kids, false);
        }
    }

    /**
     * Finds the guest by id in the Seating guests list, sets its "table" and "kidsSameTable"
     * values, then saves the whole list. When kids come to the same table, the target table is
     * first checked for room; a failed check shows a toast and skips both the change and the save.
     * An id that matches no guest changes nothing but still saves and refreshes.
     */
    public void assignGuestToTable(String guestId, String tableId, int kids, boolean kidsSameTable) {
        boolean kidsTableOk = true;
        for (int i = 0; i< ((Seating) context).guests.size(); i++) {
            if (((Seating) context).guests.get(i).get("id").toString().equals(guestId)) {
                Map<String,Object> newGuest = ((Seating) context).guests.get(i);
                // Only the kids-same-table case is checked here. Room for the guest and plus-ones
                // was already tested when GuestViewHolder built the table list.
                if (kids > 0 && kidsSameTable) {
                    boolean isTableFull = false;
                    for (int h = 0; h < ((Seating) context).tables.size(); h++) {
                        if (((Seating) context).tables.get(h).get("id").toString().equals(tableId)) {
                            // The table is full when the seats needed exceed size: the current
                            // guestsCount, one for the guest, their plus-ones and kids. Example:
                            // size 10, guestsCount 6, guests 2, kids 2 gives 11 > 10, so it is
                            // full; with 1 kid the total is 10, which fits.
                            if (Integer.parseInt(((Seating) context).tables.get(h).get("size").toString()) < Integer.parseInt(((Seating) context).tables.get(h).get("guestsCount").toString()) +1 + Integer.parseInt(newGuest.get("guests").toString()) + kids) {
                                isTableFull = true;
                            }
                            // Table ids are matched once. If no table has tableId, isTableFull
                            // stays false and the guest is assigned.
                            break;
                        }
                    }
                    if (isTableFull) {
                        uiHelper.showAlertToast(context.getString(R.string.These_guests_cannot_be_added_to_this_table_because_its_capacity_will_be_exceeded), context);
                        kidsTableOk = false;
                        // Leaves the guest loop before the puts below, so the guest map keeps its
                        // old table.
                        break;
                    }
                }
                // This map is the one held in the guests list, so these puts change the shared
                // list in place.
                newGuest.put("table", tableId);
                newGuest.put("kidsSameTable", kidsSameTable);
                ((Seating) context).guests.set(i, newGuest);
                break;
            }
        }
        // Writes the whole guests list into the "list" field of
        // events/event<eventNumber>/guests/list. Success does nothing and failure is only logged.
        // refreshList runs right after the update is started, not in a callback, so the screen
        // shows the local list without waiting for the write.
        if (kidsTableOk) {
            ((Seating) context).firestore
                    .collection("events")
                    .document("event" + ((Seating) context).eventNumber)
                    .collection("guests")
                    .document("list")
                    .update("list", ((Seating) context).guests)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            DebugLog.logWarning(logTag, "Error updating document", e);
                        }
                    });
            ((Seating) context).refreshList();
        }
    }

    /**
     * Replaces the row list and redraws every row, since no finer change notice is sent.
     */
    public void setItems(List<Map<String,Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null items list counts as zero rows, so getItemViewType and onBindViewHolder are not
        // called for it.
        return items != null ? items.size() : 0;
    }

    /**
     * Maps the row's "type" string to a view type: table 1, guestsTitle 2, kidsTitle 3,
     * emptyGuestList 5, header 6. A missing type or any other string gives 4, the guest row, so
     * guest maps need no type key. onCreateViewHolder and onBindViewHolder branch on the same
     * numbers.
     */
    @Override
    public int getItemViewType(int listposition) {
        if (items.get(listposition).get("type") != null) {
            if (items.get(listposition).get("type").toString().equals("table")) {
                return 1;
            } else if (items.get(listposition).get("type").toString().equals("guestsTitle")) {
                return 2;
            } else if (items.get(listposition).get("type").toString().equals("kidsTitle")) {
                return 3;
            } else if (items.get(listposition).get("type").toString().equals("emptyGuestList")) {
                return 5;
            } else if (items.get(listposition).get("type").toString().equals("header")) {
                return 6;
            }
        }
        return 4;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int listPosition) {

        // Binds a table card from its row map. guestsCount, size and each guest's "guests" value
        // must parse as ints, or parseInt throws.
        if (holder.getItemViewType() == 1) { // Table
            TableViewHolder tableHolder = (TableViewHolder) holder;
            tableHolder.titleTextView.setText(items.get(listPosition).get("title").toString());
            // Shows guestsCount against size, joined by three localized pieces of text.
            tableHolder.sizeTextView.setText(context.getString(R.string.seatingnumbers1) + items.get(listPosition).get("guestsCount") + context.getString(R.string.seatingnumbers2) + items.get(listPosition).get("size") + context.getString(R.string.seatingnumbers3));
            // Gray by default, green when exactly full, red when over. Example: 8 of 8 is green, 9
            // of 8 is red, 5 of 8 stays gray.
            tableHolder.sizeTextView.setTextColor(context.getResources().getColor(R.color.lightGray));
            if (Integer.parseInt(items.get(listPosition).get("guestsCount").toString()) == Integer.parseInt(items.get(listPosition).get("size").toString())) {
                tableHolder.sizeTextView.setTextColor(context.getResources().getColor(R.color.green));
            } else if (Integer.parseInt(items.get(listPosition).get("guestsCount").toString()) > Integer.parseInt(items.get(listPosition).get("size").toString())) {
                tableHolder.sizeTextView.setTextColor(context.getResources().getColor(R.color.red));
            }
            // A shape other than the four listed leaves the image view with whatever it showed
            // before.
            if (items.get(listPosition).get("shape").toString().equals("circle")) {
                tableHolder.typeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.tablecircle));
            } else if (items.get(listPosition).get("shape").toString().equals("square")) {
                tableHolder.typeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.tablesquare));
            } else if (items.get(listPosition).get("shape").toString().equals("rectangle")) {
                tableHolder.typeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.tablerectangle));
            } else if (items.get(listPosition).get("shape").toString().equals("oneside")) {
                tableHolder.typeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.tableoneside));
            }
            // The guests value must be a list of maps, and each map needs status, name and guests
            // keys.
            List<Map<String,Object>> guestsList = (List<Map<String,Object>>) items.get(listPosition).get("guests");
            SpannableStringBuilder builder = new SpannableStringBuilder();
            for (int i = 0; i < guestsList.size(); i++) {
                // Every entry after the first starts on a new line, so the text has no leading or
                // trailing line break.
                String symbol = "\n\u2022 ";
                if (i == 0) {
                    symbol = "\u2022 ";
                }
                SpannableString dash = new SpannableString(symbol);
                // Only the bullet is tinted by RSVP status: confirmed or confirmedGuest green,
                // invited yellow, declined or declinedGuest red, anything else light gray. The
                // name that follows always uses dark text.
                if (guestsList.get(i).get("status").toString().equals("confirmed") || guestsList.get(i).get("status").toString().equals("confirmedGuest")) {
                    dash.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.buttonGreen)), 0, dash.length(), 0);
                } else if (guestsList.get(i).get("status").toString().equals("invited")) {
                    dash.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.yellow)), 0, dash.length(), 0);
                } else if (guestsList.get(i).get("status").toString().equals("declined") || guestsList.get(i).get("status").toString().equals("declinedGuest")) {
                    dash.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), 0, dash.length(), 0);
                } else {
                    dash.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.lightGrayColor)), 0, dash.length(), 0);
                }

                builder.append(dash);

                String guestName = guestsList.get(i).get("name").toString();
                // Builds the label as the name, then " +N" for plus-ones, then the kids text.
                // Example: name Anna, guests 2 and 1 kid seated together gives "Anna +2, +"
                // followed by rsvpkids1, 1 and rsvpkids2. With guests 0 the comma is dropped.
                if (Integer.parseInt(guestsList.get(i).get("guests").toString()) > 0) {
                    guestName = guestName + " +" + Integer.parseInt(guestsList.get(i).get("guests").toString());
                }
                // Kids are listed under a table only when kidsSameTable is true for that guest;
                // kids without that flag are not named here.
                if (guestsList.get(i).get("kids") != null && Integer.parseInt(guestsList.get(i).get("kids").toString()) > 0 && guestsList.get(i).get("kidsSameTable") != null && Boolean.parseBoolean(guestsList.get(i).get("kidsSameTable").toString())) {
                    if (Integer.parseInt(guestsList.get(i).get("guests").toString()) > 0) {
                        guestName = guestName + ", +" + context.getString(R.string.rsvpkids1) + Integer.parseInt(guestsList.get(i).get("kids").toString()) + context.getString(R.string.rsvpkids2);
                    } else {
                        guestName = guestName + " +" + context.getString(R.string.rsvpkids1) + Integer.parseInt(guestsList.get(i).get("kids").toString()) + context.getString(R.string.rsvpkids2);
                    }
                }
                SpannableString name = new SpannableString(guestName);
                name.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.darkText)), 0, name.length(), 0);

                builder.append(name);
            }

            tableHolder.guestsTextView.setText(builder, TextView.BufferType.SPANNABLE);

            // The empty text is set on each bind but shown only for a table with no guests, where
            // the guest text is also cleared.
            tableHolder.emptyTextView.setText(context.getString(R.string.No_guests_at_the_table));
            if (guestsList.size() == 0) {
                tableHolder.guestsTextView.setText("");
                tableHolder.emptyTextView.setVisibility(View.VISIBLE);
            } else {
                tableHolder.emptyTextView.setVisibility(View.GONE);
            }

            // Sort mode hides the guest list and the empty text, and shows up/down arrows instead.
            // Row 0 is the search header, so the first table (row 1) has no up arrow and the last
            // table (row tables.size()) has no down arrow.
            if (((Seating) context).sortEnabled) {
                if (listPosition == 1) {
                    tableHolder.upLayout.setVisibility(View.GONE);
                    tableHolder.downLayout.setVisibility(View.VISIBLE);
                } else if (listPosition == ((Seating) context).tables.size()) {
                    tableHolder.downLayout.setVisibility(View.GONE);
                    tableHolder.upLayout.setVisibility(View.VISIBLE);
                } else {
                    tableHolder.downLayout.setVisibility(View.VISIBLE);
                    tableHolder.upLayout.setVisibility(View.VISIBLE);
                }
                tableHolder.emptyTextView.setVisibility(View.GONE);
                tableHolder.guestsTextView.setText("");
            } else {
                tableHolder.downLayout.setVisibility(View.GONE);
                tableHolder.upLayout.setVisibility(View.GONE);
            }

            uiHelper.setFont(tableHolder.titleTextView, "demi", context);
            uiHelper.setFont(tableHolder.sizeTextView, "demi", context);
            uiHelper.setFont(tableHolder.guestsTextView, "regular", context);
            uiHelper.setFont(tableHolder.emptyTextView, "demi", context);
        } else if (holder.getItemViewType() == 2) { // Guests without seats title
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.title.setText(context.getString(R.string.Guests_without_a_table));
            uiHelper.setFont(titleHolder.title, "recoleta-m", context);
        } else if (holder.getItemViewType() == 3) { // Kids title
            KidsViewHolder kidsHolder = (KidsViewHolder) holder;
            // kidsCount comes from the Seating context, not from this row's map.
            kidsHolder.kidsTextView.setText(context.getString(R.string.tablekids1) + ((Seating) context).kidsCount + context.getString(R.string.tablekids2));
            uiHelper.setFont(kidsHolder.kidsTextView, "regular", context);
        } else if (holder.getItemViewType() == 5) {
            EmptyListViewHolder emptyHolder = (EmptyListViewHolder) holder;
            emptyHolder.emptyTextView.setText(context.getString(R.string.Your_guest_list_is_empty__Add_first_guest_to_it_));
            emptyHolder.emptyButton.setText(context.getString(R.string.Guest_list));
            uiHelper.setFont(emptyHolder.emptyTextView, "regular", context);
            uiHelper.setFont(emptyHolder.emptyButton, "demi", context);
        } else if (holder.getItemViewType() == 6) { // Header
            SearchHeaderViewHolder searchHeaderViewHolder = (SearchHeaderViewHolder) holder;
            // The search box stays visible unless the tables list exists and is empty. INVISIBLE
            // keeps its space in the layout.
            if (((Seating) context).tables == null || ((Seating) context).tables.size() > 0) {
                searchHeaderViewHolder.searchLayout.setVisibility(View.VISIBLE);
            } else {
                searchHeaderViewHolder.searchLayout.setVisibility(View.INVISIBLE);
            }
            uiHelper.setFont(searchHeaderViewHolder.searchEditText, "regular", context);
        } else { // Guest
            GuestViewHolder guestHolder = (GuestViewHolder) holder;
            // Status "none" is gray with a question icon, invited is yellow, declined or
            // declinedGuest is red, and confirmed or confirmedGuest is green. Any other status
            // leaves the circle as it was last bound.
            if (items.get(listPosition).get("status").toString().equals("none")) {
                guestHolder.circleButton.setBackgroundColor(context.getResources().getColor(R.color.lightGrayColor));
                guestHolder.circleButton.setImageResource(R.drawable.questioncircled);
            } else if (items.get(listPosition).get("status").toString().equals("invited")) {
                guestHolder.circleButton.setBackgroundColor(context.getResources().getColor(R.color.yellow));
                guestHolder.circleButton.setImageResource(R.drawable.invitations);
            } else if (items.get(listPosition).get("status").toString().equals("declined") || items.get(listPosition).get("status").toString().equals("declinedGuest")) {
                guestHolder.circleButton.setBackgroundColor(context.getResources().getColor(R.color.red));
                guestHolder.circleButton.setImageResource(R.drawable.undonecircled);
            } else if (items.get(listPosition).get("status").toString().equals("confirmed") || items.get(listPosition).get("status").toString().equals("confirmedGuest")) {
                guestHolder.circleButton.setBackgroundColor(context.getResources().getColor(R.color.buttonGreen));
                guestHolder.circleButton.setImageResource(R.drawable.donecircled);
            }

            String guests = items.get(listPosition).get("name").toString();
            if (Integer.parseInt(items.get(listPosition).get("guests").toString()) > 0) {
                guests = guests + " +" + Integer.parseInt(items.get(listPosition).get("guests").toString());
            }
            // Unlike the table card, kids are shown here whenever kids is above zero, whatever
            // kidsSameTable says.
            if (items.get(listPosition).get("kids") != null && Integer.parseInt(items.get(listPosition).get("kids").toString()) > 0) {
                if (Integer.parseInt(items.get(listPosition).get("guests").toString()) > 0) {
                    guests = guests + ", +" + context.getString(R.string.rsvpkids1) + Integer.parseInt(items.get(listPosition).get("kids").toString()) + context.getString(R.string.rsvpkids2);
                } else {
                    guests = guests + " +" + context.getString(R.string.rsvpkids1) + Integer.parseInt(items.get(listPosition).get("kids").toString()) + context.getString(R.string.rsvpkids2);
                }
            }
            guestHolder.name.setText(guests);
            // The button always reads Table on this screen, whatever the guest's status.
            guestHolder.statusButton.setText(context.getString(R.string.Table));

            uiHelper.setFont(guestHolder.name, "regular", context);
            uiHelper.setFont(guestHolder.statusButton, "demi", context);
            uiHelper.setRoundedButton(guestHolder.statusButton, 15);
            uiHelper.setButtonVisibilityForUser(guestHolder.statusButton, context);

            // The forward arrow is hidden on every guest row in this list.
            guestHolder.forward.setVisibility(View.GONE);
            guestHolder.forward.setImageResource(R.drawable.forward);
            // Tints the circle icon white over its status-colored background.
            guestHolder.circleButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Inflates one layout per view type from getItemViewType. Anything other than 1, 2, 3, 5 or 6
     * gets the guest layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == 1) { //table
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.seating_item_table, parent, false);
            return new TableViewHolder(v);
        } else if (viewType == 2) { //guests without table title
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_title, parent, false);
            return new TitleViewHolder(v);
        } else if (viewType == 3) { //kids
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.seating_item_kids, parent, false);
            return new KidsViewHolder(v);
        } else if (viewType == 5) { //empty list
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.seating_item_empty, parent, false);
            return new EmptyListViewHolder(v);
        } else if (viewType == 6) { //header
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.seating_item_header, parent, false);
            return new SearchHeaderViewHolder(v);
        } else { //guest
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.guests_item, parent, false);
            return new GuestViewHolder(v);
        }
    }

    /**
     * Moves the table at adapter row position one place up or down. It finds the table's map in
     * tablesList by id, swaps its "number" with the neighbor's, swaps their places, then saves
     * tablesList. Example: A (number 1) at index 0 and B (number 2) at index 1; moving B up gives
     * B number 1 at index 0 and A number 2 at index 1. Any move string other than "down" is
     * treated as up.
     */
    public void moveTable(String move, int position) {
        // Runs only when userId is not 1 and the tables list exists. With the header at row 0, the
        // last table's row equals tables.size(), so that row still passes.
        if (((Seating) context).userId != 1 && ((Seating) context).tables != null && ((Seating) context).tables.size() >= position) {
            String cardId = items.get(position).get("id").toString();
            for (int i = 0; i < ((Seating) context).tablesList.size(); i++) {
                if (((Seating) context).tablesList.get(i).get("id").toString().equals(cardId)) {
                    Map<String, Object> tableInfo = ((Seating) context).tablesList.get(i);

                    if (move.equals("down")) {
                        // The down bound is checked against i, the index of the neighbor taken at
                        // i + 1 in tablesList (the row position is one more, after the search header).
                        if (i < ((Seating) context).tablesList.size() - 1) {
                            Map<String, Object> anotherTableInfo = ((Seating) context).tablesList.get(i + 1);
                            int number = Integer.parseInt(tableInfo.get("number").toString());

                            tableInfo.put("number", anotherTableInfo.get("number"));
                            anotherTableInfo.put("number", number);
                            ((Seating) context).tablesList.set(i, anotherTableInfo);
                            ((Seating) context).tablesList.set(i + 1, tableInfo);
                        } else {
                            // The table is already last, so the method leaves the loop without a
                            // save or refresh.
                            break;
                        }
                    } else {
                        // At index 0 there is no table above, so the move stops without a save.
                        if (i > 0) {
                            Map<String, Object> anotherTableInfo = ((Seating) context).tablesList.get(i - 1);

                            int number = Integer.parseInt(tableInfo.get("number").toString());

                            tableInfo.put("number", anotherTableInfo.get("number"));
                            anotherTableInfo.put("number", number);
                            ((Seating) context).tablesList.set(i, anotherTableInfo);
                            ((Seating) context).tablesList.set(i - 1, tableInfo);
                        } else {
                            break;
                        }
                    }

                    ((Seating) context).firestore
                            .collection("events")
                            .document("event" + ((Seating) context).eventNumber)
                            .collection("guests")
                            .document("tables")
                            .update("list", ((Seating) context).tablesList)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Failure is only logged. tablesList has already been changed
                                    // locally, and refreshList runs regardless.
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                }
                            });
                    ((Seating) context).refreshList();
                    // The id matched, so the search stops after one swap.
                    break;
                }
            }
        }
    }

    /**
     * Holds the empty-list row; its button passes "Guests" to openActivityByName.
     */
    public class EmptyListViewHolder extends RecyclerView.ViewHolder {
        TextView emptyTextView;
        Button emptyButton;

        public EmptyListViewHolder(View itemView) {
            super(itemView);
            this.emptyTextView = (TextView) itemView.findViewById(R.id.emptyTextView);
            this.emptyButton = (Button) itemView.findViewById(R.id.emptyButton);
            this.emptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    uiHelper.openActivityByName("Guests", "Guests", context);
                }
            });
        }
    }

    /**
     * Holds a table card. Listeners are set once here and read the current adapter position when
     * clicked, so they follow the row after rebinding.
     */
    public class TableViewHolder extends RecyclerView.ViewHolder {
        ImageView typeImageView;
        TextView titleTextView;
        TextView sizeTextView;
        TextView guestsTextView;
        TextView emptyTextView;
        CardView cardView;
        RelativeLayout upLayout;
        RelativeLayout downLayout;
        ImageButton upButton;
        ImageButton downButton;

        public TableViewHolder(View itemView) {
            super(itemView);

            this.cardView = itemView.findViewById(R.id.cardView);
            this.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts only when userId is not 1. The row map is passed whole as the
                    // "tableMap" extra, so it must be a HashMap for this cast to work.
                    if (((Seating) context).userId != 1) {
                        Intent intent = new Intent(context, SeatingTable.class);
                        intent.putExtra("tableMap", (HashMap<?,?>) items.get(getAdapterPosition()));
                        context.startActivity(intent);
                    }
                }
            });

            this.typeImageView = itemView.findViewById(R.id.typeImageView);
            this.titleTextView = itemView.findViewById(R.id.titleTextView);
            this.sizeTextView = itemView.findViewById(R.id.sizeTextView);
            this.guestsTextView = itemView.findViewById(R.id.guestsTextView);
            this.emptyTextView = itemView.findViewById(R.id.emptyTextView);

            this.downLayout = itemView.findViewById(R.id.downLayout);
            this.downButton = itemView.findViewById(R.id.downButton);
            this.downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the row is no longer tied to an adapter item, for example
                    // during a data change, so the click is dropped.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        moveTable("down", getAdapterPosition());
                    }
                }
            });
            this.upLayout = itemView.findViewById(R.id.upLayout);
            this.upButton = itemView.findViewById(R.id.upButton);
            this.upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        moveTable("up", getAdapterPosition());
                    }
                }
            });

        }
    }

    /**
     * Holds the single-text title row.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        public TitleViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
        }
    }

    /**
     * Holds the kids summary row.
     */
    public class KidsViewHolder extends RecyclerView.ViewHolder {
        TextView kidsTextView;

        public KidsViewHolder(View itemView) {
            super(itemView);
            this.kidsTextView = itemView.findViewById(R.id.kidsTextView);
        }
    }

    /**
     * Holds a guest row; its table button starts the assign flow.
     */
    public class GuestViewHolder extends RecyclerView.ViewHolder {
        ImageButton circleButton;
        TextView name;
        Button statusButton;
        ImageButton forward;

        public GuestViewHolder(View itemView) {
            super(itemView);
            RelativeLayout layout = itemView.findViewById(R.id.view);

            this.circleButton = itemView.findViewById(R.id.circleButton);
            this.name = itemView.findViewById(R.id.name);
            this.statusButton = itemView.findViewById(R.id.statusButton);
            this.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only for a bound row and only when userId is not 1.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && ((Seating) context).userId != 1) {
                        final String guestId = items.get(getAdapterPosition()).get("id").toString();
                        // Plus-ones and kids below zero count as zero. Kids are not part of the
                        // room test below; assignGuestToTable checks them later when they sit at
                        // the same table.
                        final int wantsToEat = Integer.parseInt(items.get(getAdapterPosition()).get("guests").toString()) > 0 ? Integer.parseInt(items.get(getAdapterPosition()).get("guests").toString()) : 0;
                        final int kids = (items.get(getAdapterPosition()).get("kids") != null && Integer.parseInt(items.get(getAdapterPosition()).get("kids").toString()) > 0) ? Integer.parseInt(items.get(getAdapterPosition()).get("kids").toString()) : 0;
                        // These lists run in parallel: the sheet shows the titles, and the chosen
                        // index picks the id at the same index.
                        ArrayList<String> tables = new ArrayList<>();
                        ArrayList<String> ids = new ArrayList<>();

                        for (int i = 0; i < ((Seating) context).tables.size(); i++) {
                            // Lists a table when it has seats for the guest plus their plus-ones.
                            // Example: size 8, guestsCount 6, guests 1 gives 8 >= 8, so it is
                            // listed; guests 2 gives 9, so it is left out.
                            if (Integer.parseInt(((Seating) context).tables.get(i).get("size").toString()) >= Integer.parseInt(((Seating) context).tables.get(i).get("guestsCount").toString()) +1 + wantsToEat) {
                                tables.add(((Seating) context).tables.get(i).get("title").toString());
                                ids.add(((Seating) context).tables.get(i).get("id").toString());
                            }
                        }

                        new ActionSheet(((Seating) context), tables)
                                .setTitle(context.getString(R.string.Set_a_table))
                                .setCancelText(context.getString(R.string.Cancel))
                                .setTitleColor(Color.argb(255, 170, 170, 170))
                                .setCancelColor(Color.argb(255, 21, 125, 249))
                                .setItemColor(Color.argb(255, 21, 125, 249))
                                .setTitleFont(R.font.regular)
                                .setItemFont(R.font.regular)
                                .setCancelFont(R.font.demi)
                                .show(new OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(String text, int position) {
                                        askKidsSameTable(guestId, ids.get(position), kids);
                                    }
                                });
                        // Runs when the sheet is shown, before any choice, and passes the stored
                        // appAction value plus one back to putEventInt.
                        uiHelper.putEventInt("appAction", uiHelper.getEventInt("appAction", context) + 1, context);
                    }
                }
            });

            this.forward = itemView.findViewById(R.id.forward);
        }
    }

    /**
     * Holds the search row at the top of the list.
     */
    public class SearchHeaderViewHolder extends RecyclerView.ViewHolder {
        EditText searchEditText;
        CardView searchLayout;
        public SearchHeaderViewHolder(View itemView) {
            super(itemView);
            this.searchLayout = itemView.findViewById(R.id.searchLayout);

            this.searchEditText = (EditText) itemView.findViewById(R.id.searchEditText);
            this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // On the Done key, non-empty text is passed to filterGuests after the keyboard
                    // is hidden. Empty text, or no tables list, calls refreshList instead. Other
                    // editor actions do nothing.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (searchEditText.getText().toString().length() > 0 && ((Seating) context).tables != null) {
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                            ((Seating) context).filterGuests(searchEditText.getText().toString());
                        } else {
                            ((Seating) context).refreshList();
                        }
                    }
                    // Returning false lets the default Done handling continue afterwards.
                    return false;
                }
            });
            ImageView backImageView = (ImageView) itemView.findViewById(R.id.searchIcon);

        }
    }

}
