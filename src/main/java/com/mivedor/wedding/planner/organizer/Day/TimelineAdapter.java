/*
 * Renders a wedding-day timeline in a RecyclerView from a list of string-keyed maps, where each
 * map's "type" value picks one of three row kinds: a forecast header, a date title or an event
 * row. The adapter reads and writes state on the hosting Timeline activity, which the context must
 * be. It reads the forecast map, the weather condition sets, userId and the formatting helpers,
 * and it writes the selected timeline index and pending flag. Event rows open the Event screen
 * with their map, and the header's tabs switch timelines by calling back into
 * Timeline.updateTimeline(). setItems() swaps the whole list and redraws.
 */
package com.mivedor.wedding.planner.organizer.Day;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Three view types carry the row kinds: 1 for events, the default; 2 for the forecast header; 3
 * for date titles. getItemViewType(), onCreateViewHolder() and onBindViewHolder() must agree on
 * these numbers.
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list itself, not a copy. Click handlers and binds index into it by
     * adapter position, so it must match what the RecyclerView was last notified about.
     */
    private List<Map<String, Object>> items = null;
    /**
     * Always cast to Timeline before use. An adapter built with any other Context throws
     * ClassCastException on the first bind of a header, or on the first click of an event row.
     */
    Context context;

    String logTag = "TimelineAdapter";
    /**
     * Shared helper for fonts, colors, localized text and tab styling, created once per adapter.
     */
    CommonUtils utils = new CommonUtils();

    public TimelineAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;

        final LayoutInflater inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so a RecyclerView can attach before data arrives. The other
        // methods still dereference items, but they are only called for positions below this
        // count.
        return items != null ? items.size() : 0;
    }

    /**
     * A "type" of "header" gives 2 and "date" gives 3. A missing type, or any other value, falls
     * through to 1, so plain maps without "type" are treated as events.
     */
    @Override
    public int getItemViewType(int position) {
        if(items.get(position).get("type") != null) {
            if (items.get(position).get("type").toString().equals("header")) {
                return 2;
            }
            else if (items.get(position).get("type").toString().equals("date")) {
                return 3;
            }

        }
        return 1;
    }

    /**
     * Event row holding the timeline connector lines above and below the time, the title, the
     * notes and a forward arrow. The whole row and the arrow both open the same event screen.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rl;
        TextView upLine, downLine, timeText, titleText, notesText;
        ImageButton forwardButton;

        public EventViewHolder(@NonNull View view) {
            super(view);

            rl = view.findViewById(R.id.view);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventViewHolder e = EventViewHolder.this;
                    // A userId of 1 makes event rows inert, so the row opens nothing. getAdapterPosition() is -1
                    // while the holder has no adapter position, for example during a removal
                    // animation, and items.get(-1) would throw.
                    if (((Timeline) context).userId != 1 && e.getAdapterPosition() != -1) {
                        Intent eventIntent = new Intent(context, Event.class);
                        // The cast requires event maps to be HashMap instances. HashMap is
                        // Serializable, which lets putExtra carry the whole map to the Event
                        // activity.
                        HashMap<String, Object> eventMap = (HashMap<String, Object>) items.get(e.getAdapterPosition());
                        eventIntent.putExtra("eventMap", eventMap);
                        context.startActivity(eventIntent);
                    }
                }
            });

            upLine = view.findViewById(R.id.upLine);
            timeText = view.findViewById(R.id.time);
            downLine = view.findViewById(R.id.downLine);
            titleText = view.findViewById(R.id.title);
            notesText = view.findViewById(R.id.notes);
            forwardButton = view.findViewById(R.id.forward);
            // Repeats the row's click behaviour, including the userId and position guards, so
            // tapping the arrow acts exactly like tapping the row.
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventViewHolder e = EventViewHolder.this;
                    if (((Timeline) context).userId != 1 && e.getAdapterPosition() != -1) {
                        Intent eventIntent = new Intent(context, Event.class);
                        HashMap<String, Object> eventMap = (HashMap<String, Object>) items.get(e.getAdapterPosition());
                        eventIntent.putExtra("eventMap", eventMap);
                        context.startActivity(eventIntent);
                    }
                }
            });
        }
    }

    /**
     * Date title row, showing a single text line for a date separator.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public TitleViewHolder(@NonNull View view) {
            super(view);
            titleText = view.findViewById(R.id.title);
        }
    }

    /**
     * Forecast header showing the date, condition icon, temperature, min/max, a location button, a
     * weather-source link and the good/bad weather tabs. Its click and tab listeners are attached
     * once here, and text is filled in on each bind.
     */
    public class ForecastHeaderHolder extends RecyclerView.ViewHolder {
        TextView dateText, conditionsText, temperatureText, minMaxText;
        ImageView weatherImage;
        Button locationButton;
        TabLayout tabs;
        ImageButton weatherLinkButton;

        public ForecastHeaderHolder(@NonNull View view) {
            super(view);

            LinearLayout ll = view.findViewById(R.id.view);
            LinearLayout forecastBackgroundLayout = view.findViewById(R.id.forecastBackgroundLayout);

            weatherImage = view.findViewById(R.id.weatherImageView);
            dateText = view.findViewById(R.id.dateTextView);
            conditionsText = view.findViewById(R.id.conditionsTextView);
            temperatureText = view.findViewById(R.id.temperatureTextView);
            minMaxText = view.findViewById(R.id.minMaxTextView);

            locationButton = view.findViewById(R.id.locationButton);
            // Passes the activity's current forecastMap to ForecastLocation, so that screen starts
            // from whatever location data the timeline holds at click time.
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent;
                    intent = new Intent(context, ForecastLocation.class);
                    intent.putExtra("forecastMap", ((Timeline) context).forecastMap);
                    context.startActivity(intent);
                }
            });

            weatherLinkButton = view.findViewById(R.id.weatherLinkButton);
            // Opens the fixed attribution page in whatever app handles ACTION_VIEW for web URLs.
            weatherLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://developer.apple.com/weatherkit/data-source-attribution/"));
                    context.startActivity(i);
                }
            });

            //TABS
            tabs = view.findViewById(R.id.tabs);
            // Only onTabSelected acts. The other two callbacks are deliberately empty. After
            // restyling the tabs it stores the selected position as currentTimelineIndex and
            // clears pendingFlag before calling updateTimeline(), so anything that reads those
            // fields during that call sees the new tab.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tabs that have no custom view yet are skipped. Custom views are only created
                    // in onBindViewHolder, so a tab switch before the first bind changes no
                    // colors.
                    for (int i = 0; i < tabs.getTabCount(); i++) {
                        if (tabs.getTabAt(i).getCustomView() != null) {
                            TextView tabTextView = (TextView) tabs.getTabAt(i).getCustomView();
                            if (tabTextView != null) {
                                // Selected tab: dark text in the "demi" font. Every other tab:
                                // light gray in "regular". With two tabs and tab 1 chosen, tab 0
                                // turns gray and tab 1 dark.
                                if (tabs.getSelectedTabPosition() == i) {
                                    tabTextView.setTextColor(context.getResources().getColor(R.color.darkText));
                                    utils.setFont(tabTextView, "demi", context);
                                }
                                else {
                                    tabTextView.setTextColor(context.getResources().getColor(R.color.lightGray));
                                    utils.setFont(tabTextView, "regular", context);
                                }
                            }
                        }
                    }

                    //SWITCH TIMELINE AND REFRESH
                    ((Timeline) context).currentTimelineIndex = tabs.getSelectedTabPosition();
                    ((Timeline) context).pendingFlag = false;
                    ((Timeline) context).updateTimeline();
                }
            });
        }
    }

    /**
     * Each view type gets its own layout: 2 inflates the header, 3 the title row, and anything
     * else the event row. Inflating with attachToRoot false lets the RecyclerView attach the view
     * itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_header, parent, false);
            return new ForecastHeaderHolder(view);
        }
        else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_title, parent, false);
            return new TitleViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_event, parent, false);
            return new EventViewHolder(view);

        }

    }

    /**
     * Checks the holder's view type, not the item's, so the cast always matches the holder class
     * created for that type. Only the branch for that type runs.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        if (holder1.getItemViewType() == 1) {

            EventViewHolder holder = (EventViewHolder)holder1;

            // Event maps must contain "time". A missing value throws a NullPointerException from
            // toString(). Title and notes go through getLocalizedText instead of a direct
            // toString().
            holder.timeText.setText(items.get(position).get("time").toString());
            holder.titleText.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            holder.notesText.setText(utils.getLocalizedText(items.get(position).get("notes"), context));

            // Both lines are made visible first because holders are recycled. Without this reset,
            // a line hidden for an earlier position would stay hidden.
            holder.upLine.setVisibility(View.VISIBLE);
            holder.downLine.setVisibility(View.VISIBLE);
            // The stored setting is a hex color without the leading "#". For example, "FFFFFF"
            // becomes "#FFFFFF". A value Color.parseColor cannot read throws
            // IllegalArgumentException.
            holder.timeText.setTextColor(Color.parseColor("#" + utils.getColorSetting("navbarTextColor", context)));
            holder.upLine.setBackgroundColor(Color.parseColor("#" + utils.getColorSetting("navbarTextColor", context)));
            holder.downLine.setBackgroundColor(Color.parseColor("#" + utils.getColorSetting("navbarTextColor", context)));

            // hide the connector lines next to date titles and at the ends of the list
            if (position > 1) {
                // Applies from position 2 onward. The up line is hidden when the row above is a
                // date title, so the connector does not run into the title.
                if (items.get(position - 1).get("type") != null) {
                    if (items.get(position - 1).get("type").toString().equals("date")) {
                        holder.upLine.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else {
                // Positions 0 and 1 always hide the up line, whatever row precedes them.
                holder.upLine.setVisibility(View.INVISIBLE);
            }

            // For every row except the last, the down line is hidden when the next row is a date
            // title. For example, at position 4 in a list of 10, it looks at item 5's type.
            if (position < items.size()-1) {
                if (items.get(position + 1).get("type") != null) {
                    if (items.get(position + 1).get("type").toString().equals("date")) {
                        holder.downLine.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else {
                // The last row has nothing below it, so its down line is hidden.
                holder.downLine.setVisibility(View.INVISIBLE);
            }
        }
        if (holder1.getItemViewType() == 3) {
            TitleViewHolder holder = (TitleViewHolder)holder1;
            // Title maps must contain "title". Unlike event titles, it is shown as plain
            // toString() text without localization.
            holder.titleText.setText(items.get(position).get("title").toString());

            utils.setFont(holder.titleText, "recoleta-m", context);
        }
        if (holder1.getItemViewType() == 2) {
            ForecastHeaderHolder holder = (ForecastHeaderHolder)holder1;

            // The header layout must supply at least two tabs, or getTabAt(0) and getTabAt(1) return null here.
            // The labels are reset on every bind so that a recycled header shows current strings.
            holder.tabs.getTabAt(0).setText("☀️ " + context.getResources().getString(R.string.Good_weather));
            holder.tabs.getTabAt(1).setText("🌧️ " + context.getResources().getString(R.string.Bad_weather));

            // Tab styling runs only when the layout has exactly two tabs.
            if(holder.tabs.getTabCount() == 2) {
                for (int i = 0; i < holder.tabs.getTabCount(); i++) {
                    // getCustomView() may return null on a fresh header. In that case the else
                    // branch below builds and attaches a custom view.
                    TextView tabTextView = (TextView) holder.tabs.getTabAt(i).getCustomView();
                    if (tabTextView != null) {
                        if (holder.tabs.getSelectedTabPosition() == i) {
                            tabTextView.setTextColor(context.getResources().getColor(R.color.darkText));
                            utils.setFont(tabTextView, "demi", context);
                        }
                        else {
                            tabTextView.setTextColor(context.getResources().getColor(R.color.lightGray));
                            utils.setFont(tabTextView, "regular", context);
                        }
                    }
                    else {
                        // The first bind of a header inflates a dedicated TextView layout for the
                        // selected or unselected state and installs it as the tab's custom view.
                        // Later binds and tab switches then only restyle that TextView.
                        TextView tabView;
                        if (holder.tabs.getSelectedTabPosition() == i) {
                            tabView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_selected, null);
                            utils.setFont(tabView, "demi", context);
                        }
                        else {
                            tabView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_notselected, null);
                            utils.setFont(tabView, "regular", context);
                        }

                        holder.tabs.getTabAt(i).setCustomView(tabView);

                    }
                }
            }

            //LOAD FORECAST MAP
            if(((Timeline) context).forecastMap != null && ((Timeline) context).forecastMap.get("eventLongitude") != null
                    && Float.parseFloat(((Timeline) context).forecastMap.get("eventLongitude").toString()) != 0
                    && ((Timeline) context).forecastMap.get("eventLatitude") != null
                    && Float.parseFloat(((Timeline) context).forecastMap.get("eventLatitude").toString()) != 0
                    && ((Timeline) context).forecastMap.get("temperature") != null) {
                // Reached only when forecastMap exists, both coordinates are present and parse to
                // a non-zero float, and "temperature" is present. For example, a latitude of "0"
                // fails the test and shows the "location not set" state instead.
                holder.conditionsText.setTextColor(Color.argb(255, 255, 255, 255)); //white
                holder.temperatureText.setTextColor(Color.argb(255, 255, 255, 255)); //white
                // The date line is only filled when "weddingDate" is present. Otherwise dateText
                // keeps whatever text it already had.
                if (((Timeline) context).forecastMap.get ("weddingDate") != null) {
                    DebugLog.logInfo(logTag, "forecastMap:" + ((Timeline) context).forecastMap.get("weddingDate"));
                    // weddingDate may come as a Firebase Timestamp, whose toDate()
                    // gives the Date. It may also come as a number of epoch milliseconds: a value
                    // such as 1.7E12 becomes that many milliseconds. Any fraction is truncated by
                    // the long cast.
                    if (((Timeline) context).forecastMap.get("weddingDate") instanceof Timestamp) {
                        holder.dateText.setText(((Timeline) context).formatEventDate(((Timestamp) ((Timeline) context).forecastMap.get("weddingDate")).toDate(), "wedding"));
                    } else {
                        DebugLog.logInfo(logTag, "adapter weddingDate:" + ((Timeline) context).forecastMap.get("weddingDate"));
                        // Parsing through double accepts both integer and scientific-notation
                        // strings before the value is cast to long milliseconds.
                        double timestampDouble = Double.parseDouble(((Timeline) context).forecastMap.get("weddingDate").toString());
                        Date timestamp = new Date((long)timestampDouble);
                        holder.dateText.setText(((Timeline) context).formatEventDate(timestamp, "wedding"));
                    }
                }

                // Checks the code against the condition sets in a fixed order: clear, cloudy,
                // rain, snow, thunderstorm, wind. The first set that contains it picks the icon,
                // so a code listed in two sets gets the earlier one's image.
                if (((Timeline) context).clearConditions.contains(((Timeline) context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context)
                            .load(R.drawable.weather_sun)
                            .placeholder(R.drawable.weather_sun)
                            .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.weatherImage));
                }
                else if (((Timeline) context).cloudyConditions.contains(((Timeline) context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context)
                            .load(R.drawable.weather_cloudy)
                            .placeholder(R.drawable.weather_cloudy)
                            .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.weatherImage));
                }
                else if (((Timeline) context).rainConditions.contains(((Timeline) context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context)
                            .load(R.drawable.weather_rain)
                            .placeholder(R.drawable.weather_rain)
                            .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.weatherImage));
                }
                else if (((Timeline) context).snowConditions.contains(((Timeline) context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context)
                            .load(R.drawable.weather_snow)
                            .placeholder(R.drawable.weather_snow)
                            .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.weatherImage));
                }
                else if (((Timeline) context).thunderstormConditions.contains(((Timeline) context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context)
                            .load(R.drawable.weather_thunder)
                            .placeholder(R.drawable.weather_thunder)
                            .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.weatherImage));
                }
                else if (((Timeline) context).windConditions.contains(((Timeline) context).forecastMap.get("conditionsCode"))) {
                    Glide.with(context)
                            .load(R.drawable.weather_storm)
                            .placeholder(R.drawable.weather_storm)
                            .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.weatherImage));
                }
                else {
                    // Any code found in none of the sets, including a missing code, falls back to
                    // the cloudy image.
                    Glide.with(context)
                            .load(R.drawable.weather_cloudy)
                            .placeholder(R.drawable.weather_cloudy)
                            .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.weatherImage));
                }

                // Condition text goes through getLocalizedText, so the map value may be a plain
                // string or another form that helper accepts.
                holder.conditionsText.setText(utils.getLocalizedText(((Timeline) context).forecastMap.get("conditions"), context));

                holder.temperatureText.setText(((Timeline) context).formatTemperature(((Timeline) context).forecastMap.get("temperature").toString()));
                // Builds the text as minmax1 + min + minmax2 + max + minmax3. The three string
                // resources surround the two formatted temperatures, and both values are converted
                // with formatTemperature.
                holder.minMaxText.setText(context.getResources().getString(R.string.minmax1) + ((Timeline) context).formatTemperature(((Timeline) context).forecastMap.get("temperatureMin").toString()) + context.getResources().getString(R.string.minmax2) + ((Timeline) context).formatTemperature(((Timeline) context).forecastMap.get("temperatureMax").toString()) + context.getResources().getString(R.string.minmax3));
            }
            else {
                //SET WEATHER ICON
                holder.conditionsText.setTextColor(context.getResources().getColor(R.color.lightGrayColor));
                // Gray text and the cloudy icon mark the header as inactive while no usable
                // location or temperature is available.
                holder.temperatureText.setTextColor(context.getResources().getColor(R.color.lightGrayColor));
                Glide.with(context)
                        .load(R.drawable.weather_cloudy)
                        .placeholder(R.drawable.weather_cloudy)
                        .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.weatherImage));
                holder.conditionsText.setText(R.string.Location_not_set);
                // A literal placeholder showing both units, because there is no value to format.
                holder.temperatureText.setText("-°C / -°F");
                // Cleared explicitly so a recycled header does not keep an earlier min/max line.
                holder.minMaxText.setText("");
            }


            // This read runs even when the else branch was taken. If forecastMap is null it yields
            // null here.
            Object temperatureObject = ((Timeline) context).forecastMap != null ? ((Timeline) context).forecastMap.get("temperature") : null;

            // Runs on every header bind after the custom tab views have been attached, so the
            // helper sees the tabs in their final form.
            utils.setTabColors(holder.tabs, context);

            // Reapplied on each bind, along with the tab colors.
            utils.setRoundedButton(holder.locationButton, 10);
        }
    }

    /**
     * Replaces the list wholesale and redraws every row. notifyDataSetChanged() is used because changes are not
     * diffed item by item. The adapter holds the caller's list as given, so later changes to it
     * show up on the next bind.
     */
    public void setItems(final List<Map<String, Object>> newData) {
        items = newData;
        // Must follow the assignment. Otherwise the RecyclerView could query counts and positions
        // against the old list.
        notifyDataSetChanged();
    }

}
