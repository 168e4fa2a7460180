/*
 * Shows a vendor's contacts in a RecyclerView, one editable row per contact plus an "add" row,
 * backed by a shared list of string-keyed maps. Each map's "type" value chooses the row kind, then
 * the label, hint, icon and tap action. The "contact" and "person" values hold the editable text.
 * Typing in a focused field writes the text into both this list and the hosting Vendor's contacts
 * list, and then calls Vendor.enableEditing. The add row opens an action sheet and passes the
 * chosen index to Vendor.addContact, so the context must be a Vendor for editing and adding.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stays null until a list is given, and getItemCount treats null as empty. The maps are
     * changed in place by the text watchers, so callers holding the same list see the edits.
     */
    private List<HashMap<String, Object>> items = null;
    /**
     * Shared helper that sets fonts and rounded buttons, adds the country-code prefix to phone
     * numbers, and opens the Facebook and Instagram links.
     */
    CommonUtils helper = new CommonUtils();
    Context context;

    public ContactsAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the RecyclerView shows nothing instead of failing on
        // size().
        if (items != null){
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position){
        // Returns 2 only when "type" is exactly "add". A missing type or any other value gives 1,
        // the contact row; for example {"type":"phone"} yields 1.
        if (items.get(position).get("type") != null){
            if (items.get(position).get("type").toString().equals("add")){
                return 2;
            }
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Contact rows need a non-null "contact" for toString and a non-null "type", or
        // requireNonNull throws. "person" may be absent and then shows empty.
        if (holder.getItemViewType() == 1) {
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;

            if (items.get(position).get("person") != null){
                contactViewHolder.personEdit.setText(items.get(position).get("person").toString());
            } else {
                contactViewHolder.personEdit.setText("");
            }
            // Input type and person visibility are reset on every bind because holders are
            // recycled. Without the reset, a holder last used for a phone row would keep the phone
            // keypad, and one from a website row would keep the person field hidden.
            contactViewHolder.contactEdit.setText(items.get(position).get("contact").toString());
            contactViewHolder.contactEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            contactViewHolder.personEdit.setVisibility(View.VISIBLE);

            // Only "phone" switches to the phone keypad. Website, Facebook, Instagram and address
            // rows hide the person field, so only phone and mail rows show it.
            if (Objects.requireNonNull(items.get(position).get("type")).toString().equals("phone")){
                contactViewHolder.contactEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                contactViewHolder.contactEdit.setHint(context.getString(R.string.Phone_number));
                contactViewHolder.titleLabel.setText(context.getString(R.string.Phone_number));
                contactViewHolder.contactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.phone));
            } else if (Objects.requireNonNull(items.get(position).get("type")).toString().equals("mail")){
                contactViewHolder.contactEdit.setHint(context.getString(R.string.E_mail));
                contactViewHolder.titleLabel.setText(context.getString(R.string.E_mail));
                contactViewHolder.contactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.mail));
            } else if (Objects.requireNonNull(items.get(position).get("type")).toString().equals("website")){
                contactViewHolder.personEdit.setVisibility(View.GONE);
                contactViewHolder.contactEdit.setHint(context.getString(R.string.Website_contact));
                contactViewHolder.titleLabel.setText(context.getString(R.string.Website_contact));
                contactViewHolder.contactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.website));
            } else if (Objects.requireNonNull(items.get(position).get("type")).toString().equals("facebook")){
                contactViewHolder.personEdit.setVisibility(View.GONE);
                contactViewHolder.contactEdit.setHint("Facebook");
                contactViewHolder.titleLabel.setText("Facebook");
                contactViewHolder.contactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.facebook));
            } else if (Objects.requireNonNull(items.get(position).get("type")).toString().equals("instagram")){
                contactViewHolder.personEdit.setVisibility(View.GONE);
                contactViewHolder.contactEdit.setHint("Instagram");
                contactViewHolder.titleLabel.setText("Instagram");
                contactViewHolder.contactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.instagram));
            } else if (Objects.requireNonNull(items.get(position).get("type")).toString().equals("address")){
                contactViewHolder.personEdit.setVisibility(View.GONE);
                contactViewHolder.contactEdit.setHint(context.getString(R.string.Address));
                contactViewHolder.titleLabel.setText(context.getString(R.string.Address));
                contactViewHolder.contactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.address));
            }

            helper.setFont(contactViewHolder.personEdit, "regular", context);
            helper.setFont(contactViewHolder.contactEdit, "regular", context);
            helper.setFont(contactViewHolder.titleLabel, "regular", context);

            // SRC_ATOP paints black over the icon's opaque pixels only, so the icon keeps its
            // shape but loses its own colors.
            String colorString = "#000000";
            contactViewHolder.contactButton.setColorFilter(Color.parseColor(colorString), PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 2){
            AddViewHolder addViewHolder = (AddViewHolder)holder;
            addViewHolder.addButton.setText(context.getString(R.string.Add_a_contact));

            helper.setFont(addViewHolder.addButton, "demi", context);
            // The helper gives the add button a corner radius of 15.
            helper.setRoundedButton(addViewHolder.addButton, 15);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any view type other than 2 gets the contact layout, which matches the default of 1 from
        // getItemViewType.
        if (viewType != 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_item, parent, false);
            return new ContactViewHolder(view);
        } else {
            View addView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_item_50, parent, false);
            return new AddViewHolder(addView);
        }
    }

    // Inner class defining a view holder for cells in the RecyclerView of this adapter
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        /**
         * These views are looked up once in the constructor and reused on every bind of this
         * holder.
         */
        ImageButton contactButton;
        TextView titleLabel;
        EditText contactEdit;
        EditText personEdit;

        public ContactViewHolder(View itemView) {
            super(itemView);

            contactButton = itemView.findViewById(R.id.contactButton);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays empty unless a branch below fills it. The empty value is used as-is
                    // only by the final else branch.
                    String action = "";
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    // A tap does nothing when the contact text is missing or empty.
                    if ((items.get(getAdapterPosition()).get("contact") != null) && (items.get(getAdapterPosition()).get("contact").toString().length() > 0)){
                        if (Objects.requireNonNull(items.get(getAdapterPosition()).get("type")).toString().equals("phone")){
                            String phone = items.get(getAdapterPosition()).get("contact").toString();

                            // For example, "5551234" becomes "tel:" followed by the helper's
                            // prefixed number. ACTION_DIAL opens the dialer with the number filled
                            // in but does not place the call.
                            phone = "tel:" + helper.addCountryCodePrefix(phone);
                            action = phone;
                            intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(action));

                            context.startActivity(intent);

                        } else if (Objects.requireNonNull(items.get(getAdapterPosition()).get("type")).toString().equals("mail")){
                            String email = items.get(getAdapterPosition()).get("contact").toString();
                            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that
                            // handle email addresses. The chooser title is the E-mail string.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:" + email));
                            context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.E_mail)));

                        } else if (Objects.requireNonNull(items.get(getAdapterPosition()).get("type")).toString().equals("website")){
                            action = items.get(getAdapterPosition()).get("contact").toString();

                            if (!action.contains("http")){
                                action = "https://" + action;
                            }
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(action));
                            context.startActivity(intent);

                        } else if (Objects.requireNonNull(items.get(getAdapterPosition()).get("type")).toString().equals("instagram")){
                            helper.openInstagram(items.get(getAdapterPosition()).get("contact").toString(), context);

                        } else if (Objects.requireNonNull(items.get(getAdapterPosition()).get("type")).toString().equals("facebook")){
                            helper.openFacebook(items.get(getAdapterPosition()).get("contact").toString(), context);

                        } else if (Objects.requireNonNull(items.get(getAdapterPosition()).get("type")).toString().equals("address")){
                            // The google.navigation:q= URI asks a navigation app to route to the
                            // address. The contact text is appended without encoding.
                            action = "google.navigation:q=" + items.get(getAdapterPosition()).get("contact").toString();
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(action));
                            context.startActivity(intent);
                        } else {
                            intent.setData(Uri.parse(action));
                            context.startActivity(intent);
                        }
                    }
                }
            });

            personEdit = itemView.findViewById(R.id.personEditText);
            personEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The focus check skips changes made by setText during onBindViewHolder.
                    // Otherwise, binding a recycled row would write its text back into the lists
                    // and mark the vendor as edited.
                    if (!personEdit.hasFocus()) return;
                    // The same adapter position indexes both this list and Vendor.contacts, so the
                    // two lists must line up row for row.
                    items.get(getAdapterPosition()).put("person", personEdit.getText().toString());

                    ((Vendor)outerAdapter().context).contacts.get(getAdapterPosition()).put("person", personEdit.getText().toString());

                    ((Vendor)outerAdapter().context).enableEditing();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            contactEdit = itemView.findViewById(R.id.contactEditText);
            contactEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same focus guard as the person field, so only typing by the user updates
                    // "contact" in both lists.
                    if (!contactEdit.hasFocus()) return;
                    items.get(getAdapterPosition()).put("contact", contactEdit.getText().toString());

                    ((Vendor)outerAdapter().context).contacts.get(getAdapterPosition()).put("contact", contactEdit.getText().toString());

                    ((Vendor)outerAdapter().context).enableEditing();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            titleLabel = itemView.findViewById(R.id.titleLabel);
        }

        /**
         * Gives the anonymous listeners a handle on this adapter, so they can reach its context as
         * the Vendor activity.
         */
        final ContactsAdapter outerAdapter(){ return ContactsAdapter.this; }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {
        Button addButton;

        public AddViewHolder(View itemView) {
            super(itemView);

            addButton = itemView.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position of each label in this list is the index that onItemSelected
                    // passes to addContact. Reordering or inserting labels changes which contact
                    // type gets added.
                    ArrayList<String> contactTypes = new ArrayList<>();
                    contactTypes.add(context.getString(R.string.Phone_number));
                    contactTypes.add(context.getString(R.string.E_mail));
                    contactTypes.add(context.getString(R.string.Website_contact));
                    contactTypes.add("Facebook");
                    contactTypes.add("Instagram");
                    contactTypes.add(context.getString(R.string.Address));

                    // The cast throws ClassCastException unless the adapter was built with a
                    // Vendor as its context.
                    ActionSheet bottomSheet = new ActionSheet((Vendor)context, contactTypes);
                    bottomSheet.setTitle(context.getString(R.string.Add_a_contact))
                            .setCancelText(context.getString(R.string.Cancel))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setItemColor(Color.argb(255, 21, 125, 249))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setTitleFont(R.font.regular)
                            .setItemFont(R.font.regular)
                            .setCancelFont(R.font.demi)
                            .show(new OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(String label, int which) {
                                    ((Vendor)context).addContact(which);
                                }
                            });
                }
            });
        }
    }

    /**
     * Replaces the list reference rather than merging into it. notifyDataSetChanged then rebinds
     * every row, because no finer change information is available.
     */
    public void setItems(List<HashMap<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
