/*
 * Shows a list of string-keyed maps in a RecyclerView as three kinds of row: a search header,
 * category titles and vendor rows, chosen per item by its "type" entry. The owning VendorsFragment
 * holds the shared state the rows read (userId, deleteMode, vendors, categories, firestore,
 * eventNumber), and the rows call it back to filter, refresh, show action sheets and start
 * activities. A vendor row opens the Vendor screen with its map. It also offers a contact sheet
 * that turns each contact entry into a dial, mail, web, social or navigation action, and in delete
 * mode it removes the vendor's Firestore document after the user confirms. setItems swaps the
 * backing list and redraws every row.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VendorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Backing rows, one map per row. A null list counts as zero rows, so getItemViewType and
     * onBindViewHolder are only reached with a real list.
     */
    private List<HashMap<String, Object>> items = null;
    CommonUtils utils;
    VendorsFragment fragment;
    String logTag = "VendorsAdapter";

    /**
     * Keeps the fragment for its shared state and callbacks, and the context for resources, system
     * services and starting activities. The list is stored as given, not copied.
     */
    public VendorsAdapter(VendorsFragment fragment, Context context, List<HashMap<String, Object>> items) {
        this.utils = new CommonUtils();
        this.fragment = fragment;
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list reports 0 rows, so RecyclerView never asks for a position.
        int itemCount;
        if (items != null) {
            itemCount = items.size();
        } else {
            itemCount = 0;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Default 2 is a vendor row; "categoryTitle" gives 1 and "header" gives 3. For example, a
        // map with no "type" or with type "note" stays 2. These numbers must match the switch in
        // onCreateViewHolder, where any value other than 1 or 3 inflates the vendor layout.
        int viewType = 2;
        if (items.get(position).get("type") != null && items.get(position).get("type").toString().equals("categoryTitle"))
            viewType = 1;
        if (items.get(position).get("type") != null && items.get(position).get("type").toString().equals("header"))
            viewType = 3;

        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The holder's view type came from getItemViewType for this position, so each cast below
        // matches the holder class built in onCreateViewHolder.
        if (holder.getItemViewType() == 1) {
            TitleViewHolder vh = (TitleViewHolder) holder;
            // Title rows need a non-null "title" entry, because toString is called on it directly.
            vh.titleText.setText(items.get(position).get("title").toString());
            vh.titleText.setTextColor(context.getResources().getColor(R.color.darkText));
            utils.setFont(vh.titleText, "recoleta-m", context);

        } else if (holder.getItemViewType() == 2) {
            final VendorViewHolder vh = (VendorViewHolder) holder;
            vh.titleText.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            // "color" is stored as hex digits without the leading '#'. For example, "ff8800"
            // becomes "#ff8800". parseColor throws IllegalArgumentException for anything it can't
            // parse, such as "#null" when the entry is missing.
            vh.categoryButton.setBackgroundColor(Color.parseColor("#" + String.valueOf(items.get(position).get("color"))));
            // "icon" must be present; its text is turned into a drawable id by the utility.
            vh.categoryButton.setImageResource(utils.getIconResId(items.get(position).get("icon").toString(), context));
            // Holders are recycled, so the button is reset to GONE on every bind and shown again
            // only when this item has at least one contact.
            vh.contactButton.setVisibility(View.GONE);
            if (items.get(position).get("contacts") != null) {
                // The cast assumes "contacts" holds an ArrayList of maps; any other type throws
                // ClassCastException here.
                ArrayList<HashMap<String, Object>> contactsArray = (ArrayList<HashMap<String, Object>>) items.get(position).get("contacts");
                if (contactsArray != null && contactsArray.size() > 0) {
                    vh.contactButton.setVisibility(View.VISIBLE);
                }
            }
            vh.contactButton.setText(R.string.Contact);
            utils.setFont(vh.titleText, "regular", context);
            utils.setFont(vh.contactButton, "demi", context);
            utils.setRoundedButton(vh.contactButton, 15);

            // INVISIBLE, unlike GONE, keeps the button's space in the row, so the title layout
            // does not shift.
            if (fragment.userId == 1)
                vh.forwardButton.setVisibility(View.INVISIBLE);

            // The forward icon is set on every bind and then replaced by the delete icon in delete
            // mode. Toggling deleteMode and rebinding is enough to switch the icons.
            vh.forwardButton.setImageResource(R.drawable.forward);
            if (fragment.deleteMode)
                vh.forwardButton.setImageResource(R.drawable.deleteitem);

            // SRC_ATOP paints white only over the icon's opaque pixels, so the glyph turns white
            // on the coloured background.
            vh.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        } else if (holder.getItemViewType() == 3) {
            final SearchHeaderHolder vh = (SearchHeaderHolder) holder;

            // The search card is hidden only when the vendor list exists and is empty; a null list
            // still shows it. INVISIBLE keeps the header's height.
            if (fragment.vendors != null && fragment.vendors.size() == 0) {
                vh.cardView.setVisibility(View.INVISIBLE);
            } else {
                vh.cardView.setVisibility(View.VISIBLE);
            }

            utils.setFont(vh.searchEditText, "regular", context);
        }
    }

    /**
     * Holder for category title rows; it only caches the title view.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public TitleViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * Header holder. When the keyboard's Done action fires with text entered and at least one
     * category, it filters the fragment's vendors. Otherwise it asks the fragment to rebuild the
     * full list.
     */
    public class SearchHeaderHolder extends RecyclerView.ViewHolder {
        EditText searchEditText;
        CardView cardView;

        public SearchHeaderHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardView);
            searchEditText = (EditText) view.findViewById(R.id.searchEditText);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // fragment.categories must be non-null here, since size() is called
                        // without a check.
                        if (searchEditText.getText().toString().length() > 0 && fragment.categories.size() > 0) {
                            InputMethodManager imm = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the soft keyboard before the list is filtered, so the results
                            // are not covered.
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                            getAdapter().fragment.filterVendors(searchEditText.getText().toString());
                        } else {
                            fragment.refreshList();
                        }
                    }
                    // Returning false reports the action as unhandled, so the IME's default
                    // handling still runs.
                    return false;
                }
            });
            ImageView searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
        }

        /**
         * Returns the enclosing adapter instance, whose fragment is the same one used elsewhere in
         * this holder.
         */
        final VendorsAdapter getAdapter() {
            return VendorsAdapter.this;
        }
    }

    /**
     * Vendor row holder. Clicks on the row and on the forward button open the vendor (unless
     * userId is 1), the contact button shows a contact sheet, and the forward button becomes
     * delete in delete mode.
     */
    public class VendorViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageButton categoryButton, forwardButton;
        Button contactButton;
        RelativeLayout container;

        public VendorViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.view);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open vendor
                    if (fragment.userId != 1) {
                        Intent intent = new Intent(context, Vendor.class);
                        // getAdapterPosition is read at click time, so the map passed is the one
                        // currently at this row. HashMap is Serializable, but every value inside
                        // it must be as well for the extra to be sent.
                        intent.putExtra("vendorMap", (Serializable) items.get(getAdapterPosition()));
                        context.startActivity(intent);
                    }
                }
            });
            categoryButton = (ImageButton) view.findViewById(R.id.categoryButton);
            titleText = (TextView) view.findViewById(R.id.title);
            contactButton = (Button) view.findViewById(R.id.contactButton);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Labels are built in the same order as contactsArray, so the index the action
                    // sheet returns maps straight back to contactsArray.get(pos).
                    final ArrayList<String> contacts = new ArrayList<String>();
                    String contact;
                    String title;
                    final ArrayList<HashMap<String, Object>> contactsArray = (ArrayList<HashMap<String, Object>>) items.get(getAdapterPosition()).get("contacts");
                    // Every entry needs non-null "contact" and "type". Phones show "Call <number>"
                    // or "<person> - <number>", websites show a localized label, Instagram and
                    // Facebook show fixed names, and any other type shows the raw contact value.
                    for (int i = 0; i < contactsArray.size(); i++) {
                        title = contactsArray.get(i).get("contact").toString();
                        contact = contactsArray.get(i).get("contact").toString();
                        if (contactsArray.get(i).get("type").toString().equals("phone")) {
                            // The same prefixing is applied again when dialing, so the label and
                            // the dialed number agree.
                            contact = utils.addCountryCodePrefix(contact);
                            title = context.getResources().getString(R.string.Call) + " " + contact;

                            if (contactsArray.get(i).get("person") != null && contactsArray.get(i).get("person").toString().length() > 0) {
                                title = contactsArray.get(i).get("person").toString() + " - " + contact;
                            }
                        } else if (contactsArray.get(i).get("type").toString().equals("website")) {
                            title = context.getResources().getString(R.string.Website);
                        } else if (contactsArray.get(i).get("type").toString().equals("instagram")) {
                            title = "Instagram";
                        } else if (contactsArray.get(i).get("type").toString().equals("facebook")) {
                            title = "Facebook";
                        }
                        contacts.add(title);
                    }

                    new ActionSheet(fragment.getActivity(), contacts)
                            .setTitle(context.getString(R.string.Contact))
                            .setCancelText(context.getString(R.string.Cancel))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 21, 125, 249))
                            .setTitleFont(R.font.regular).setItemFont(R.font.regular).setCancelFont(R.font.demi)
                            .show(new OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(String text, int pos) {
                                    // Phone, website and address branches only choose an action
                                    // and a uri, then share the setData and start call at the end.
                                    // Mail, Instagram and Facebook start their own activity and
                                    // return early.
                                    String uri = "";
                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    if (contactsArray.get(pos).get("type").toString().equals("phone")) {
                                        intent = new Intent(Intent.ACTION_DIAL);
                                        uri = "tel:" + utils.addCountryCodePrefix(contactsArray.get(pos).get("contact").toString());
                                    } else if (contactsArray.get(pos).get("type").toString().equals("mail")) {
                                        intent = new Intent(android.content.Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse("mailto:" + contactsArray.get(pos).get("contact").toString()));
                                        // The mailto intent is wrapped in a chooser and started
                                        // here; the return skips the shared tail, which would
                                        // otherwise overwrite the data.
                                        intent = Intent.createChooser(intent, fragment.getResources().getString(R.string.E_mail));
                                        fragment.startActivity(intent);
                                        return;
                                    } else if (contactsArray.get(pos).get("type").toString().equals("website")) {
                                        intent = new Intent(android.content.Intent.ACTION_VIEW);
                                        uri = contactsArray.get(pos).get("contact").toString();
                                        if (!uri.contains("http")) {
                                            uri = "https://" + uri;
                                        }
                                    } else if (contactsArray.get(pos).get("type").toString().equals("instagram")) {
                                        utils.openInstagram(contactsArray.get(pos).get("contact").toString(), context);
                                        return;
                                    } else if (contactsArray.get(pos).get("type").toString().equals("facebook")) {
                                        utils.openFacebook(contactsArray.get(pos).get("contact").toString(), context);
                                        return;
                                    }
                                    // google maps
                                    else if (contactsArray.get(pos).get("type").toString().equals("address")) {
                                        intent = new Intent(android.content.Intent.ACTION_VIEW);
                                        // The google.navigation: scheme asks Google Maps to start
                                        // turn-by-turn navigation to the address text given as the
                                        // query.
                                        uri = "google.navigation:q=" + contactsArray.get(pos).get("contact").toString();
                                    }

                                    intent.setData(Uri.parse(uri));
                                    fragment.startActivity(intent);
                                }
                            });
                }
            });
            // In delete mode the forward button asks for confirmation before deleting; otherwise
            // it behaves like tapping the row.
            forwardButton = (ImageButton) view.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fragment.deleteMode) {
                        final ArrayList<String> optionsList = new ArrayList<>();
                        // The sheet has a single option, so index 0 is always Delete.
                        optionsList.add(context.getString(R.string.Delete));

                        new ActionSheet(fragment.getActivity(), optionsList)
                                .setTitle(context.getString(R.string.Delete) + "\n\n" + context.getString(R.string.When_you_delete_the_vendor__all_related_tasks_and_payments_will_be_deleted_) + "\n" + context.getString(R.string.Are_you_sure_you_want_to_delete_))
                                .setCancelText(context.getString(R.string.Cancel))
                                .setTitleColor(Color.argb(255, 170, 170, 170))
                                .setCancelColor(Color.argb(255, 21, 125, 249))
                                .setItemColor(Color.argb(255, 251, 0, 73))
                                .setTitleFont(R.font.regular).setItemFont(R.font.regular).setCancelFont(R.font.demi)
                                .show(new OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(String text, int pos) {
                                        if (pos == 0) {
                                            // The document path is
                                            // events/event<eventNumber>/vendors/<id>; for example,
                                            // eventNumber 3 gives "event3". The item must have an
                                            // "id" entry. Only this vendor document is deleted
                                            // here, and success just logs.
                                            fragment.firestore.collection("events").document("event" + fragment.eventNumber).collection("vendors").document(items.get(getAdapterPosition()).get("id").toString()).delete()
                                                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            DebugLog.logInfo(logTag, "success delete");
                                                        }
                                                    })
                                                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            // On failure the user sees a generic error toast and
                                                            // the exception is logged as a warning.
                                                            utils.showErrorToast(context.getString(R.string.An_error_has_occurred), context);
                                                            DebugLog.logWarning(logTag, "Error updating document", e);
                                                        }
                                                    });
                                        }
                                    }
                                });
                    } else {
                        // open vendor
                        if (fragment.userId != 1) {
                            Intent intent = new Intent(context, Vendor.class);
                            intent.putExtra("vendorMap", (Serializable) items.get(getAdapterPosition()));
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Types 1 and 3 get their own layouts; type 2, and any other value, falls to the default
     * vendor layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_item_title, parent, false);
                return new TitleViewHolder(v);
            }
            case 3: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vendors_item_header, parent, false);
                return new SearchHeaderHolder(v);
            }
            default: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vendors_item, parent, false);
                return new VendorViewHolder(v);
            }
        }
    }

    /**
     * The list reference is swapped rather than copied. notifyDataSetChanged rebinds every row, so
     * later changes to the caller's list also need a notify.
     */
    public void setItems(List<HashMap<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
