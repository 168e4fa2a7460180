/*
 * Feeds a RecyclerView six fixed demonstration cards, one per view type, each filled with sample
 * figures and animated when bound. getItemViewType maps positions 0–5 to types 1–6,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills and
 * animates it. Several cards read the Paywall activity's handler, date formats, dates, density and
 * image list through casts of the context. Colour animations started by animateBackgroundColor
 * chain themselves through the two palette lists via ColorCycleListener and its delayed runnables.
 * The invitation card runs a fade-then-countdown chain through InviteFadeInRunnable and
 * CountdownStepListener.
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PaywallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag used by the Picasso target callbacks.
     */
    String tag = "PaywallAdapter";

    /**
     * Used for resources; binding the weather, playlist or export card casts it to Paywall, so any
     * other Context type throws ClassCastException there.
     */
    Context context;

    /**
     * Colour sequences as hex without '#', read by ColorCycleListener and the advance runnables to
     * pick each next colour; the constructor replaces these empty lists with fixed-size lists from
     * Arrays.asList.
     */
    List<String> firstPalette = new ArrayList<>();
    List<String> secondPalette = new ArrayList<>();

    public PaywallAdapter(Context context,
                          List<Map<String, Object>> itemList) {
        this.context = context;
        LayoutInflater.from(context);

        // Track 1 starts at 4d908e→f94144, then steps to 90be6d and 4d908e; indexOf finds 4d908e
        // at index 0, so the next step is f94144 again and the loop repeats.
        firstPalette = Arrays.asList("4d908e", "f94144", "90be6d", "4d908e", "A2192B");
        // Track 2 starts at f9844a→277da1; the next step is index 2, f9844a, whose first index is
        // 0, so the tile alternates between those two colours.
        secondPalette = Arrays.asList("f9844a", "277da1", "f9844a", "577590", "8A9C52");
    }

    @Override
    public int getItemCount() {
        // Fixed count: one item for each of the six view types, independent of itemList.
        return 6;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        View view;
        // Types 2–6 choose their layouts explicitly; type 1 and any other value fall through to
        // the guests card.
        if(viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paywall_item_weather, parent, false);
            return new WeatherViewHolder(view);
        } else if(viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paywall_item_playlist, parent, false);
            return new PlaylistViewHolder(view);
        } else if(viewType == 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paywall_item_export, parent, false);
            return new ExportViewHolder(view);
        } else if(viewType == 5) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paywall_item_invite, parent, false);
            return new InviteViewHolder(view);
        } else if(viewType == 6) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paywall_item_upcoming, parent, false);
            return new UpcomingViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paywall_item_guests, parent, false);
            return new GuestsViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 1–5 map to types 2–6; position 0 and any other position give type 1, the
        // guests card.
        if(position == 1)
            return 2;
        else if(position == 2)
            return 3;
        else if(position == 3)
            return 4;
        else if(position == 4)
            return 5;
        else if(position == 5)
            return 6;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        // Dispatch on the holder's type; the casts hold because onCreateViewHolder built each
        // holder class from that same type.
        if(holder.getItemViewType() == 1) {
            GuestsViewHolder guestsViewHolder = ((GuestsViewHolder) holder);
            // Sample figures: 82% confirmed, 68 of 83 guests plus 5 kids; the (int) cast makes the
            // label "82%".
            float percent = 82;

            guestsViewHolder.percentText.setText((int) percent+"%");

            int kidCount = 5;
            // The kids suffix wraps the count in two string resources and is appended to the
            // confirmations sentence built from three more.
            String kidsText = context.getResources().getString(R.string.pluskids1) + kidCount + context.getResources().getString(R.string.pluskids2);
            int guestCount = 68;
            int guestTotalCount = 83;
            guestsViewHolder.progressText.setText(
                    context.getResources().getString(R.string.guests_confirmations_1) + guestCount +
                    context.getResources().getString(R.string.guests_confirmations_2) + guestTotalCount +
                    context.getResources().getString(R.string.guests_confirmations_3) + kidsText);

            // getLayoutTransition is non-null only if totalLayout has a LayoutTransition set, for
            // example through animateLayoutChanges in the layout; CHANGING adds animation of size
            // changes that are not child adds or removals.
            guestsViewHolder.totalLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            // The marker positions need totalLayout's measured width, which exists only after
            // layout, so they are computed in a global-layout callback; the listener stays
            // registered, so each later layout pass requests the same animations again.
            guestsViewHolder.totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(!Float.isNaN(percent)) {
                        // Slides the progress marker to 82% of the track width over five seconds;
                        // with a 1000 px track it ends at translationX 820.
                        guestsViewHolder.progressLayout.animate()
                                .translationX(Math.round(guestsViewHolder.totalLayout.getWidth() * (percent / 100)))
                                .translationY(0)
                                .setDuration(5000);

                        // The invited marker goes to 90% over four seconds, for example 900 px on
                        // a 1000 px track.
                        float invitedPercent = 90;
                        guestsViewHolder.invitedLayout.animate()
                                .translationX(Math.round(guestsViewHolder.totalLayout.getWidth() * (invitedPercent / 100)))
                                .translationY(0)
                                .setDuration(4000);
                    }
                }
            });
        } else if(holder.getItemViewType() == 2) {
            WeatherViewHolder weatherViewHolder = ((WeatherViewHolder) holder);

            // The date comes from the Paywall activity's futureDate and dateFormat; temperatures
            // are fixed sample values and only the surrounding words come from string resources.
            weatherViewHolder.dateText.setText(((Paywall) context).dateFormat.format(((Paywall) context).futureDate));
            weatherViewHolder.conditionsText.setText(context.getResources().getString(R.string.Partly_cloudy));
            weatherViewHolder.temperatureText.setText("23°C");
            weatherViewHolder.minMaxText.setText(context.getResources().getString(R.string.minmax1) + "19°C" +
                    context.getResources().getString(R.string.minmax2) + "25°C" + context.getResources().getString(R.string.minmax3));

            // Glide loads the local drawable into the image view, with the same resource as
            // placeholder so the image shows while the load runs.
            Glide.with(context).load(R.drawable.weather_cloudy)
                    .placeholder(R.drawable.weather_cloudy)
                    .into(new DrawableImageViewTarget(weatherViewHolder.weatherImage));
        } else if(holder.getItemViewType() == 3) {
            PlaylistViewHolder playlistViewHolder = ((PlaylistViewHolder) holder);

            playlistViewHolder.track3Artist.setText("Bruno Mars");
            playlistViewHolder.track3Text.setText("Marry You");

            // Picasso holds targets weakly, so the target is also added to the activity's images
            // list to keep it alive until one of its callbacks removes it.
            Target bitmapTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {
                    DebugLog.logInfo(tag, "bitmap onPrepare");
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    DebugLog.logInfo(tag, "bitmap failed:" + e);
                    // On failure the view falls back to the drawable named emptyphoto, looked up
                    // by name at runtime; an OutOfMemoryError while loading it is logged and the
                    // view keeps its previous image.
                    int emptyPhotoID = context.getResources().getIdentifier("emptyphoto", "drawable", context.getPackageName());
                    try {
                        Drawable originalImage =  context.getDrawable(emptyPhotoID);
                        playlistViewHolder.track3SmallImage.setImageDrawable(originalImage);
                    } catch(OutOfMemoryError outOE) {
                        DebugLog.logInfo(tag, "bitmap failed e:" + outOE);
                    }

                    if(((Paywall) context).images != null)
                        ((Paywall) context).images.remove(this);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    DebugLog.logInfo(tag, "bitmap loaded");
                    Drawable originalImage =  new BitmapDrawable(context.getResources(), bitmap);
                    playlistViewHolder.track3SmallImage.setImageDrawable(originalImage);

                    // After a successful load the large track-3 tile gets a fixed background
                    // colour with alpha byte FF, so it is fully opaque.
                    playlistViewHolder.track3Image.setBackgroundColor(0xFFF8E098);

                    if(((Paywall) context).images != null)
                        ((Paywall) context).images.remove(this);
                }
            };
            // The target is registered before into() because Picasso can call onBitmapLoaded
            // synchronously inside into() on a memory-cache hit.
            if(((Paywall) context).images != null)
                ((Paywall) context).images.add(bitmapTarget);
            Picasso.get().load("https://i.scdn.co/image/ab67616d00001e02f60070dce96a2c1b70cf6ff0").into(bitmapTarget);

            // Track 1 starts its colour chain at once and track 2 one second later through the
            // activity's handler, so the two tiles change out of step.
            animateBackgroundColor(playlistViewHolder.track1Image, "4d908e", "f94144");
            ((Paywall) context).handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateBackgroundColor(playlistViewHolder.track2Image, "f9844a", "277da1");
                }
            }, 1000);
        } else if(holder.getItemViewType() == 4) {
            ExportViewHolder exportHolder = ((ExportViewHolder) holder);

            // The two export rows show sample entries dated with the activity's cutoffDate and
            // now, formatted by its dateTimeFormat.
            exportHolder.export1Button.setImageDrawable(context.getResources().getDrawable(R.drawable.seatingexport));
            exportHolder.export1Title.setText(context.getResources().getString(R.string.Seating_plan) + " (.pdf)");
            exportHolder.export1Date.setText(((Paywall) context).dateTimeFormat.format(((Paywall) context).cutoffDate));

            exportHolder.export2Button.setImageDrawable(context.getResources().getDrawable(R.drawable.timelineexport));
            exportHolder.export2Title.setText(context.getResources().getString(R.string.Timeline) + " (.pdf)");
            exportHolder.export2Date.setText(((Paywall) context).dateTimeFormat.format(((Paywall) context).now));

            // Slides the second row 57 dp down over five seconds; density converts dp to pixels,
            // for example 114 px at density 2.0.
            exportHolder.export2Layout.animate()
                    .translationX(0)
                    .translationY(57 * ((Paywall) context).density)
                    .setDuration(5000);
        } else if(holder.getItemViewType() == 5) {
            InviteViewHolder invitationsHolder = ((InviteViewHolder) holder);
            // The card starts hidden and fades in one second after binding; InviteFadeInRunnable
            // runs the fade and the countdown that follows.
            invitationsHolder.notificationCard.setAlpha(0);

            // new Handler() binds to the current thread's looper, the main thread during
            // RecyclerView binding.
            new Handler().postDelayed(new InviteFadeInRunnable(this, invitationsHolder), 1000);
        } else if(holder.getItemViewType() == 6) {
            UpcomingViewHolder upcomingViewHolder = ((UpcomingViewHolder) holder);

            // Loads the card's illustration with Glide, using the same resource as placeholder.
            Glide.with(context).load(R.drawable.upcomingviolet)
                    .placeholder(R.drawable.upcomingviolet)
                    .into(new DrawableImageViewTarget(upcomingViewHolder.animationImage));
        }
    }

    /**
     * Animates a view's background from one hex colour to another over one second, and registers
     * ColorCycleListener with the target colour so the end of each run can start the next palette
     * step. Colours are six hex digits without '#', so Color.parseColor gives opaque colours; it
     * throws IllegalArgumentException on malformed input.
     */
    public void animateBackgroundColor(ImageView view, String from, String to) {
        // ArgbEvaluator interpolates each ARGB channel separately, so intermediate frames are
        // blends of the two colours rather than an interpolation of the packed integer.
        ValueAnimator colors = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#"+from), Color.parseColor("#"+to));
        colors.setDuration(1000);
        colors.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int backgroundColor = (int) animator.getAnimatedValue();
                view.setBackgroundColor(backgroundColor);
            }
        });
        // Passing the end colour lets the listener look up where this step finished in the
        // palettes.
        colors.addListener(new ColorCycleListener(this, to, view));
        colors.start();
    }

    /**
     * Rebinds every card, which restarts their bind-time animations; the content itself is fixed
     * in onBindViewHolder.
     */
    public void updateData(List<Map<String, Object>> itemList) {
        notifyDataSetChanged();
    }

    /**
     * Guests statistics card: totalLayout is the full track whose width scales the progress and
     * invited markers, plus the percent and summary texts.
     */
    public class GuestsViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout totalLayout;
        RelativeLayout progressLayout;
        RelativeLayout invitedLayout;
        TextView percentText;
        TextView progressText;

        public GuestsViewHolder(View itemView) {
            super(itemView);

            TextView titleText = itemView.findViewById(R.id.titleTextView);

            CardView statisticsLayout = itemView.findViewById(R.id.statisticsLayout);
            TextView statisticsTitle = itemView.findViewById(R.id.statisticsTitle);
            totalLayout = itemView.findViewById(R.id.totalLayout);
            progressLayout = itemView.findViewById(R.id.progressLayout);
            invitedLayout = itemView.findViewById(R.id.invitedLayout);
            RelativeLayout declinedLayout = itemView.findViewById(R.id.declinedLayout);
            percentText = itemView.findViewById(R.id.percentTitle);
            progressText = itemView.findViewById(R.id.progressTitle);

            TextView description1 = itemView.findViewById(R.id.description1);
            TextView description2 = itemView.findViewById(R.id.description2);
            TextView description3 = itemView.findViewById(R.id.description3);
        }
    }

    /**
     * Weather card views, filled with a sample forecast on bind.
     */
    public class WeatherViewHolder extends RecyclerView.ViewHolder {
        ImageView weatherImage;
        TextView dateText;
        TextView conditionsText;
        TextView temperatureText;
        TextView minMaxText;

        public WeatherViewHolder(View itemView) {
            super(itemView);

            TextView titleText = itemView.findViewById(R.id.titleTextView);

            weatherImage = itemView.findViewById(R.id.weatherImageView);
            dateText = itemView.findViewById(R.id.dateTextView);
            conditionsText = itemView.findViewById(R.id.conditionsTextView);
            temperatureText = itemView.findViewById(R.id.temperatureTextView);
            minMaxText = itemView.findViewById(R.id.minMaxTextView);

            TextView description1 = itemView.findViewById(R.id.description1);
            TextView description2 = itemView.findViewById(R.id.description2);
        }
    }

    /**
     * Three track tiles: tiles 1 and 2 get cycling background colours, and tile 3 gets a fixed
     * title, artist and a cover image loaded by Picasso.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView track1Image;
        ImageView track2Image;
        ImageView track3Image;
        ImageView track3SmallImage;
        TextView track3Text;
        TextView track3Artist;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public PlaylistViewHolder(View itemView) {
            super(itemView);

            track1Image = itemView.findViewById(R.id.track1ImageView);
            track2Image = itemView.findViewById(R.id.track2ImageView);
            track3Image = itemView.findViewById(R.id.track3ImageView);
            track3SmallImage = itemView.findViewById(R.id.track3SmallImageView);
            track3Text = itemView.findViewById(R.id.track3TextView);
            track3Artist = itemView.findViewById(R.id.track3ArtistTextView);

            TextView description1 = itemView.findViewById(R.id.description1);
            TextView description2 = itemView.findViewById(R.id.description2);
        }
    }

    /**
     * Two export rows; the second row's CardView is the one moved downward on bind.
     */
    public class ExportViewHolder extends RecyclerView.ViewHolder {
        ImageButton export1Button;
        TextView export1Title;
        TextView export1Date;
        CardView export2Layout;
        ImageButton export2Button;
        TextView export2Title;
        TextView export2Date;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ExportViewHolder(View itemView) {
            super(itemView);

            export1Button = itemView.findViewById(R.id.export1Button);
            export1Title = itemView.findViewById(R.id.export1Title);
            export1Date = itemView.findViewById(R.id.export1Date);
            export2Layout = itemView.findViewById(R.id.export2Layout);
            export2Button = itemView.findViewById(R.id.export2Button);
            export2Title = itemView.findViewById(R.id.export2Title);
            export2Date = itemView.findViewById(R.id.export2Date);

            TextView description1 = itemView.findViewById(R.id.description1);
            TextView description2 = itemView.findViewById(R.id.description2);
        }
    }

    /**
     * Invitation card whose alpha fade and button text carry the countdown.
     */
    public class InviteViewHolder extends RecyclerView.ViewHolder {
        CardView notificationCard;
        Button notificationButton;

        public InviteViewHolder(View itemView) {
            super(itemView);

            notificationCard = itemView.findViewById(R.id.notificationCardView);
            notificationButton = itemView.findViewById(R.id.notificationButton);

            TextView description1 = itemView.findViewById(R.id.description1);
            TextView description2 = itemView.findViewById(R.id.description2);
        }
    }

    /**
     * Single image view for the upcoming-events illustration.
     */
    public class UpcomingViewHolder extends RecyclerView.ViewHolder {
        ImageView animationImage;

        public UpcomingViewHolder(View itemView) {
            super(itemView);

            animationImage = itemView.findViewById(R.id.animationImageView);

            TextView description1 = itemView.findViewById(R.id.description1);
            TextView description2 = itemView.findViewById(R.id.description2);
        }
    }
}
