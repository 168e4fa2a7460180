/*
 * Feeds a RecyclerView from a list of string-keyed maps, showing an entry whose "type" is "header"
 * as a statistics and search header and every other entry as a guest row. The context is cast to
 * the Guests activity throughout, and the adapter reads and writes that activity's state: the
 * fromInvitation and userId flags, guestList for the totals, showConfirmed and prefs for the
 * confirmed-guests toggle, and filterGuests, refreshList and updateGuestStatus to reload or change
 * data. getItemViewType, onCreateViewHolder and onBindViewHolder share the view type numbers 2 for
 * the header and 1 for a guest. Guest rows open the detail screen, share an invitation link, or
 * change status through showStatusDialog, which sends the chosen status back to the activity.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import dialog.action.sheet.ActionSheet;

/**
 * The context given to the constructor must be a Guests activity, because every bind and click
 * handler casts it to that class and any other context throws ClassCastException.
 */
public class GuestsAdapter extends RecyclerView.Adapter
    <RecyclerView.ViewHolder>{
    /**
     * Rows to show, held by reference rather than copied. Each map is read by the keys "type",
     * "status", "name", "guests", "kids" and "id".
     */
    private List<Map<String, Object>> items;
    Context context;
    /**
     * Helper for fonts, rounded buttons, toasts and event settings, shared by every holder this
     * adapter creates.
     */
    CommonUtils utils = new CommonUtils();
    
    // data is passed into the constructor
    public GuestsAdapter(Context context, List<Map<String, Object>> data) {
        this.items = null;
        this.context = context;
        this.items = data;
        LayoutInflater mInflater = LayoutInflater.from(context);
        
    }   
    
    /**
     * Swaps in the new list reference and calls notifyDataSetChanged, so no per-item change is
     * computed and every visible holder is bound again.
     */
    public void updateItems( List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list yields zero rows, so the RecyclerView asks for no position while items is
        // null.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A missing "type" key or any value other than "header" gives a guest row. The two numbers
        // must match the ones tested in onCreateViewHolder and onBindViewHolder.
        if (items.get( position).get("type") != null && items.get( position).get("type").toString().equals("header"))
            return 2;
        else
            return 1;
    }

    // binds a guest row or the statistics header to its data
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder's getItemViewType() is compared with the view types from getItemViewType, and that decides
        // which cast below is valid.
        if (holder.getItemViewType() == 1) {
            final GuestViewHolder myHolder = (GuestViewHolder) holder;
            
            // "status" must be present, because toString is called on it. The statuses ending in
            // "Guest" get the same color and icon as their plain forms. For any other value
            // neither color nor icon is set here, so a recycled holder keeps the ones it last
            // showed.
            if (items.get( position).get("status").toString().equals("none")) {
                myHolder.circleButton.setBackgroundColor(context.getResources().getColor( R.color.lightGrayColor));
                myHolder.circleButton.setImageResource(R.drawable.questioncircled);
            } else if (items.get( position).get("status").toString().equals("invited")) {
                myHolder.circleButton.setBackgroundColor(context.getResources().getColor( R.color.yellow));
                myHolder.circleButton.setImageResource(R.drawable.invitations);
            } else if (items.get( position).get("status").toString().equals("declined") || items.get( position).get("status").toString().equals("declinedGuest")) {
                myHolder.circleButton.setBackgroundColor(context.getResources().getColor( R.color.red));
                myHolder.circleButton.setImageResource(R.drawable.undonecircled);
            } else if (items.get( position).get("status").toString().equals("confirmed") || items.get( position).get("status").toString().equals("confirmedGuest")) {
                myHolder.circleButton.setBackgroundColor(context.getResources().getColor( R.color.buttonGreen));
                myHolder.circleButton.setImageResource(R.drawable.donecircled);
            }
            
            // Builds the label from "name", the companion count in "guests" and the optional
            // "kids". Example: name "Ana", guests 2, kids 1 gives "Ana +2, +" followed by
            // rsvpkids1, "1" and rsvpkids2. With guests 0 the comma is dropped and the label reads
            // "Ana +" followed by the kids text. "guests" must hold integer text, or parseInt
            // throws.
            String guestText = items.get( position).get("name").toString();
            if (Integer.parseInt(items.get( position).get( "guests").toString()) > 0)
                guestText += " +" + Integer.parseInt(items.get( position).get( "guests").toString());

            if (items.get( position).get("kids") != null && Integer.parseInt(items.get( position).get( "kids").toString()) > 0) {
                if (Integer.parseInt(items.get( position).get( "guests").toString()) > 0)
                    guestText += ", +" + context.getResources().getString( R.string.rsvpkids1) +
                            Integer.parseInt(items.get( position).get( "kids").toString()) + context.getResources().getString( R.string.rsvpkids2);
                else
                    guestText += " +" + context.getResources().getString( R.string.rsvpkids1) +
                            Integer.parseInt(items.get( position).get( "kids").toString()) + context.getResources().getString( R.string.rsvpkids2);
            }

            myHolder.nameText.setText( guestText);
            // In invitation mode the status button reads as an invite action and the forward arrow
            // is removed from the layout with GONE. The click handlers test the same flag.
            if (((Guests) context).fromInvitation) {
                myHolder.statusButton.setText(context.getString(R.string.Invite));
                myHolder.forwardButton.setVisibility( View.GONE);
            } else
                myHolder.statusButton.setText(context.getString(R.string.Status));
            utils.setFont( myHolder.nameText, "regular", context);
            utils.setFont( myHolder.statusButton, "demi", context);
            utils.setRoundedButton( myHolder.statusButton,15);
            utils.setButtonVisibilityForUser( myHolder.statusButton, context);
            // When userId is 1, the arrow is hidden but still takes up space. The click
            // handlers check the same value and ignore taps.
            if (((Guests) context).userId == 1)
                myHolder.forwardButton.setVisibility( View.INVISIBLE);
            myHolder.forwardButton.setImageResource( R.drawable.forward);
            // SRC_ATOP paints white only where the icon is opaque, so the glyph turns white over
            // the colored background set above while its transparent pixels stay clear.
            myHolder.circleButton.setColorFilter( Color.parseColor( "#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 2) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // getLayoutTransition returns null unless totalLayout has a LayoutTransition, so this
            // line needs one to be set. Enabling CHANGING lets the bar width changes made below
            // animate.
            headerViewHolder.totalLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            // The bars are sized in a global layout listener because totalLayout only has a width
            // after layout. A new listener is added on every bind and removes itself on its first
            // run, because resizing the bars asks for another layout pass.
            headerViewHolder.totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            headerViewHolder.totalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The totals come from the activity's guestList, not from items. A
                            // null or empty guestList leaves the bars and labels as they are.
                            if (((Guests)context).guestList != null && ((Guests)context).guestList.size() > 0) {

                                int confirmedGuests = 0;
                                int totalGuests = 0;
                                int kidsInvited = 0;
                                int allInvited = 0;
                                int allDeclined = 0;
                                // Each entry counts as one person plus its "guests" companions.
                                // Every person is added to totalGuests. Confirmed people also go
                                // to confirmedGuests, invited ones to allInvited and declined ones
                                // to allDeclined, while "none" counts only in the total. Kids are
                                // summed only for confirmed entries and never enter totalGuests.
                                for (int p = 0; p < ((Guests) context).guestList.size(); p++) {
                                    totalGuests += Integer.parseInt(((Guests) context).guestList.get(p).get("guests").toString()) + 1;
                                    if (((Guests) context).guestList.get(p).get("status").toString().equals("confirmed") || ((Guests) context).guestList.get(p).get("status").toString().equals("confirmedGuest")) {
                                        confirmedGuests += Integer.parseInt(((Guests) context).guestList.get(p).get("guests").toString()) + 1;
                                        if (((Guests) context).guestList.get(p).get("kids") != null && Integer.parseInt(((Guests) context).guestList.get(p).get("kids").toString()) > 0)
                                            kidsInvited += Integer.parseInt(((Guests) context).guestList.get(p).get("kids").toString());
                                    } else if (((Guests) context).guestList.get(p).get("status").toString().equals("invited"))
                                        allInvited += (Integer.parseInt(((Guests) context).guestList.get(p).get("guests").toString()) + 1);
                                    else if (((Guests) context).guestList.get(p).get("status").toString().equals("declined") || ((Guests) context).guestList.get(p).get("status").toString().equals("declinedGuest"))
                                        allDeclined += (Integer.parseInt(((Guests) context).guestList.get(p).get("guests").toString()) + 1);
                                }
                                // The three values are cumulative percentages of totalGuests.
                                // Example: a confirmed entry with 1 companion, an invited one with
                                // 0 and a "none" one with 0 give a total of 4 and 2 confirmed.
                                // That makes progress 50, invited (2+1)/4 = 75 and declined
                                // (2+1+0)/4 = 75.
                                float progress = (float) confirmedGuests / (float) totalGuests * 100;
                                float invited = (float) (confirmedGuests + allInvited) / (float) totalGuests * 100;
                                float declined = (float) (confirmedGuests + allInvited + allDeclined) / (float) totalGuests * 100;
                                int guestsInt = (int) Math.round(progress);
                                int invitedInt = (int) Math.round(invited);
                                int declinedInt = (int) Math.round(declined);

                                // Shows the confirmed share rounded to a whole number, "50%" in
                                // the example above.
                                headerViewHolder.percentTitle.setText(String.valueOf(guestsInt) + "%");
                                // The kids phrase is appended only when at least one kid belongs
                                // to a confirmed entry; otherwise the summary ends after
                                // guests_confirmations_3.
                                String kidsInvitedText = "";
                                if (kidsInvited > 0)
                                    kidsInvitedText = context.getResources().getString( R.string.pluskids1) + String.valueOf( kidsInvited) + context.getResources().getString( R.string.pluskids2);
                                headerViewHolder.progressTitle.setText(
                                        context.getResources().getString( R.string.guests_confirmations_1) +
                                        String.valueOf(confirmedGuests) +
                                        context.getResources().getString( R.string.guests_confirmations_2) +
                                        String.valueOf(totalGuests) +
                                        context.getResources().getString( R.string.guests_confirmations_3) +
                                        kidsInvitedText
                                );
                                
                                // progress is NaN only when totalGuests is 0, giving 0/0, and in
                                // that case the bar widths are left untouched.
                                if (!Float.isNaN(progress)) {
                                    
                                    // stacked bars: confirmed, confirmed + invited, confirmed + invited + declined
                                    RelativeLayout.LayoutParams progressLayoutParams = (RelativeLayout.LayoutParams) headerViewHolder.progressLayout.getLayoutParams();
                                    RelativeLayout.LayoutParams invitedLayoutParams = (RelativeLayout.LayoutParams) headerViewHolder.invitedLayout.getLayoutParams();
                                    RelativeLayout.LayoutParams declinedLayoutParams = (RelativeLayout.LayoutParams) headerViewHolder.declinedLayout.getLayoutParams();

                                    // Each width is the track width times its fraction. With a 400
                                    // px totalLayout and the example above, the bars get 200, 300
                                    // and 300 px. With non-negative counts the three widths never
                                    // decrease in that order, so each later bar reaches at least
                                    // as far as the one before it.
                                    progressLayoutParams.width = Math.round((headerViewHolder.totalLayout.getWidth()) * (progress / 100));
                                    invitedLayoutParams.width = Math.round((headerViewHolder.totalLayout.getWidth()) * (invited / 100));
                                    declinedLayoutParams.width = Math.round((headerViewHolder.totalLayout.getWidth()) * (declined / 100));
                                    headerViewHolder.progressLayout.setLayoutParams(progressLayoutParams);
                                    headerViewHolder.invitedLayout.setLayoutParams(invitedLayoutParams);
                                    headerViewHolder.declinedLayout.setLayoutParams(declinedLayoutParams);
                                }
                            }
                        }
                    }
            );
            // Only the true case is handled here. When showConfirmed is false, the button keeps
            // the text it already has, either from the layout or from its click handler.
            if (((Guests) context).showConfirmed)
                headerViewHolder.confirmedGuestsButton.setText( R.string.Hide_confirmed_guests);
            // An empty guestList hides the search box and the toggle with INVISIBLE, which keeps
            // their space. A null guestList falls to the else branch and shows them.
            if (((Guests) context).guestList != null && ((Guests) context).guestList.size() == 0) {
                headerViewHolder.searchLayout.setVisibility( View.INVISIBLE);
                headerViewHolder.confirmedGuestsButton.setVisibility( View.INVISIBLE);
            } else {
                headerViewHolder.searchLayout.setVisibility( View.VISIBLE);
                headerViewHolder.confirmedGuestsButton.setVisibility( View.VISIBLE);
            }

            utils.setFont( headerViewHolder.titleView, "demi", context);
            utils.setFont( headerViewHolder.percentTitle, "regular", context);
            utils.setFont(headerViewHolder.progressTitle, "regular", context);
            utils.setFont(headerViewHolder.searchEditText, "regular", context);
            utils.setFont(headerViewHolder.confirmedGuestsButton,  "demi",  context);
        }       
    }   
    
    // inflates the row layout for the given view type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                
        // View type 2 inflates the header layout and any other value inflates the guest row,
        // matching getItemViewType. attachToRoot is false because the RecyclerView attaches the
        // view itself.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate( R.layout.guests_item_header, parent, false);
            HeaderViewHolder holder = new HeaderViewHolder(view);
            return holder;
        } else {
            View view = LayoutInflater.from( parent.getContext())
                    .inflate( R.layout.guests_item, parent, false);
            GuestViewHolder holder = new GuestViewHolder(view);
            return holder;
        }

    }

    /**
     * Holds one guest row. Click handlers read the position at click time through getAdapterPosition(), compare it
     * with NO_POSITION, and only then index items.
     */
    public class GuestViewHolder extends RecyclerView.ViewHolder {
        /**
         * The whole row, which opens the guest's detail screen when tapped.
         */
        RelativeLayout rootLayout;
        /**
         * Status badge whose color and icon onBindViewHolder sets from "status".
         */
        ImageButton circleButton;
        TextView nameText;

        Button statusButton;
        ImageButton forwardButton;

        public GuestViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById( R.id.view);
            rootLayout.setOnClickListener( new
                                                   View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           
                                                           // Row taps do nothing in invitation mode or when
                                                           // userId is 1. Otherwise the row's map is passed as
                                                           // the "guestMap" extra: the cast throws if the map
                                                           // is not a HashMap, and the extra is written as a
                                                           // Serializable.
                                                           if (!((Guests) context).fromInvitation) {
                                                               if (((Guests) context).userId != 1 && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                                                   Intent intent = new Intent( context, Guest.class);
                                                                   intent.putExtra("guestMap", (HashMap<String, Object>) items.get(getAdapterPosition()));
                                                                   context.startActivity(intent);
                                                               }
                                                           }
                                                           
                                                       }
                                                   }
            );
            
            circleButton = (ImageButton) itemView.findViewById( R.id.circleButton);
            
            nameText = (TextView) itemView.findViewById( R.id.name);
            
            statusButton = (Button) itemView.findViewById( R.id.statusButton);

            statusButton.setOnClickListener( new
                                                     View.OnClickListener() {
                                                         @Override
                                                         public void onClick(final View v) {
                                                             // A tap that arrives while the row has no adapter
                                                             // position is dropped before items is indexed.
                                                             int pos = getAdapterPosition();
                                                             if (pos == RecyclerView.NO_POSITION) {
                                                                 return;
                                                             }                             
                                                             // id and status are captured as finals, so the
                                                             // dialog callbacks below use the values from the
                                                             // moment of the tap.
                                                             final String guestId = items.get( getAdapterPosition()).get("id").toString();                                                         
                                                             final String status = items.get( getAdapterPosition()).get("status").toString();
                                                             if (((Guests) context).fromInvitation) {
                                                                 try {
                                                                    
                                                                   // The shared link is prefix + suffix + "/" +
                                                                   // guestId. The prefix comes from the "invitationUrl"
                                                                   // event setting, with a fixed fallback when that is
                                                                   // null or empty.
                                                                   String linkPrefix = utils.getEventString( "invitationUrl", context);
                                                                   if (linkPrefix == null || linkPrefix.length() == 0)
                                                                       linkPrefix = "https://invites.example/invitation/";
                                                                   // Without a "registryCode" setting, the suffix is
                                                                   // the six characters before the last one of
                                                                   // eventNumber. Example: for "ABCDEFGHIJ" the last
                                                                   // seven characters are "DEFGHIJ" and the suffix is
                                                                   // "DEFGHI". An eventNumber shorter than seven
                                                                   // characters throws and ends in the error toast
                                                                   // below.
                                                                   String linkSuffix = utils.getEventString( "registryCode", context);
                                                                   if (linkSuffix == null || linkSuffix.length() == 0)
                                                                       linkSuffix = ((Guests)context).eventNumber.substring( ((Guests)context).eventNumber.length() - 7).substring( 0, 6);
                                                                    
                                                                    // Sends the link as plain text through the system
                                                                    // chooser with an empty title, so the user picks the
                                                                    // app that delivers it.
                                                                    Intent shareIntent = new Intent( Intent.ACTION_SEND);
                                                                    shareIntent.putExtra( Intent.EXTRA_TEXT, linkPrefix + linkSuffix + "/" + guestId);
                                                                    shareIntent.setType( "text/plain");
                                                                    context.startActivity( Intent.createChooser( shareIntent, ""));
                                                                    
                                                                    // "invitedGuest" is set to 1 as soon as the chooser
                                                                    // is started, whether or not a message is actually
                                                                    // sent.
                                                                    utils.putEventInt( "invitedGuest", 1, context);
                                                                    
                                                                    // The status prompt is built whatever happens in the
                                                                    // chooser. It cannot be dismissed by tapping
                                                                    // outside. No closes it without changes, and Yes
                                                                    // marks the guest invited and logs the share to
                                                                    // analytics.
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( context, R.style.AlertDialogCustom));
                                                                    builder.setTitle( context.getResources().getString( R.string.Change_the_status));
                                                                    builder.setMessage(context.getResources().getString( R.string.Do_you_want_to_change_this_guest_s_status_to_Invited_));
                                                                    builder.setCancelable(false);
                                                                    builder.setNegativeButton(context.getString( R.string.No),
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                }
                                                                            });
                                                                    builder.setPositiveButton(context.getString( R.string.Yes), new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,int id) {
                                                                            ((Guests) context).updateGuestStatus( guestId, "invited");
                                                                            ((Guests) context).analytics.logEvent( "Invitation_shared", null);
                                                                            ((Guests) context).analytics.setUserProperty( "Invitation_shared", "Yes");
                                                                        }
                                                                    });
                                                                    AlertDialog alert = builder.create();
                                                                    alert.show(); 

                                                                } catch (Exception e) {
                                                                    // Any exception while building the link, starting
                                                                    // the chooser or showing the dialog is printed and
                                                                    // reported with a generic error toast instead of
                                                                    // escaping the click handler.
                                                                    e.printStackTrace();
                                                                    utils.showErrorToast( context.getString( R.string.An_error_has_occurred), context);
                                                                }                                                            
                                                            } else {
                                                                // Outside invitation mode, only a userId other than
                                                                // 1 can change a status. The "guestChangedStatus"
                                                                // pref is written on every such tap, before any
                                                                // dialog, so it is set even when the user then
                                                                // cancels.
                                                                if (((Guests) context).userId != 1) {
                                                                    ((Guests) context).prefs.edit().putInt("guestChangedStatus", 1).apply();
                                                                    if (status.equals("confirmedGuest") || status.equals("declinedGuest")) {
                                                                        // the guest set this status, so ask before overriding it
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( (Guests) context, R.style.AlertDialogCustom));
                                                                        builder.setTitle( context.getString( R.string.Change_the_status));
                                                                        builder.setMessage(context.getString( R.string.The_current_status_was_set_by_the_guest__Are_you_sure_you_want_to_change_it_));
                                                                        builder.setCancelable(false);
                                                                        builder.setNegativeButton(context.getString( R.string.Cancel),
                                                                                new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int id) {

                                                                                    }
                                                                                });
                                                                        builder.setPositiveButton(context.getString( R.string.Change), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog,int id) {
                                                                                // The status picker opens only after the user
                                                                                // confirms, using the status captured at tap time.
                                                                                showStatusDialog(status, guestId);
                                                                            }
                                                                        });
                                                                        AlertDialog alert = builder.create();
                                                                        alert.show();
                                                                    } else {
                                                                        // A status that the host set can be changed without
                                                                        // the extra confirmation.
                                                                        showStatusDialog(status, guestId);
                                                                    }

                                                                }
                                                            }
                                                        }
                                                     }
            );
            
            forwardButton = (ImageButton) itemView.findViewById( R.id.forward);
            forwardButton.setOnClickListener( new
                                                      View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              // Does the same as a row tap but without the
                                                              // fromInvitation test. In invitation mode
                                                              // onBindViewHolder removes this arrow with GONE.
                                                              if (((Guests) context).userId != 1 && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                                                  Intent intent = new Intent( context, Guest.class);
                                                                  intent.putExtra( "guestMap", (HashMap<String, Object>) items.get(getAdapterPosition()));
                                                                  context.startActivity(intent);                                                                 
                                                              }
                                                          }
                                                      }
            );
            
        }

    }

    /**
     * Holds the statistics card, where totalLayout is the full-width track and the progress,
     * invited and declined layouts are the bars sized in onBindViewHolder. It also holds the
     * search box and the confirmed-guests toggle, whose listeners are set once here and act on the
     * activity's state.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RelativeLayout totalLayout;
        RelativeLayout progressLayout;
        RelativeLayout invitedLayout;
        RelativeLayout declinedLayout;
        TextView percentTitle;
        TextView progressTitle;
        CardView searchLayout;
        EditText searchEditText;
        Button confirmedGuestsButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            LinearLayout view = (LinearLayout) itemView.findViewById( R.id.view);

            CardView statisticsLayout = (CardView) itemView.findViewById( R.id.statisticsLayout);
            titleView = (TextView) itemView.findViewById( R.id.statisticsTitle);
            totalLayout = (RelativeLayout) itemView.findViewById( R.id.totalLayout);
            progressLayout = (RelativeLayout) itemView.findViewById( R.id.progressLayout);
            invitedLayout = (RelativeLayout) itemView.findViewById( R.id.invitedLayout);
            declinedLayout = (RelativeLayout) itemView.findViewById( R.id.declinedLayout);
            percentTitle = (TextView) itemView.findViewById( R.id.percentTitle);
            progressTitle = (TextView) itemView.findViewById( R.id.progressTitle);
            
            searchLayout = (CardView) itemView.findViewById( R.id.searchLayout);
            searchEditText = (EditText) itemView.findViewById( R.id.searchEditText);
            searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // On the Done action, a non-empty query hides the keyboard and asks the
                    // activity to filter. An empty query reloads the full list without hiding the
                    // keyboard. Other editor actions are ignored.
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        if (searchEditText.getText().toString().length() > 0) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow( searchEditText.getWindowToken(), 0);
                            ((Guests) context).filterGuests( searchEditText.getText().toString());
                        } else
                            ((Guests)context).refreshList();
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs afterwards.
                    return false;
                }
            });
            
            ImageView searchIcon = (ImageView) itemView.findViewById( R.id.searchIcon);
            
            confirmedGuestsButton = (Button) itemView.findViewById( R.id.confirmedGuestsButton);
            confirmedGuestsButton.setOnClickListener( new
                                                              View.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(View view) {
                                                                      // Flips showConfirmed, matches the button text to
                                                                      // the new state and stores it under
                                                                      // "showConfirmedGuests". The flag and the pref are
                                                                      // both written before refreshList is called.
                                                                      if (((Guests) context).showConfirmed == true){
                                                                          ((Guests) context).showConfirmed = false;
                                                                          confirmedGuestsButton.setText( R.string.Show_confirmed_guests);
                                                                      } else {
                                                                          ((Guests) context).showConfirmed = true;
                                                                          confirmedGuestsButton.setText( R.string.Hide_confirmed_guests);
                                                                      }
                                                                      ((Guests) context).prefs.edit().putBoolean("showConfirmedGuests", ((Guests) context).showConfirmed).apply() ;
                                                                      ((Guests) context).refreshList();
                                                                  }
                                                              }
            );

            
        }

    }
    
    /**
     * Opens an action sheet listing every status except the current one. The guest-set variants
     * "declinedGuest" and "confirmedGuest" hide the same choice as their plain forms. Example:
     * status "confirmedGuest" offers Not invited, Invited and Won't come, and a value outside the
     * known ones offers all four.
     */
    public void showStatusDialog( final String status, final String guestId) {
        
        final ArrayList<String> choices = new ArrayList<>();
        if (!status.equals("none")) {
            choices.add( context.getString( R.string.Not_invited));
        }
        if (!status.equals("invited"))
            choices.add( context.getString( R.string.Invited));
        if (!status.equals("declined") && !status.equals("declinedGuest"))
            choices.add( context.getString( R.string.Won_t_come));
        if (!status.equals("confirmed") && !status.equals("confirmedGuest"))
            choices.add( context.getString( R.string.Confirmed_participation));
        
        // ActionSheet is given the activity itself, hence the cast; the titles come from the same
        // localized strings used for matching below.
        new ActionSheet( (Guests) context, choices)
                .setTitle( 
                        context.getString( R.string.Change_the_status))
                .setCancelText( context.getString( R.string.Cancel))
                .setTitleColor( Color.argb( 255,  170,  170,  170))
                .setCancelColor( Color.argb( 255,  21,  125,  249))
                .setItemColor( Color.argb( 255,  21,  125,  249))
                .setTitleFont( R.font.regular)
                .setItemFont( R.font.regular)
                .setCancelFont( R.font.demi)
                .show( (title, which) -> {
                    // The chosen title is matched back to a status by comparing it with the same
                    // localized strings. The picker always writes the plain form, never a "Guest"
                    // variant, and a title that matches none of them falls back to "none".
                    String st = "none";
                    if (title.equals( context.getString( R.string.Not_invited)))
                        st = "none";
                    else if (title.equals( context.getString( R.string.Invited)))
                        st = "invited";
                    else if (title.equals( context.getString( R.string.Won_t_come)))
                        st = "declined";
                    else if (title.equals( context.getString( R.string.Confirmed_participation)))
                        st = "confirmed";
                    ((Guests) context).updateGuestStatus(guestId, st);
                });
    }
}
