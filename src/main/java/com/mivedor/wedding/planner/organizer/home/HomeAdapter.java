/*
 * Shows the home dashboard as one scrolling list built from string-keyed maps, where each map's
 * "type" entry picks one of five row kinds: section titles, tasks, payments, notification cards
 * and generic menu entries. getItemViewType turns that entry into a numeric code,
 * onCreateViewHolder inflates the layout for the code, and onBindViewHolder fills the recycled row
 * from the map at that position. The HomeFragment passed in supplies the state read while binding
 * and clicking, such as subscriptionActive, userId, budget, guestCount, number format, currency,
 * preferences, the Firestore handle and the event number. Click listeners are attached once per
 * holder and read the map at the holder's current adapter position when clicked. Task and payment
 * toggles write straight to Firestore without touching the local maps, and setItems swaps in a
 * whole new list.
 */
package com.mivedor.wedding.planner.organizer.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.wedding.planner.organizer.Administration.Design;
import com.mivedor.wedding.planner.organizer.Administration.Export;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.Day.Playlist;
import com.mivedor.wedding.planner.organizer.Day.Timeline;
import com.mivedor.wedding.planner.organizer.Guests.Guests;
import com.mivedor.wedding.planner.organizer.Guests.Invitation;
import com.mivedor.wedding.planner.organizer.Guests.Seating;
import com.mivedor.wedding.planner.organizer.Payments.Payment;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tasks.Task;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row data, one map per row; the adapter keeps the caller's list reference rather than a copy.
     * It may be null, in which case the list shows no rows.
     */
    private List<Map<String,Object>> items = null;
    /**
     * Tag passed to DebugLog when a Firestore update fails.
     */
    String logTag = "HomeAdapter";
    Context context;
    CommonUtils utils = new CommonUtils();
    /**
     * Owning fragment, despite the name; binding and click handlers read its fields and call its
     * methods (showPaywall, refreshDashboard, openAdsOffPurchase).
     */
    HomeFragment activity;

    public HomeAdapter(HomeFragment fragment, Context ctx, List<Map<String,Object>> dataArgs){
        activity = fragment;
        context = ctx;
        items = dataArgs;
        LayoutInflater inflater = LayoutInflater.from(ctx);
    }

    /**
     * Returning 0 for a null list lets the RecyclerView lay out empty before any data is set.
     */
    @Override
    public int getItemCount() {
        if(items != null){
            return items.size();
        }else{
            return 0;
        }
    }

    /**
     * Maps the "type" entry to a code: "title" gives 1, "task" 2, "payment" 3 and
     * "notificationSection" 5, while any other string falls through to 4, the generic menu row.
     * Each map needs a non-null "type", since toString on a missing entry throws a
     * NullPointerException. The codes must match those handled in onCreateViewHolder and
     * onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position){
        if(items.get(position).get("type").toString().equals("title")){
            return 1;
        }else if(items.get(position).get("type").toString().equals("task")){
            return 2;
        }else if(items.get(position).get("type").toString().equals("payment")){
            return 3;
        }else if(items.get(position).get("type").toString().equals("notificationSection")){
            return 5;
        }
        return 4;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){

        // Section title row. The plus badge shows only when the title equals the localized Guests
        // or Wedding day string and there is no active subscription. For example, a "Guests" title
        // with subscriptionActive false shows the badge, and every other title hides it.
        if(holder.getItemViewType() == 1){
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.titleView.setText(items.get(position).get("title").toString());
            utils.setFont(titleViewHolder.titleView,"recoleta-m",context);
            if((items.get(position).get("title").toString().equals(context.getResources().getString(R.string.Guests)) || items.get(position).get("title").toString().equals(context.getResources().getString(R.string.Wedding_day))) && !activity.subscriptionActive){
                titleViewHolder.plusCardView.setVisibility(View.VISIBLE);
            }else{
                titleViewHolder.plusCardView.setVisibility(View.GONE);
            }
        }else if(holder.getItemViewType() == 2) {

            TaskViewHolder taskViewHolder = (TaskViewHolder) holder;

            Date dateNow = new Date();
            // The "date" entry must already hold a java.util.Date, since it is cast directly and
            // then passed to Calendar.setTime.
            Date dateTask = (Date) items.get(position).get("date");

            Calendar calTodeo = Calendar.getInstance();
            Calendar calTask = Calendar.getInstance();

            calTodeo.setTime(dateNow);
            calTask.setTime(dateTask);
            // Reset to gray first because holders are recycled. Otherwise a row that was once
            // overdue would keep the pink color after being rebound to a later task.
            taskViewHolder.dateView.setTextColor(context.getResources().getColor(R.color.lightGray));
            taskViewHolder.dateView.setText(utils.capitalize(utils.formatRelativeDate(dateTask,context)));

            // Marks the date pink when the task falls on a different day of the year and its time
            // has already passed. For example, a task due yesterday at 18:00, seen today at 09:00,
            // has different days and an earlier time, so it turns pink. A task due today at 08:00
            // stays gray even after 08:00 because the days match.
            if(calTodeo.get(Calendar.DAY_OF_YEAR) != calTask.get(Calendar.DAY_OF_YEAR) && dateNow.getTime() > dateTask.getTime()){
                taskViewHolder.dateView.setTextColor(context.getResources().getColor(R.color.pinkColor));
            }

            taskViewHolder.categoryButton.setImageResource(utils.getIconResId(items.get(position).get("icon").toString(), context));
            // Colors are stored without the leading hash, so "ff8800" becomes "#ff8800" before
            // parsing. A value Color.parseColor cannot read throws IllegalArgumentException.
            taskViewHolder.categoryButton.setBackgroundColor(Color.parseColor("#"+ items.get(position).get("color")));

            // Task rows never show the done check here; only the payment branch turns it back on.
            taskViewHolder.doneButton.setVisibility(View.GONE);
            taskViewHolder.titleView.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            utils.setFont(taskViewHolder.titleView,"regular",context);
            utils.setFont(taskViewHolder.dateView,"regular",context);

            // When userId is 1 the forward arrow is made invisible, keeping its space in the
            // layout.
            if(activity.userId == 1){
                taskViewHolder.forwardButton.setVisibility(View.INVISIBLE);
            }

            // The white tint is drawn over the category icon so it shows against the colored
            // background set above.
            taskViewHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }else if(holder.getItemViewType() == 3) {

            PaymentViewHolder paymentViewHolder = (PaymentViewHolder) holder;

            Date dateNow = new Date();
            // Same overdue coloring as for tasks, applied to the payment's due date.
            Date dateTodoOrV = (Date) items.get(position).get("date");

            Calendar calTodeo = Calendar.getInstance();
            Calendar calTask = Calendar.getInstance();

            calTodeo.setTime(dateNow);
            calTask.setTime(dateTodoOrV);
            paymentViewHolder.dateView.setTextColor(context.getResources().getColor(R.color.lightGray));
            paymentViewHolder.dateView.setText(utils.capitalize(utils.formatRelativeDate(dateTodoOrV,context)));

            if(calTodeo.get(Calendar.DAY_OF_YEAR) != calTask.get(Calendar.DAY_OF_YEAR) && dateNow.getTime() > dateTodoOrV.getTime()){
                paymentViewHolder.dateView.setTextColor(context.getResources().getColor(R.color.pinkColor));
            }

            // When anything has been paid, the date text gets a second line with the paid amount
            // and currency. For example, paid "250" gives the relative date, a line break, the
            // "already paid" string, 250 in the fragment's number format, a space and the
            // currency. A row whose "paid" entry is missing throws here, because toString is
            // called on it.
            if(Float.parseFloat(items.get(position).get("paid").toString()) > 0){
                paymentViewHolder.dateView.setText(utils.capitalize(utils.formatRelativeDate(dateTodoOrV,context)) + "\n" + context.getString(R.string.Already_paid__) + activity.numberFormat.format(Double.parseDouble(items.get(position).get("paid").toString())) + " " + activity.currency);
            }

            paymentViewHolder.categoryButton.setImageResource(utils.getIconResId(items.get(position).get("icon").toString(), context));
            paymentViewHolder.categoryButton.setBackgroundColor(Color.parseColor("#"+ items.get(position).get("color")));

            paymentViewHolder.doneButton.setVisibility(View.GONE);
            paymentViewHolder.titleView.setText(utils.getLocalizedText(items.get(position).get("title"), context));

            // The "pay" entry is the amount due. It is parsed as a double for display, and parsed
            // as a float in the fully-paid check below.
            paymentViewHolder.amountView.setText(activity.numberFormat.format(Double.parseDouble(items.get(position).get("pay").toString())));
            paymentViewHolder.currencyView.setText(activity.currency);

            // Colors and icon alpha are reset before the fully-paid check so a recycled holder
            // does not keep the gray, dimmed look of a paid row.
            paymentViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
            paymentViewHolder.amountView.setTextColor(context.getResources().getColor(R.color.darkText));

            paymentViewHolder.categoryButton.setAlpha(1f);

            // Fully paid means "pay" and "paid" parse to equal floats. For example, pay 1000 and
            // paid 1000 shows the done check, grays both texts and dims the icon to 0.7. Pay 1000
            // and paid 400 keeps the dark styling, and only the date gains the paid line.
            if(Float.parseFloat(items.get(position).get("pay").toString()) == Float.parseFloat(items.get(position).get("paid").toString())){
                paymentViewHolder.doneButton.setVisibility(View.VISIBLE);
                paymentViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.grayColor));
                paymentViewHolder.amountView.setTextColor(context.getResources().getColor(R.color.grayColor));
                paymentViewHolder.categoryButton.setAlpha(0.7f);
            }

            utils.setFont(paymentViewHolder.titleView,"regular",context);
            utils.setFont(paymentViewHolder.dateView,"regular",context);
            utils.setFont(paymentViewHolder.amountView,"demi",context);
            utils.setFont(paymentViewHolder.currencyView,"demi",context);

            if(activity.userId == 1){
                paymentViewHolder.forwardButton.setVisibility(View.INVISIBLE);
            }

            paymentViewHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), android.graphics.PorterDuff.Mode.SRC_ATOP);

        }else if(holder.getItemViewType() == 4) {

            // Generic menu row, also used for any unrecognised type. The "title" entry is
            // localized through utils, and the "icon" entry is turned into a drawable resource id.
            HomeItemViewHolder homeItemViewHolder = (HomeItemViewHolder) holder;

            homeItemViewHolder.titleView.setText(utils.getLocalizedText(items.get(position).get("title"), context));

            homeItemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
            homeItemViewHolder.iconButton.setImageResource(utils.getIconResId(items.get(position).get("icon").toString(), context));

            // The alert marker is hidden by default and shown again only for the Profile entry
            // below, so recycled rows do not keep it.
            homeItemViewHolder.alertButton.setVisibility(View.INVISIBLE);

            utils.setFont(homeItemViewHolder.titleView,"demi",context);

            if(activity.userId == 1){
                homeItemViewHolder.forwardButton.setVisibility(View.INVISIBLE);
            }

            homeItemViewHolder.iconButton.setColorFilter(Color.parseColor("#000000"), android.graphics.PorterDuff.Mode.SRC_ATOP);

            // Flags the Profile row when either the budget or the guest count on the fragment is
            // still zero.
            if(items.get(position).get("storyboardId").toString().equals("Profile") && (activity.budget == 0 || activity.guestCount == 0)){
                homeItemViewHolder.alertButton.setVisibility(View.VISIBLE);
            }

            // Every path through this block sets the forward arrow, so it overrides the userId
            // check just above. Export with a subscription shows the arrow and no badge, Export
            // without one swaps the arrow for the plus badge, and every other entry hides the
            // badge and shows the arrow.
            if(items.get(position).get("storyboardId").toString().equals("Export") && activity.subscriptionActive) {
                homeItemViewHolder.plusCardView.setVisibility(View.GONE);
                homeItemViewHolder.forwardButton.setVisibility(View.VISIBLE);
            } else if(items.get(position).get("storyboardId").toString().equals("Export") && !activity.subscriptionActive){
                homeItemViewHolder.plusCardView.setVisibility(View.VISIBLE);
                homeItemViewHolder.forwardButton.setVisibility(View.GONE);
            }else{
                homeItemViewHolder.plusCardView.setVisibility(View.GONE);
                if(!items.get(position).get("storyboardId").toString().equals("Export")) {
                    homeItemViewHolder.forwardButton.setVisibility(View.VISIBLE);
                }
            }

        }else if(holder.getItemViewType() == 5){

            // The card's emoji, title, body and button label come from "notificationType":
            // "invite", "inviteGuest" or "tips". Each has its own string resources, and the
            // button's action is chosen in the holder's click listener.
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;

            if(items.get(position).get("notificationType").toString().equals("invite")){
                notificationViewHolder.emojiView.setText("\uD83D\uDE09");
                notificationViewHolder.titleView.setText(context.getResources().getString(R.string.Organize_a_wedding_with_beloved_ones));
                notificationViewHolder.textView.setText(context.getResources().getString(R.string.Invite_your_partner__relatives_and_vendors_to_plan_your_event__jointly));
                notificationViewHolder.actionButton.setText(context.getResources().getString(R.string.Invite));
            }else if(items.get(position).get("notificationType").toString().equals("inviteGuest")){
                notificationViewHolder.emojiView.setText("\uD83D\uDCEE");
                notificationViewHolder.titleView.setText(context.getResources().getString(R.string.Get_guest_confirmations));
                notificationViewHolder.textView.setText(context.getResources().getString(R.string.Use_an_online_invitation_with_RSVP_so_your_guests_can_confirm_their_participation__At_the_same_time__you_will_have_the_exact_number_of_guests_for_your_event_));
                notificationViewHolder.actionButton.setText(context.getResources().getString(R.string.Invite));
            }else if(items.get(position).get("notificationType").toString().equals("tips")){
                notificationViewHolder.emojiView.setText("\uD83E\uDD73");
                notificationViewHolder.titleView.setText(context.getResources().getString(R.string.Congratulations_));
                notificationViewHolder.textView.setText(context.getResources().getString(R.string.We_hope_the_event_went_as_planned_and_you_made_your_dream_come_true__If_our_application_helped_you__we_will_be_grateful_for_your_help_in_its_development_));
                notificationViewHolder.actionButton.setText(context.getResources().getString(R.string.Say_thank_you));
            }

            notificationViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
            notificationViewHolder.textView.setTextColor(context.getResources().getColor(R.color.darkText));

            utils.setFont(notificationViewHolder.titleView,"regular",context);
            utils.setFont(notificationViewHolder.textView,"regular",context);
            utils.setFont(notificationViewHolder.actionButton,"demi",context);

            // Only the close icon is tinted gray; the other card texts are set to the dark text
            // color above.
            notificationViewHolder.closeButton.setColorFilter(context.getResources().getColor(R.color.lightGray), PorterDuff.Mode.SRC_ATOP);

        }

    }

    /**
     * Inflates a layout for each code from getItemViewType; code 4, or any code not listed, gets
     * the generic home_item layout. Views are inflated with attachToRoot false, as RecyclerView
     * attaches them itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item_title,parent,false);
            return new TitleViewHolder(view);
        }else if(viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_item_category,parent,false);
            return new TaskViewHolder(view);
        }else if(viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_item_category, parent, false);
            return new PaymentViewHolder(view);
        }else if(viewType == 5){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item_notification_section,parent,false);
            return new NotificationViewHolder(view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item,parent,false);
            return new HomeItemViewHolder(view);
        }
    }

    /**
     * Holder for generic menu rows. Its listeners are created once, so they look up the map
     * through getAdapterPosition when clicked rather than keeping the map they were first bound
     * to.
     */
    public class HomeItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        TextView titleView;
        ImageButton iconButton;
        CardView plusCardView;
        ImageButton forwardButton;
        Button alertButton;

        public HomeItemViewHolder(View itemView){
            super(itemView);

            rootLayout = itemView.findViewById(R.id.view);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click routing by "storyboardId". Design opens only when userId is 3.
                    // Password runs the logout flow, and AdsOff starts the purchase. Export,
                    // Guests, Seating, Invitation, Timeline and Playlist open their screens only
                    // with an active subscription and show the paywall otherwise. Any other id
                    // opens a screen by name when userId is 2 or 3.
                    if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("Design")) {
                        if(activity.userId == 3) {
                            Intent intent = new Intent(context, Design.class);
                            context.startActivity(intent);
                        }
                    }else if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("Password")) { //odjava
                        // When userId is 3 and no event title is stored, logging out is not
                        // offered. The dialog instead explains that the event name is needed to
                        // log back in, and offers to open the Passwords screen.
                        if(activity.userId == 3 && activity.preferences.getString("eventTitle","").length() == 0){
                            // The dialog is built on the fragment's activity wrapped in the custom
                            // alert style, not on the adapter's context.
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(activity.getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle(context.getString(R.string.Log_out));
                            builder.setMessage(context.getString(R.string.You_did_not_specify_the_event_name__Without_it__you_can_t_log_in__Please_specify_it_));
                            // Because the dialog is not cancelable, back presses and outside taps
                            // do not close it; the user must pick a button. The empty Cancel
                            // handler still dismisses the dialog, as AlertDialog buttons do.
                            builder.setCancelable(false);
                            builder.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            builder.setPositiveButton(context.getString(R.string.Specify), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    utils.openActivityByName("Administration","Passwords",context);
                                }
                            });

                            androidx.appcompat.app.AlertDialog dialogAlert = builder.create();

                            dialogAlert.show();

                        }else{
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(activity.getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle(context.getString(R.string.Log_out));
                            builder.setMessage(context.getString(R.string.Are_you_sure_you_want_to_log_out_));
                            builder.setCancelable(false);
                            builder.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            builder.setPositiveButton(context.getString(R.string.Log_out), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Logout clears the stored event number and event title,
                                    // resets userId to 0, then finishes the host activity. Each
                                    // apply writes in the background, so the values are already
                                    // updated in memory by the time finish runs.
                                    activity.preferences.edit().putString("eventNumber","").apply();
                                    activity.preferences.edit().putInt("userId",0).apply();
                                    activity.preferences.edit().putString("eventTitle","").apply();
                                    activity.getActivity().finish();
                                }
                            });

                            androidx.appcompat.app.AlertDialog dialogAlert = builder.create();

                            dialogAlert.show();
                        }
                    }else if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("AdsOff")) {
                        // The loading dialog is stored on the fragment, and window touches are
                        // blocked before the purchase flow starts, so nothing else can be tapped
                        // while it runs.
                        activity.progressDialog = new Dialog(activity.getActivity());
                        utils.showLoadingDialog(context.getResources().getString(R.string.Loading), activity.progressDialog, context);
                        utils.blockTouches(activity.getActivity().getWindow());
                        activity.openAdsOffPurchase();
                    }else if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("Export")){
                        if(!activity.subscriptionActive) {
                            activity.showPaywall();
                        }else {
                            Intent intent = new Intent(context, Export.class);
                            context.startActivity(intent);
                        }
                    }else if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("Guests")){
                        if(!activity.subscriptionActive) {
                            activity.showPaywall();
                        }else {
                            Intent intent = new Intent(context, Guests.class);
                            context.startActivity(intent);
                        }
                    }else if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("Seating")) {
                        if(!activity.subscriptionActive) {
                            activity.showPaywall();
                        }else {
                            Intent intent = new Intent(context, Seating.class);
                            context.startActivity(intent);
                        }
                    }else if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("Invitation")){
                        if(!activity.subscriptionActive) {
                            activity.showPaywall();
                        }else {
                            Intent intent = new Intent(context, Invitation.class);
                            context.startActivity(intent);
                        }
                    }else if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("Timeline")){
                        if(!activity.subscriptionActive){
                            activity.showPaywall();
                        }else{
                            Intent intent = new Intent(context, Timeline.class);
                            context.startActivity(intent);
                        }
                    }else if(items.get(getAdapterPosition()).get("storyboardId").toString().equals("Playlist")){
                        if(!activity.subscriptionActive){
                            activity.showPaywall();
                        }else{
                            Intent intent = new Intent(context, Playlist.class);
                            context.startActivity(intent);
                        }
                    }else {
                        if(activity.userId == 3 || activity.userId == 2) {
                            // The fallback needs both a "storyboard" and a "storyboardId" entry;
                            // either one missing throws on toString.
                            utils.openActivityByName(items.get(getAdapterPosition()).get("storyboard").toString(), items.get(getAdapterPosition()).get("storyboardId").toString(), context);
                        }
                    }
                }
            });

            iconButton = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            alertButton = itemView.findViewById(R.id.alertButton);

            // The plus badge is a shortcut to the paywall, and is shown only for Export rows
            // without a subscription.
            plusCardView = itemView.findViewById(R.id.plusCardView);
            plusCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showPaywall();
                }
            });

            forwardButton = itemView.findViewById(R.id.forward);
        }

    }

    /**
     * Holder for section titles. Its plus badge opens the paywall, and binding shows it only for
     * the Guests and Wedding day titles when there is no subscription.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        CardView plusCardView;

        public TitleViewHolder(View itemView){
            super(itemView);
            titleView = itemView.findViewById(R.id.title);

            plusCardView = itemView.findViewById(R.id.plusCardView);
            plusCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showPaywall();
                }
            });
        }

    }

    /**
     * Holder for task rows. Tapping the row opens the task screen, and tapping the category icon
     * toggles the task's done status.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        ImageButton categoryButton;
        TextView titleView;
        TextView dateView;
        ImageButton doneButton;
        ImageButton forwardButton;

        public TaskViewHolder(View itemView){
            super(itemView);

            rootLayout = itemView.findViewById(R.id.view);
            rootLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Task.class);
                    // The whole row map is sent as the "taskMap" extra. The cast requires the list
                    // to hold HashMap instances, or a ClassCastException is thrown, and its values
                    // must be serializable for the Intent to carry them.
                    intent.putExtra("taskMap", (HashMap) items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });

            categoryButton = itemView.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggle the task's done status
                    if(activity.userId != 1) {
                        String doneStatus = "done";
                        // A task whose status is "done" is written back as "undone"; any other
                        // status, including "undone", becomes "done". A matching preference flag
                        // records which change was made.
                        if (items.get(getAdapterPosition()).get("status").toString().equals("done")) {
                            doneStatus = "undone";
                            activity.preferences.edit().putInt("taskMarkedUndone",1).apply();
                        }else{
                            activity.preferences.edit().putInt("taskMarkedDone",1).apply();
                        }
                        // Updates events/event<eventNumber>/tasks/<id>, setting the status and
                        // stamping "completed" with the server time. The local map is not changed
                        // here, so the row only changes once new items reach the adapter. Failures
                        // are only logged.
                        activity.firestore.collection("events").document("event" + activity.eventNumber)
                                .collection("tasks").document(items.get(getAdapterPosition()).get("id").toString())
                                .update("status", doneStatus, "completed", FieldValue.serverTimestamp())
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
                    }
                }
            });

            doneButton = itemView.findViewById(R.id.doneButton);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date);
            forwardButton = itemView.findViewById(R.id.forward);
        }
    }

    /**
     * Holder for payment rows. Tapping the row opens the payment screen with the map as
     * "paymentMap", under the same HashMap and serializability rules as tasks. Tapping the
     * category icon toggles paid.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        ImageButton categoryButton;
        TextView titleView;
        TextView dateView;
        ImageButton doneButton;
        ImageButton forwardButton;
        TextView amountView;
        TextView currencyView;

        public PaymentViewHolder(View itemView){
            super(itemView);

            rootLayout = itemView.findViewById(R.id.view);
            rootLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Payment.class);
                    intent.putExtra("paymentMap", (HashMap) items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });

            categoryButton = itemView.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggle the payment between paid and unpaid
                    if(activity.userId != 1) {
                        float newPaid = 0;
                        Boolean wasPaid = false;
                        // A missing "paid" entry, or one below "pay", marks the payment fully
                        // paid: paid is set to pay and wasPaid to true. Otherwise paid is reset to
                        // 0 and wasPaid to false. For example, pay 500 and paid 200 writes paid
                        // 500, while pay 500 and paid 500 writes paid 0.
                        if (items.get(getAdapterPosition()).get("paid") == null || Float.parseFloat(items.get(getAdapterPosition()).get("paid").toString()) < Float.parseFloat(items.get(getAdapterPosition()).get("pay").toString())) {
                            newPaid = Float.parseFloat(items.get(getAdapterPosition()).get("pay").toString());
                            wasPaid = true;
                            activity.preferences.edit().putInt("paymentMarkedUnpdaid",1).apply();
                        }else{
                            activity.preferences.edit().putInt("paymentMarkedPaid",1).apply();
                        }
                        // Writes paid, wasPaid and a server "completed" timestamp to
                        // events/event<eventNumber>/payments/<id>. The local map is left as it is,
                        // and failures are only logged.
                        activity.firestore.collection("events").document("event" + activity.eventNumber)
                                .collection("payments").document(items.get(getAdapterPosition()).get("id").toString())
                                .update("paid", newPaid, "wasPaid", wasPaid, "completed", FieldValue.serverTimestamp())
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
                    }
                }
            });

            doneButton = itemView.findViewById(R.id.doneButton);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date);
            amountView = itemView.findViewById(R.id.amount);
            currencyView = itemView.findViewById(R.id.currency);
            forwardButton = itemView.findViewById(R.id.forward);
        }
    }

    /**
     * Holder for notification cards. The close button hides every such section through the
     * fragment, and the action button opens the screen for the card's notificationType.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView emojiView;
        TextView titleView;
        TextView textView;
        Button actionButton;
        ImageButton closeButton;

        public NotificationViewHolder(View itemView){
            super(itemView);

            emojiView = itemView.findViewById(R.id.emojii);
            titleView = itemView.findViewById(R.id.title);
            textView = itemView.findViewById(R.id.text);

            closeButton = itemView.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is set before refreshDashboard so the fragment can leave the
                    // notification sections out when it rebuilds the list.
                    activity.sectionsHidden = true;
                    activity.refreshDashboard();
                }
            });

            actionButton = itemView.findViewById(R.id.actionButton);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // -1 is RecyclerView.NO_POSITION, returned when the holder is no longer tied
                    // to an item, for example during a data change. Skipping that case avoids
                    // calling get(-1).
                    if(getAdapterPosition() != -1){
                        if(items.get(getAdapterPosition()).get("notificationType").toString().equals("invite")){
                            utils.openActivityByName("Administration", "Passwords", context);
                        }else if(items.get(getAdapterPosition()).get("notificationType").toString().equals("inviteGuest")){
                            // Guest invitations are behind the subscription, like the other guest
                            // screens; the partner invite and tips cards are not.
                            if(!activity.subscriptionActive){
                                activity.showPaywall();
                            }else {
                                utils.openActivityByName("Guests", "Invitation", context);
                            }
                        }else if(items.get(getAdapterPosition()).get("notificationType").toString().equals("tips")){
                            utils.openActivityByName("Administration", "Tips", context);
                        }
                    }
                }
            });
        }

    }

    /**
     * Replaces the whole list and rebinds every row. notifyDataSetChanged runs no diffing or item
     * animations, so each visible holder is bound again from the new maps.
     */
    public void setItems(List<Map<String,Object>> newItems){
        items = newItems;
        notifyDataSetChanged();
    }
}
