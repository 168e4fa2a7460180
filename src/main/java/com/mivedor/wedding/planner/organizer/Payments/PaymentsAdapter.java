/*
 * Turns a list of maps into the rows of a payments list with five row kinds: section titles, date
 * titles, payment rows in two layouts, and a statistics header. getItemViewType picks the kind
 * from each map's "type" key and, for untyped payment maps, from the fragment's sortMode.
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Much of the state
 * lives on the owning PaymentsFragment: sort and delete modes, userId, number format, currency,
 * budget, guest count, the raw payments list and a Firestore handle. Holder listeners write back
 * to Firestore, the fragment's fields and its prefs, and call fragment.refreshList after changing
 * the sort or the paid-bills setting.
 */
package com.mivedor.wedding.planner.organizer.Payments;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The holders are inner (non-static) classes so their listeners can read the enclosing adapter's
 * items, fragment, context and helper.
 */
public class PaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row data, shared by reference with the caller. Each map is one row, read below under the
     * keys "type", "title", "date", "pay", "paid", "color", "icon", "id" and "completed". A null
     * list means no rows.
     */
    private List<HashMap<String, Object>> items = null;
    /**
     * Log tag passed to DebugLog from the Firestore success and failure callbacks.
     */
    String tag = "PaymentsAdapter";
    /**
     * One shared helper serves every row for fonts, localized titles, relative dates, icon lookups
     * and error toasts.
     */
    CommonUtils helper = new CommonUtils();
    /**
     * Owning fragment. Its public fields steer binding (sortMode, deleteMode, userId, showPaid),
     * and its payments list feeds the statistics header. Holders also change some of these fields.
     */
    PaymentsFragment fragment;
    /**
     * Used for resources, colors, strings and for starting the Payment activity from row taps.
     */
    Context context;

    /**
     * Keeps the given list directly instead of copying it, so later edits to that list appear only
     * after a notify call or setItems.
     */
    public PaymentsAdapter(PaymentsFragment _fragment, Context context, List<HashMap<String, Object>> localDataSet) {
        this.fragment = _fragment;
        this.context = context;
        items = localDataSet;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    /**
     * A null list yields zero rows, so getItemViewType and onBindViewHolder are never asked for a
     * position in a null list.
     */
    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
    /**
     * Maps each row to one of five codes. Code 1 is "dateTitle" or "categoryTitle", 5 is "header",
     * and 2 is any other non-null type. Maps without "type" get 3 when fragment.sortMode is 0,
     * otherwise 4. These codes are shared with onCreateViewHolder and onBindViewHolder, so a new
     * code must be added in all three.
     */
    @Override
    public int getItemViewType(int position) {
        // The type is compared through toString, so any object whose string form matches the names
        // counts.
        if(items.get(position).get("type") != null) {
            //item type category header
            if(items.get(position).get("type").toString().equals("dateTitle") || items.get(position).get("type").toString().equals("categoryTitle")) {
                return 1;
            }
            else if(items.get(position).get("type").toString().equals("header")) {
                return 5;
            }
            else {
                return 2;
            }
        }
        else {
            // Untyped maps are payment entries. The same map renders in the compact layout (3) or
            // the layout with a date line (4), depending on sortMode, which the tab listener
            // writes.
            if(fragment.sortMode == 0) {
                return 3;
            }
            else {
                return 4;
            }

        }
    }

    /**
     * Code 2 inflates the date-title layout, 3 the compact payment layout, 5 the statistics header
     * and 1 the plain title. Code 4 and any unknown code fall through to the category layout with
     * a date line. Inflating with attachToRoot false lets RecyclerView attach the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        switch (viewType) {
            case 2:{
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_item_date, viewGroup, false);
                return new DateViewHolder(view);
            }
            case 3: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payments_item_date, viewGroup, false);
                return new PaymentViewHolder(view);
            }
            case 5: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payments_item_header, viewGroup, false);
                return new StatisticsViewHolder(view);
            }
            // Because this block is shared with default, a code outside 1 to 5 still gets a
            // CategoryViewHolder, but onBindViewHolder fills it only for code 4.
            case 4:
            default: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payments_item_category, viewGroup, false);
                return new CategoryViewHolder(view);
            }
            case 1: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_item_title, viewGroup, false);
                return new TitleViewHolder(view);
            }
        }
    }

    /**
     * Dispatches on the holder's view type and casts to the holder class onCreateViewHolder made
     * for that code. Each branch first resets the colors, alpha and visibility it may change
     * later. RecyclerView reuses holders, so a pink or gray state from a previous row would
     * otherwise stay on screen.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Title rows need "title" and either a Date under "date" or an "id". Otherwise toString
        // throws a NullPointerException.
        if(viewHolder.getItemViewType() == 1) {
            TitleViewHolder holder = (TitleViewHolder) viewHolder;
            holder.title.setText(items.get(position).get("title").toString());
            // Reset to the normal color before the checks below, which may switch it to pink.
            holder.title.setTextColor(context.getResources().getColor(R.color.darkText));

            // Dated titles compare only the calendar MONTH field. A title whose month differs from
            // now and that lies in the past turns pink when the fragment reports no unpaid payment
            // in that month. Example: now in May and a title dated in March; the months differ and
            // March is earlier, so hasUnpaidInPeriod(date, "month") decides.
            if(items.get(position).get("date") != null) {

                Date current = new Date();
                Date date = (Date) items.get(position).get("date");
                Calendar calendar1 = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();
                calendar1.setTime(current);
                calendar2.setTime(date);

                if (calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH)) {
                    if (current.getTime() > date.getTime()) {
                        if (!fragment.hasUnpaidInPeriod(date, "month")) {
                            holder.title.setTextColor(context.getResources().getColor(R.color.pinkColor));
                        }
                    }
                }
            }
            else {
                // Undated titles are checked by their "id" instead. They turn pink when
                // hasOverduePayments returns false for it.
                if(!fragment.hasOverduePayments(items.get(position).get("id").toString())) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.pinkColor));
                }
            }

            // The font is set on every bind rather than once in the holder constructor.
            helper.setFont(holder.title, "recoleta-m",context);
        }
        else if(viewHolder.getItemViewType() == 2) {
            DateViewHolder holder = (DateViewHolder) viewHolder;
            holder.title.setText(items.get(position).get("title").toString());
            holder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            Date current = new Date();
            // This branch casts "date" with no null check, so any typed row that is not a title or
            // header must carry a Date.
            Date date = (Date) items.get(position).get("date");
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar1.setTime(current);
            calendar2.setTime(date);

            // Same reset-then-check pattern as title rows, but per day, comparing only the
            // DAY_OF_YEAR field. The row turns pink when the date has passed and
            // hasUnpaidInPeriod(date, "day") is false.
            if (calendar1.get(Calendar.DAY_OF_YEAR) != calendar2.get(Calendar.DAY_OF_YEAR)) {
                if (current.getTime() > date.getTime()) {
                    if (!fragment.hasUnpaidInPeriod(date, "day")) {
                        holder.title.setTextColor(context.getResources().getColor(R.color.pinkColor));
                    }
                }
            }
            helper.setFont(holder.title,"demi",context);

        }
        else if(viewHolder.getItemViewType() == 3) {
            // Compact payment row. "color" is a hex string without the leading '#';
            // Color.parseColor throws IllegalArgumentException on a malformed value. "pay" and
            // "icon" must also be present.
            PaymentViewHolder holder = (PaymentViewHolder) viewHolder;

            // setup title, icon and category color
            holder.categoryButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            holder.title.setText(helper.getLocalizedText(items.get(position).get("title"), context));
            helper.setFont(holder.title, "regular",context);
            helper.setFont(holder.amount, "demi",context);
            helper.setFont(holder.currency,"demi",context);

            // hide the forward button
            if (fragment.userId == 1) {
                // With userId 1 the arrow is hidden, and the holder's click listeners ignore taps
                // for that same value.
                holder.forwardButton.setVisibility(View.INVISIBLE);
            }

            // set text color
            holder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            holder.amount.setTextColor(context.getResources().getColor(R.color.darkText));

            // reset view mode
            holder.categoryButton.setAlpha(1f);
            // A recycled row may still show the paid state, so the check mark and full alpha are
            // restored before the paid test.
            holder.doneButton.setVisibility(View.GONE);

            // set amount
            holder.amount.setText(fragment.numberFormat.format(Double.parseDouble(items.get(position).get("pay").toString())));
            // "pay" is parsed with Double.parseDouble and formatted with the fragment's shared
            // NumberFormat. A non-numeric value throws NumberFormatException during binding.
            holder.currency.setText(fragment.currency);

            // set done mode
            if (items.get(position).get("paid") != null && Float.parseFloat(items.get(position).get("paid").toString()) > 0) {
                // A row counts as fully paid only when paid is above zero and parses to exactly
                // the same float as pay. Example: pay "500" and paid "500" shows the check, gray
                // text and the icon at 70% alpha. Paid "200" keeps normal colors and no check.
                if (Float.parseFloat(items.get(position).get("paid").toString()) == Float.parseFloat(items.get(position).get("pay").toString())) {
                    holder.doneButton.setVisibility(View.VISIBLE);
                    holder.title.setTextColor(context.getResources().getColor(R.color.grayColor));
                    holder.amount.setTextColor(context.getResources().getColor(R.color.grayColor));
                    holder.categoryButton.setAlpha(0.7f);
                }
            }

            // set category icon
            holder.categoryButton.setImageResource(helper.getIconResId(items.get(position).get("icon").toString(), context));

            // set forward icon
            holder.forwardButton.setImageResource(R.drawable.forward);
            // Delete mode swaps the arrow for a delete icon. The same flag decides in the holder's
            // listener whether a tap deletes or opens the payment.
            if(fragment.deleteMode) {
                holder.forwardButton.setImageResource(R.drawable.deleteitem);
            }

            // tint category icon
            holder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        }
        else if(viewHolder.getItemViewType() == 4) {
            // Payment row with a date line. The date line is filled only when "date" holds a Date,
            // and "completed" is read only in that case.
            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
            Date dateCompleted = null;
            Date dateDue = null;
            Date current = new Date();

            // determine if the payment is overdue
            if(items.get(position).get("date") != null) {
                dateDue = (Date) items.get(position).get("date");

                if(items.get(position).get("completed") != null) {
                    dateCompleted = (Date) items.get(position).get("completed");
                }

                Calendar calendar1 = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();
                calendar1.setTime(current);
                calendar2.setTime(dateDue);

                // The date line shows the due date in capitalized relative form, light gray by
                // default.
                holder.date.setTextColor(context.getResources().getColor(R.color.lightGray));
                holder.date.setText(helper.capitalize(helper.formatRelativeDate(dateDue, context)));

                // Turns pink when the due day of year differs from today and the due time has
                // passed. Example: due yesterday; the days differ and the time is earlier than
                // now, so it turns pink. A date earlier today shares the day of year and stays
                // gray.
                if (calendar1.get(Calendar.DAY_OF_YEAR) != calendar2.get(Calendar.DAY_OF_YEAR)) {
                    if (current.getTime() > dateDue.getTime()) {
                        holder.date.setTextColor(context.getResources().getColor(R.color.pinkColor));
                    }
                }
            }

            // setup title, icon and category color
            holder.categoryButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            // Same setup as the compact row, plus the regular font on the date line.
            holder.title.setText(helper.getLocalizedText(items.get(position).get("title"), context));
            helper.setFont(holder.title, "regular",context);
            helper.setFont(holder.date, "regular",context);
            helper.setFont(holder.amount, "demi",context);
            helper.setFont(holder.currency,"demi",context);

            // hide the forward button
            if (fragment.userId == 1) {
                holder.forwardButton.setVisibility(View.INVISIBLE);
            }

            // set text color
            holder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            holder.amount.setTextColor(context.getResources().getColor(R.color.darkText));

            // reset view mode
            holder.categoryButton.setAlpha(1f);
            holder.doneButton.setVisibility(View.GONE);

            // set amount
            holder.amount.setText(fragment.numberFormat.format(Double.parseDouble(items.get(position).get("pay").toString())));
            holder.currency.setText(fragment.currency);

            // set done mode
            if (items.get(position).get("paid") != null && Float.parseFloat(items.get(position).get("paid").toString()) > 0) {
                // Fully paid rows replace the due date with a paid line, using the completion date
                // when the map has one. Partly paid rows keep the due date and add a second line
                // with the amount already paid. Example: pay 1000 and paid 400 shows the due date,
                // a newline, the already-paid label, "400" and the currency.
                if (Float.parseFloat(items.get(position).get("paid").toString()) == Float.parseFloat(items.get(position).get("pay").toString())) {

                    if(dateCompleted != null) {
                        holder.date.setText(context.getString(R.string.Paid__) + helper.formatRelativeDate(dateCompleted, context).toLowerCase());

                    }
                    else {
                        holder.date.setText(context.getString(R.string.Paid));
                    }

                    holder.doneButton.setVisibility(View.VISIBLE);
                    holder.title.setTextColor(context.getResources().getColor(R.color.grayColor));
                    holder.date.setTextColor(context.getResources().getColor(R.color.grayColor));
                    holder.amount.setTextColor(context.getResources().getColor(R.color.grayColor));
                    holder.categoryButton.setAlpha(0.7f);
                }
                else {
                    holder.date.setText(helper.capitalize(helper.formatRelativeDate(dateDue, context)) + "\n" + context.getString(R.string.Already_paid__) + fragment.numberFormat.format(Double.parseDouble(items.get(position).get("paid").toString())) + " " + fragment.currency);
                }
            }

            // set category icon
            holder.categoryButton.setImageResource(helper.getIconResId(items.get(position).get("icon").toString(), context));

            // set forward icon
            holder.forwardButton.setImageResource(R.drawable.forward);
            if(fragment.deleteMode) {
                holder.forwardButton.setImageResource(R.drawable.deleteitem);
            }

            // tint category icon
            holder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        }
        //  statistics
        else if(viewHolder.getItemViewType() == 5) {
            // Statistics header. Totals come from fragment.payments on every bind, not from items.
            StatisticsViewHolder holder = (StatisticsViewHolder) viewHolder;

            // Lets size changes inside totalLayout animate, so the progress width set below
            // animates. This call needs totalLayout to have a LayoutTransition; otherwise
            // getLayoutTransition returns null.
            holder.totalLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

            // Tabs are styled only when the layout has exactly two. On the first bind each tab
            // gets an inflated TextView as its custom view. Later binds find that view and restyle
            // it: dark and demi for the selected tab, light gray and regular for the other.
            if (holder.tabLayout.getTabCount() == 2) {
                for (int i = 0; i < holder.tabLayout.getTabCount(); i++) {

                    if (holder.tabLayout.getTabAt(i).getCustomView() != null) {
                        TextView textView = (TextView) holder.tabLayout.getTabAt(i).getCustomView();
                        if(textView != null) {
                            if(holder.tabLayout.getSelectedTabPosition() == i) {
                                textView.setTextColor(context.getResources().getColor(R.color.darkText));
                                helper.setFont(textView, "demi",context);
                            }
                            else{
                                textView.setTextColor(context.getResources().getColor(R.color.lightGray));
                                helper.setFont(textView, "regular",context);
                            }
                        }
                    } else {
                        // Custom views are inflated with a null parent, so root layout attributes
                        // in the tab XML are not applied. setCustomView then places the view
                        // inside the tab.
                        TextView textView = null;
                        if(holder.tabLayout.getSelectedTabPosition() == i) {
                            textView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_selected, null);
                            helper.setFont(textView, "demi",context);

                        }
                        else {
                            textView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_notselected, null);
                            helper.setFont(textView, "regular",context);
                        }
                        holder.tabLayout.getTabAt(i).setCustomView(textView);
                    }
                }
            }

            // Sizing the progress bar needs the final width of totalLayout, so the work waits for
            // the next global layout pass. The listener removes itself first so it runs once per
            // bind. Without that, each bind would add another listener that fires on every later
            // layout.
            holder.totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.totalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    String totalPayments;

                    // Skips the whole calculation when the fragment has no payments list yet or
                    // the adapter has no context.
                    if(fragment.payments != null && context != null) {
                        double paidTotal = 0;
                        double unpaidTotal = 0;
                        float percentage;

                        // Each payment adds its paid part to paidTotal and any remainder to
                        // unpaidTotal. A payment with no or zero paid adds all of pay to
                        // unpaidTotal. Example: pay 1000 with paid 400, plus pay 200 with no paid,
                        // gives paidTotal 400 and unpaidTotal 600 + 200 = 800. Values are parsed
                        // as floats and summed into doubles.
                        for (int i = 0; i < fragment.payments.size(); i++) {
                            if (fragment.payments.get(i).get("paid") != null && Float.parseFloat(fragment.payments.get(i).get("paid").toString()) > 0) {
                                paidTotal = paidTotal + Float.parseFloat(fragment.payments.get(i).get("paid").toString());
                                if (Float.parseFloat(fragment.payments.get(i).get("paid").toString()) != Float.parseFloat(fragment.payments.get(i).get("pay").toString())) {
                                    unpaidTotal = unpaidTotal + (Float.parseFloat(fragment.payments.get(i).get("pay").toString()) - Float.parseFloat(fragment.payments.get(i).get("paid").toString()));
                                }
                            } else {
                                unpaidTotal = unpaidTotal + Float.parseFloat(fragment.payments.get(i).get("pay").toString());
                            }
                        }

                        // With a budget above 1, the percentage is paid over budget: 400 paid of a
                        // 2000 budget gives 20. With a budget of 1 or less it is all or nothing,
                        // 100 if anything is paid and 0 otherwise, so there is no division by
                        // zero. Overpaying yields more than 100.
                        if (fragment.budget > 1) {
                            percentage = (float) (paidTotal / fragment.budget) * 100;
                        } else {
                            percentage = (paidTotal > 0) ? 100 : 0;
                        }

                        // set total title
                        int percentRounded = Math.round(percentage);
                        // The rounded percentage goes through the fragment's NumberFormat, so
                        // digits follow its locale settings.
                        holder.percentTitle.setText(fragment.numberFormat.format(percentRounded) + "%");

                        // set used from budget title
                        Double available = fragment.budget - paidTotal;
                        // The remaining budget is clamped at zero, so overspending shows 0 instead
                        // of a negative amount. Example: budget 2000 and paid 400 gives 1600
                        // available.
                        if (available <= 0) {
                            available = 0D;
                        }
                        // Builds the sentence from three localized fragments around the available
                        // amount and the paid total, each prefixed with the currency symbol.
                        holder.progressTitle.setText(context.getString(R.string.budget_available_1) + fragment.currencySymbol + fragment.numberFormat.format(available) + context.getString(R.string.budget_available_2) + fragment.currencySymbol + fragment.numberFormat.format(paidTotal) + context.getString(R.string.budget_available_3));


                        // total payments
                        totalPayments = fragment.currencySymbol + fragment.numberFormat.format(unpaidTotal);
                        holder.totalPaymentsTitle.setText(totalPayments);

                        // total payments label
                        holder.totalPaymentsLabel.setText(context.getString(R.string.Scheduled_payments_));
                        // The plain label and green color are set on every pass, so a header that
                        // showed the exceeded warning before is reset.
                        holder.totalPaymentsTitle.setTextColor(context.getResources().getColor(R.color.green));

                        // if budget will be exceeded colorize labels
                        if ((paidTotal + unpaidTotal) > fragment.budget && unpaidTotal > 0) {
                            holder.totalPaymentsLabel.setText(context.getString(R.string.Scheduled_payments_) + "(" + context.getString(R.string.The_budget_will_be_exceeded).toLowerCase() + ")");
                            holder.totalPaymentsTitle.setTextColor(context.getResources().getColor(R.color.pinkColor));
                        }

                        // per guest total
                        String perGuestTotal;
                        double perGuest = 0;
                        // The per-guest figure uses all payments, paid or not, divided by
                        // guestCount and floored to whole units. With no guests it stays 0.
                        // Example: 1200 over 50 guests gives 24.
                        double purchaces = paidTotal+unpaidTotal;

                        if (fragment.guestCount > 0) {
                            perGuest = Math.floor(purchaces/fragment.guestCount);
                        }

                        perGuestTotal = fragment.currencySymbol + fragment.numberFormat.format(perGuest);
                        holder.perGuestTitle.setText(perGuestTotal);


                        // size the progress layout
                        if (!Float.isNaN(percentage)) {
                            // The bar takes the same fraction of totalLayout's measured width as
                            // the percentage: a 1000-pixel layout at 20 gives 200 pixels. The cast
                            // requires progressLayout to sit in a RelativeLayout, and the NaN
                            // check keeps a non-number out of the layout params.
                            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) holder.progressLayout.getLayoutParams();
                            progressParams.width = (int) (Math.round(holder.totalLayout.getWidth() * (percentage / 100)));
                            holder.progressLayout.setLayoutParams(progressParams);
                        }


                    }
                }
            });

            // set paid button title
            if(fragment.showPaid) {
                // The button text is set here only when paid bills are shown. Otherwise the text
                // from the layout or the last click remains.
                holder.paidBillsButton.setText(R.string.Hide_paid_payments);
            }

            // hide tabs and paid button if there are no payments
            if(fragment.payments != null && fragment.payments.size() == 0) {
                // Tabs and the paid toggle hide only for a loaded but empty payments list; a null
                // list leaves them visible. INVISIBLE keeps their space in the header.
                holder.tabLayout.setVisibility(View.INVISIBLE);
                holder.paidBillsButton.setVisibility(View.INVISIBLE);
            }
            else {
                holder.tabLayout.setVisibility(View.VISIBLE);
                holder.paidBillsButton.setVisibility(View.VISIBLE);
            }

            // Header fonts are applied on every bind. setTabFonts receives the whole TabLayout.
            helper.setFont(holder.statisticsTitle, "demi",context);

            helper.setFont(holder.percentTitle, "regular",context);
            helper.setFont(holder.progressTitle, "regular",context);

            helper.setFont(holder.totalPaymentsTitle, "demi",context);
            helper.setFont(holder.totalPaymentsLabel, "regular",context);

            helper.setFont(holder.perGuestTitle, "demi",context);
            helper.setFont(holder.perGuestLabel, "regular",context);

            helper.setFont(holder.paidBillsButton, "demi",context);

            helper.setTabFonts(holder.tabLayout,context);
        }
    }

    // create the view holder
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holder for title rows (code 1). The title view is looked up once here, so binding does
         * not repeat findViewById.
         */
        TextView title;

        public TitleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }

    }
    /**
     * Holder for date-title rows (code 2). It looks up the same id as TitleViewHolder, but in the
     * date layout.
     */
    public class DateViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public DateViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }

    }
    /**
     * Holder for payment rows with a date line (code 4). Its constructor wires three listeners
     * that resolve the row through getAdapterPosition at tap time, so they act on the current item
     * even after the list shifts.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageButton doneButton;
        TextView title;
        TextView date;
        TextView amount;
        TextView currency;
        ImageButton categoryButton;
        ImageButton forwardButton;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout) itemView.findViewById(R.id.view);

            // Tapping the row opens the Payment activity with the row's map as an extra. The
            // Serializable cast holds because the map is a HashMap.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View callView) {
                    int itemPosition = getAdapterPosition();
                    // NO_POSITION is returned while the holder is being removed or a full update
                    // is pending; the tap is ignored then.
                    if(itemPosition != RecyclerView.NO_POSITION) {
                        // For userId 1 the tap does nothing.
                        if(fragment.userId != 1) {
                            Intent intent = new Intent(context, Payment.class);
                            intent.putExtra("paymentMap", (java.io.Serializable) items.get(itemPosition));
                            context.startActivity(intent);
                        }
                    }
                }
            });

            categoryButton = (ImageButton) itemView.findViewById(R.id.categoryButton);

            // toggle paid state
            categoryButton.setOnClickListener(new View.OnClickListener() {
                // Toggles the paid state in Firestore. A payment whose paid is present and not
                // below pay is reset to paid 0 with wasPaid false. Any other payment, including a
                // partly paid one, is set to its full pay with wasPaid true. Example: pay 500 with
                // paid 500 is written as paid 0; pay 500 with paid 200 is written as paid 500.
                public void onClick(View v) {
                    int itemPosition = getAdapterPosition();
                    if(itemPosition != RecyclerView.NO_POSITION) {
                        if(fragment.userId != 1) {
                            double paidAmount = 0;
                            Boolean wasPaid = false;

                            if(items.get(itemPosition).get("paid") != null && !(Float.parseFloat(items.get(itemPosition).get("paid").toString()) < Float.parseFloat(items.get(itemPosition).get("pay").toString()))) {
                                // Stores a flag in the fragment's profile prefs with apply, which
                                // writes in the background.
                                fragment.profilePrefs.edit().putInt("paymentMarkedPaid", 1).apply();
                            }
                            else {
                                // marked as paid
                                paidAmount = Double.parseDouble(items.get(itemPosition).get("pay").toString());
                                wasPaid = true;
                                fragment.profilePrefs.edit().putInt("paymentMarkedUnpdaid", 1).apply();
                            }

                            // The document path is events/event<eventNumber>/payments/<id>.
                            // "completed" takes the server time in both directions, so unmarking
                            // also updates it. This listener neither changes the local map nor
                            // notifies the adapter.
                            fragment.firestore.collection("events").document("event" + fragment.eventNumber)
                                    .collection("payments")
                                    .document(items.get(itemPosition).get("id").toString())
                                    .update("paid", paidAmount, "wasPaid", wasPaid, "completed", FieldValue.serverTimestamp())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        // Failures are only logged: no message is shown and
                                        // nothing local changes.
                                        @Override
                                        public void onFailure(@androidx.annotation.NonNull Exception e) {
                                            DebugLog.logWarning(tag, "Error updating document", e);
                                        }
                                    });
                        }
                    }

                }
            });

            // The remaining views are looked up once here and reused by every bind of this holder.
            doneButton = itemView.findViewById(R.id.doneButton);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            amount = (TextView) itemView.findViewById(R.id.amount);
            currency = (TextView) itemView.findViewById(R.id.currency);
            forwardButton = (ImageButton) itemView.findViewById(R.id.forward);

            // delete item from database or open the payment
            forwardButton.setOnClickListener(new View.OnClickListener() {
                // In delete mode the row's Firestore document is deleted at once, with no
                // confirmation and no change to the local list. Outside delete mode the tap opens
                // the payment, like a row tap.
                @Override
                public void onClick(View v) {
                    int itemPosition = getAdapterPosition();
                    if(itemPosition != RecyclerView.NO_POSITION) {
                        Intent intent;
                        if(fragment.deleteMode) {
                            fragment.firestore.collection("events").document("event" + fragment.eventNumber)
                                    .collection("payments")
                                    .document(items.get(itemPosition).get("id").toString())
                                    .delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            DebugLog.logInfo(tag, "success delete");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@androidx.annotation.NonNull Exception e) {
                                            // A failed delete shows an error toast as well as
                                            // logging a warning.
                                            helper.showErrorToast(context.getString(R.string.An_error_has_occurred),context);
                                            DebugLog.logWarning(tag, "Error updating document", e);
                                        }
                                    });
                        }
                        else {
                            if(fragment.userId != 1) {
                                intent = new Intent(context, Payment.class);
                                intent.putExtra("paymentMap", (java.io.Serializable) items.get(itemPosition));
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });

        }
    }
    /**
     * Holder for compact payment rows (code 3). It has no date line but wires the same three
     * listeners as CategoryViewHolder with the same behavior, so a change to one usually belongs
     * in both.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageButton doneButton;
        TextView title;
        TextView amount;
        TextView currency;
        ImageButton categoryButton;
        ImageButton forwardButton;

        public PaymentViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout) itemView.findViewById(R.id.view);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View callView) {
                    int itemPosition = getAdapterPosition();
                    if(itemPosition != RecyclerView.NO_POSITION) {
                        if(fragment.userId != 1) {
                            Intent intent = new Intent(context, Payment.class);
                            intent.putExtra("paymentMap", (java.io.Serializable) items.get(itemPosition));
                            context.startActivity(intent);
                        }
                    }
                }
            });

            categoryButton = (ImageButton) itemView.findViewById(R.id.categoryButton);

            // toggle paid state
            categoryButton.setOnClickListener(new View.OnClickListener() {
                // Same paid toggle as in CategoryViewHolder: paid at or above pay is reset to 0,
                // otherwise paid becomes the full pay.
                public void onClick(View v) {
                    int itemPosition = getAdapterPosition();
                    if(itemPosition != RecyclerView.NO_POSITION) {
                        if(fragment.userId != 1) {
                            double paidAmount = 0;
                            Boolean wasPaid = false;

                            if(items.get(itemPosition).get("paid") != null && !(Float.parseFloat(items.get(itemPosition).get("paid").toString()) < Float.parseFloat(items.get(itemPosition).get("pay").toString()))) {
                                fragment.profilePrefs.edit().putInt("paymentMarkedPaid", 1).apply();
                            }
                            else {
                                // marked as paid
                                paidAmount = Double.parseDouble(items.get(itemPosition).get("pay").toString());
                                wasPaid = true;
                                fragment.profilePrefs.edit().putInt("paymentMarkedUnpdaid", 1).apply();
                            }

                            // Same events/event<eventNumber>/payments/<id> update. Only failures
                            // get handling, by logging.
                            fragment.firestore.collection("events").document("event" + fragment.eventNumber)
                                    .collection("payments")
                                    .document(items.get(itemPosition).get("id").toString())
                                    .update("paid", paidAmount, "wasPaid", wasPaid, "completed", FieldValue.serverTimestamp())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@androidx.annotation.NonNull Exception e) {
                                            DebugLog.logWarning(tag, "Error updating document", e);
                                        }
                                    });
                        }
                    }

                }
            });

            doneButton = itemView.findViewById(R.id.doneButton);
            title = (TextView) itemView.findViewById(R.id.title);
            amount = (TextView) itemView.findViewById(R.id.amount);
            currency = (TextView) itemView.findViewById(R.id.currency);
            forwardButton = (ImageButton) itemView.findViewById(R.id.forward);

            // delete item from database or open the payment
            forwardButton.setOnClickListener(new View.OnClickListener() {
                // Same delete-or-open choice as in CategoryViewHolder, driven by
                // fragment.deleteMode at tap time.
                @Override
                public void onClick(View v) {
                    int itemPosition = getAdapterPosition();
                    if(itemPosition != RecyclerView.NO_POSITION) {
                        Intent intent;
                        if(fragment.deleteMode) {
                            fragment.firestore.collection("events").document("event" + fragment.eventNumber)
                                    .collection("payments")
                                    .document(items.get(itemPosition).get("id").toString())
                                    .delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            DebugLog.logInfo(tag, "success delete");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@androidx.annotation.NonNull Exception e) {
                                            helper.showErrorToast(context.getString(R.string.An_error_has_occurred),context);
                                            DebugLog.logWarning(tag, "Error updating document", e);
                                        }
                                    });
                        }
                        else {
                            if(fragment.userId != 1) {
                                intent = new Intent(context, Payment.class);
                                intent.putExtra("paymentMap", (java.io.Serializable) items.get(itemPosition));
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });

        }
    }
    /**
     * Holder for the statistics header (code 5). Its constructor attaches the paid-bills toggle
     * and the tab listener once, and onBindViewHolder fills in the numbers.
     */
    public class StatisticsViewHolder extends RecyclerView.ViewHolder {

        Button paidBillsButton;
        TextView percentTitle;
        TextView progressTitle;
        RelativeLayout progressLayout;
        /**
         * Outer bar container; its width is the 100% reference for progressLayout.
         */
        RelativeLayout totalLayout;

        TextView totalPaymentsTitle;
        TextView totalPaymentsLabel;

        TextView perGuestTitle;
        TextView perGuestLabel;
        TabLayout tabLayout;
        TextView statisticsTitle;

        public StatisticsViewHolder(View itemView) {
            super(itemView);
            statisticsTitle = (TextView) itemView.findViewById(R.id.statisticsTitle);
            totalLayout = (RelativeLayout) itemView.findViewById(R.id.totalLayout);
            progressLayout = (RelativeLayout) itemView.findViewById(R.id.progressLayout);
            percentTitle = (TextView) itemView.findViewById(R.id.percentTitle);
            progressTitle = (TextView) itemView.findViewById(R.id.progressTitle);
            totalPaymentsTitle = (TextView) itemView.findViewById(R.id.totalPaymentsTitle);
            totalPaymentsLabel = (TextView) itemView.findViewById(R.id.totalPaymentsLabel);
            perGuestTitle = (TextView) itemView.findViewById(R.id.perGuestTitle);
            perGuestLabel = (TextView) itemView.findViewById(R.id.perGuestLabel);
            tabLayout = (TabLayout) itemView.findViewById(R.id.tabs);
            paidBillsButton = (Button) itemView.findViewById(R.id.paidBillsButton);

            // toggle showing paid bills
            paidBillsButton.setOnClickListener(new View.OnClickListener() {
                // Flips fragment.showPaid and updates the button text to the action now available.
                // It then saves the choice under "showPaidBills" and calls fragment.refreshList.
                public void onClick(View callView) {
                    if(fragment.showPaid) {
                        outerAdapter().fragment.showPaid = false;
                        paidBillsButton.setText(R.string.Show_paid_payments);
                    }
                    else {
                        outerAdapter().fragment.showPaid = true;
                        paidBillsButton.setText(R.string.Hide_paid_payments);
                    }
                    // Saved after the flip, so the stored value is the new state.
                    fragment.profilePrefs.edit().putBoolean("showPaidBills", fragment.showPaid).apply();
                    fragment.refreshList();

                }
            });

            // On selection the tab texts are restyled, then the selected index becomes
            // fragment.sortMode and refreshList is called. Index 0 makes getItemViewType give
            // untyped rows the compact layout; any other index gives them the dated layout.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // Unlike the bind step, this loop only restyles tabs that already have a
                    // custom view.
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        if (tabLayout.getTabAt(i).getCustomView() != null) {
                            TextView textView = (TextView) tabLayout.getTabAt(i).getCustomView();
                            if(textView != null) {
                                if(tabLayout.getSelectedTabPosition() == i) {
                                    textView.setTextColor(context.getResources().getColor(R.color.darkText));
                                    helper.setFont(textView, "demi",context);
                                }
                                else{
                                    textView.setTextColor(context.getResources().getColor(R.color.lightGray));
                                    helper.setFont(textView, "regular",context);
                                }
                            }
                        }
                    }
                    outerAdapter().fragment.sortMode = tabLayout.getSelectedTabPosition();
                    fragment.refreshList();
                }

                // Unselect and reselect need no action, since onTabSelected restyles every tab.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        /**
         * Returns the enclosing adapter. Writes through it reach the same fragment as the plain
         * fragment field.
         */
        final PaymentsAdapter outerAdapter() {
            return PaymentsAdapter.this;
        }
    }
    /**
     * Replaces the row list by reference and calls notifyDataSetChanged, so every visible row,
     * including the statistics header, is rebound.
     */
    public void setItems(List<HashMap<String, Object>> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }
}
