/*
 * A RecyclerView adapter that shows a playlist screen as a header row (search field and tabs),
 * track rows and an optional last row, chosen per row from each map's "type" entry. Track rows
 * play a short preview through one MediaPlayer shared by the whole adapter, load cover art with
 * Picasso, and hand add and delete actions to the hosting Playlist activity. The header runs a
 * track search against a web API on a background AsyncTask and writes the results back into the
 * activity's fields before asking it to refresh. The context must be a Playlist, since nearly
 * every handler casts it to one, and items and trackIds must stay index-aligned because positions
 * are used to read both.
 */
package com.mivedor.wedding.planner.organizer.Day;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row data as key/value maps; track rows read "track", "artist", "id", "image", "previewUrl",
     * "spotifyUrl" and optionally "color", while header and last rows only need "type".
     */
    private List<Map<String, Object>> items = null;
    /**
     * Track id for each row at the same index as items; it is used to find which row holds the
     * track now playing.
     */
    private List<String> trackIds = null;
    String logTag = "PlaylistAdapter";

    Context context;
    CommonUtils helper = new CommonUtils();

    /**
     * A single player for every row, so starting one preview stops whatever another row was
     * playing.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Id of the track whose preview was last started; it starts empty and is compared with
     * trackIds to restore play or pause icons on rebinding.
     */
    String playingTrackId = "";

    // data is passed into the constructor
    public PlaylistAdapter(Context context, List<Map<String, Object>> items, List<String> trackIds) {
        // The lists are stored by reference, so later changes the activity makes to them show up
        // here once a notify call rebinds the rows.
        this.context = context;
        this.items = items;
        this.trackIds = trackIds;

        LayoutInflater inflater = LayoutInflater.from(context);
    }

    /**
     * Stops and resets only a player that is currently playing; a player that is still preparing
     * or idle is left as it is.
     */
    public void stopPlayback() {
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Swaps in new lists (the same objects, not copies) and rebinds every row, which also rebuilds
     * header tabs and track buttons from the new data.
     */
    public void updateData(List<Map<String, Object>> items, List<String> trackIds) {
        this.items = items;
        this.trackIds = trackIds;

        this.notifyDataSetChanged();
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any data arrives.
        if(items != null) {
            return items.size();
        }
        else {
            return 0;
        }
    }


    // 2 = header row, 3 = last row, 1 = track row
    @Override
    public int getItemViewType(int position) {

        // A row without a "type" entry, or with any value other than "header" or "last", is a
        // track row; for example {"type": "header"} gives 2, and a plain track map gives 1.
        if(items.get(position).get("type") != null) {
            if (items.get(position).get("type").toString().equals("header")) {
                return 2;
            } else if (items.get(position).get("type").toString().equals("last")) {
                return 3;
            }
            else {
                return 1;
            }
        }
        else {
            return 1;
        }


    }

    /**
     * Holds the views of one track row and wires its play, add, delete and open-in-app buttons;
     * each handler reads the row's data through getAdapterPosition at click time, so it follows
     * the row even after the holder is reused.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder  {

        ImageView albumImage, smallImage;
        TextView trackTitle, artistName;
        RelativeLayout playLayout, addLayout, deleteLayout;
        ImageButton playButton, addButton, deleteButton, spotifyButton;
        ProgressBar playProgress, addProgress, deleteProgress;

        public TrackViewHolder(View itemView) {
            super(itemView);
            albumImage = itemView.findViewById(R.id.imageView);
            smallImage = itemView.findViewById(R.id.smallImageView);
            trackTitle = itemView.findViewById(R.id.track);
            artistName = itemView.findViewById(R.id.artist);
            playLayout = itemView.findViewById(R.id.playLayout);
            playButton = itemView.findViewById(R.id.playButton);
            playProgress = itemView.findViewById(R.id.playPB);
            addLayout = itemView.findViewById(R.id.addLayout);
            addButton = itemView.findViewById(R.id.addButton);
            addProgress = itemView.findViewById(R.id.addPB);
            deleteLayout = itemView.findViewById(R.id.deleteLayout);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            deleteProgress = itemView.findViewById(R.id.deletePB);
            spotifyButton = itemView.findViewById(R.id.spotifyButton);


            // The button's background colour doubles as its state: light gray means this row's
            // preview is playing, so a tap stops it; any other colour starts a new preview.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // The cast holds because onBindViewHolder and these handlers always set the
                    // background with setBackgroundColor, which gives a ColorDrawable.
                    if(((ColorDrawable) playButton.getBackground()).getColor() == context.getResources().getColor(R.color.lightGrayColor)) {
                        if(mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                        }
                        playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.play));
                        playButton.setBackgroundColor(context.getResources().getColor(R.color.buttonGreen));
                    }
                    else {
                        // When another track was playing, its row is asked to rebind so its button
                        // goes back to the play icon instead of staying on pause.
                        if (!playingTrackId.equals(trackIds.get(getAdapterPosition()))) {
                            PlaylistAdapter.this.notifyItemChanged(trackIds.indexOf(playingTrackId));
                        }
                        // The preview URL is read before playingTrackId changes, so both refer to
                        // the tapped row.
                        Uri myUri = Uri.parse(items.get(getAdapterPosition()).get("previewUrl").toString());
                        playingTrackId = trackIds.get(getAdapterPosition());

                        try {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            // reset is needed even when nothing is playing, because setDataSource
                            // only works on a player in its idle state, for example after an
                            // earlier completion or failed preparation.
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(context, myUri); // Go to Initialized state
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Preparation is asynchronous, so the icon is cleared and the spinner
                            // shown until onPrepared swaps in the pause icon and starts playback.
                            mediaPlayer.prepareAsync();// Prepare it

                            playButton.setImageDrawable(null);
                            playProgress.setVisibility(View.VISIBLE);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The prepared and completion listeners are replaced on every tap, so they
                        // always point at the views of the row tapped last.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                playProgress.setVisibility(View.GONE);

                                playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.pause));
                                playButton.setBackgroundColor(context.getResources().getColor(R.color.lightGrayColor));

                                mediaPlayer.start();

                            }
                        });

                        // After a preview ends the player is stopped and reset to idle, and the
                        // playing row is rebound; since the player no longer reports playing, the
                        // bind shows the play icon again.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.stop();
                                mp.reset();
                                PlaylistAdapter.this.notifyItemChanged(trackIds.indexOf(playingTrackId));
                            }
                        });
                    }

                }
            });

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding is allowed only while the activity's track list exists and holds
                    // fewer than 200 entries; otherwise the tap does nothing.
                    if(((Playlist) context).tracks != null && ((Playlist) context).tracks.size() < 200) {
                        HashMap<String, Object> parameters = new HashMap<>();

                        // This is the same map object held in items, so the colour stored below is
                        // also seen by later binds of this row.
                        Map<String, Object> item = items.get(getAdapterPosition());

                        // Default colour components are 1 for red, green and blue, which the bind
                        // step turns into 255 each, that is white, when no artwork is available.
                        HashMap<String, Object> colordata = new HashMap<>();

                        colordata.put("red", 1);
                        colordata.put("green", 1);
                        colordata.put("blue", 1);
                        colordata.put("alpha", 0.95f);

                        // The cover drawable is expected to be a BitmapDrawable, as set by the
                        // Picasso target in onBindViewHolder once the image has loaded.
                        Bitmap bitmap = ((BitmapDrawable) smallImage.getDrawable()).getBitmap();

                        if(bitmap != null) {

                            // The dominant colour is stored as fractions of 255; for example a red
                            // of 204 becomes 204/255 = 0.8, and the bind step turns 0.8 back into
                            // Math.round(0.8 * 255) = 204.
                            int color = Palette.from(bitmap).generate().getDominantColor(0xFFFFFF);
                            int red = Color.red(color);
                            int green = Color.green(color);
                            int blue = Color.blue(color);

                            colordata.put("red", (double) red/255);
                            colordata.put("green", (double) green/255);
                            colordata.put("blue", (double) blue/255);

                        }
                        // The colour map travels with the track to addTrack, so the added entry
                        // keeps its background colour.
                        item.put("color", colordata);

                        ArrayList<String> playlists = new ArrayList<>();
                        playlists.add("Main");
                        playlists.add("Extra");
                        playlists.add("Both");

                        // The sheet offers three destinations, and the chosen text is turned into
                        // a numeric code inside the selection callback.
                        ActionSheet listDialog = new ActionSheet((Playlist)context, playlists);
                        listDialog.setTitle("Add track\n\n" +
                                "Select the playlist you want to add this track to")
                                .setCancelText(context.getString(R.string.Cancel))

                                .setTitleColor(Color.argb(255, 170, 170, 170))
                                .setCancelColor(Color.argb(255, 21, 125, 249))
                                .setItemColor(Color.argb(255, 21, 125, 249))
                                .setTitleFont(R.font.regular)
                                .setItemFont(R.font.regular)
                                .setCancelFont(R.font.demi)
                                .show(new OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(String text, int index) {


                                        // The spinner replaces the add icon while the activity
                                        // adds the track; this adapter does not hide it again, a
                                        // later rebind does.
                                        addButton.setImageDrawable(null);
                                        addProgress.setVisibility(View.VISIBLE);

                                        // 1 = main playlist, 2 = extra playlist, 100 = both
                                        int number = 0;
                                        // Matching is done on the displayed text, so these strings
                                        // must equal the ones added to the sheet; any other text
                                        // leaves the code at 0. The row's map is cast to HashMap,
                                        // which requires the items to be HashMaps.
                                        if(text.equals("Main")) {
                                            number = 1;
                                        }
                                        else if(text.equals("Extra")) {
                                            number = 2;
                                        }
                                        else if(text.equals("Both")) {
                                            number = 100;
                                        }

                                        ((Playlist)context).addTrack((HashMap<String, Object>) item, number);
                                    }
                                });
                    }
                }

            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's map is handed to the activity as is, and the cast to HashMap
                    // requires the items to be HashMaps.
                    Map<String, Object> item = items.get(getAdapterPosition());
                    ((Playlist)context).deleteTrack((HashMap<String, Object>) item);
                }

            });

            spotifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PackageManager packageManager = context.getPackageManager();
                    try {

                        // getPackageInfo throws when the app is not installed, which drops control
                        // into the catch block that opens the track's web address instead.
                        packageManager.getPackageInfo("com.spotify.music", 0);

                        Intent spotifyIntent = new Intent(Intent.ACTION_VIEW);
                        // The app is opened through a track URI built from the row's "id", with
                        // this app's package given as referrer.
                        spotifyIntent.setData(Uri.parse("spotify:track:" + items.get(getAdapterPosition()).get("id").toString()));
                        spotifyIntent.putExtra(Intent.EXTRA_REFERRER,
                                Uri.parse("android-app://" + context.getPackageName()));
                        context.startActivity(spotifyIntent);
                    } catch (Exception e) {
                        Intent spotifyIntent = new Intent(Intent.ACTION_VIEW);
                        // Any failure in the app path, including a failed startActivity, ends
                        // here; "?nd=1" is appended to the row's "spotifyUrl" before it is opened.
                        String url = items.get(getAdapterPosition()).get("spotifyUrl").toString() + "?nd=1";
                        if (url == null || url.length() == 0) {
                            url = "https://open.spotify.com/";
                        }
                        spotifyIntent.setData(Uri.parse(url));
                        context.startActivity(spotifyIntent);
                    }
                }
            });
        }

    }

    /**
     * Holds the header row's search field and tabs; both handlers change fields of the Playlist
     * activity and then ask it to refresh, so the list is rebuilt from the activity's state.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder  {
        TabLayout tabLayout;
        EditText searchEditText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            LinearLayout view = itemView.findViewById(R.id.view);
            CardView searchLayout = itemView.findViewById(R.id.searchLayout);
            searchEditText = itemView.findViewById(R.id.searchEditText);

            // Only the Done action is handled; other editor actions fall through and return false.
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // handled becomes true only when a search is started, and returning false lets
                    // the editor run its own handling of the action.
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        // A non-empty query first clears the activity's results and leaves only
                        // the header row, so the list shows just the search field while the
                        // request runs.
                        if(searchEditText.getText().toString().length() > 0) {
                            ((Playlist)context).spotifyTracks = new JSONArray();
                            ((Playlist)context).adapterItems = new ArrayList<>();
                            ((Playlist)context).adapterIds = new ArrayList<>();

                            // The header row gets an empty id in adapterIds, so adapterIds stays
                            // index-aligned with adapterItems.
                            HashMap<String,Object> parameters1 = new HashMap<>();
                            parameters1.put("type", "header");
                            ((Playlist)context).adapterItems.add(parameters1);
                            ((Playlist)context).adapterIds.add("");

                            // The empty-state views are hidden because the list now holds a header
                            // row.
                            helper.hideEmptyState(((Playlist) context).emptyImage, ((Playlist) context).emptyLabel, ((Playlist) context).emptyButton);

                            // Rebinding with the fresh activity lists keeps the adapter on the
                            // same objects the activity will fill later.
                            updateData(((Playlist)context).adapterItems, ((Playlist)context).adapterIds);

                            ((Playlist)context).backButton.setVisibility(View.VISIBLE);

                            // The keyboard is closed so the results are not covered by it.
                            InputMethodManager imm = (InputMethodManager) ((Playlist)context).getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                            // The base URL comes from shared preferences with a built-in default,
                            // and the query is encoded; for example "first dance" becomes
                            // "first%20dance", followed by "&type=track".
                            String searchString = context.getSharedPreferences("common", 0).getString("spotifySearchUrl", "https://api.spotify.com/v1/search") + "?q="+ Uri.encode(searchEditText.getText().toString()) + "&type=track";

                            DebugLog.logInfo(logTag, "token 3");

                            // The Authorization value is the stored token type and token joined by
                            // one space.
                            String authorization = helper.getEventString("spotifyTokenType", context) +" "+ helper.getEventString("spotifyToken", context);
                            DebugLog.logInfo(logTag, "token4");

                            byte[] searchBytes = searchString.getBytes(StandardCharsets.UTF_8);
                            // searchString2 is the value captured and used as the request URL by
                            // the background task.
                            String searchString2 = new String(searchBytes, StandardCharsets.UTF_8);

                            (new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {


                                    // Any exception from building or running the request, such as
                                    // a network failure, goes to the outer catch, which hides the
                                    // back button on the UI thread and reloads credentials.
                                    try {
                                        // The call runs synchronously with execute, which is why
                                        // it sits inside doInBackground rather than on the UI
                                        // thread.
                                        OkHttpClient client = new OkHttpClient();

                                        FormBody.Builder formBody = new FormBody.Builder();
                                        formBody.add("grant_type", "client_credentials");

                                        FormBody body2 = formBody.build();

                                        Request.Builder header = new Request.Builder();
                                        header.addHeader("Authorization", authorization);
                                        header.addHeader("Content-Type", "application/json;charset=utf-8");
                                        header.addHeader("Accept", "application/json");

                                        header.url(searchString2);
                                        header.get();

                                        Response response = client.newCall(header.build()).execute();

                                        // Only status 200 is parsed; every other status goes to
                                        // the error branch below.
                                        if (response.code() == 200) {

                                            try {
                                                // The body can be read only once, so it is parsed
                                                // straight into a JSONObject.
                                                JSONObject jsonObject = new JSONObject(response.body().string());
                                                DebugLog.logInfo(logTag, "response: " + jsonObject);
                                                DebugLog.logInfo(logTag, "response:1");

                                                try {
                                                    DebugLog.logInfo(logTag, "response:2");
                                                    DebugLog.logInfo(logTag, "response:22");
                                                    // Results are read from tracks.items; a missing key
                                                    // throws a JSONException, which is only logged and
                                                    // leaves the screen showing the header row alone.
                                                    JSONArray result = jsonObject.getJSONObject("tracks").getJSONArray("items");
                                                    DebugLog.logInfo(logTag, "response:23");
                                                    DebugLog.logInfo(logTag, "result:" + result);

                                                    // An empty array shows a no-results toast on the UI
                                                    // thread, leaving the activity's lists empty apart
                                                    // from the header row.
                                                    if (result != null && result.length() > 0) {
                                                        DebugLog.logInfo(logTag, "response:3");

                                                        ((Playlist) context).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The activity's fields are changed on the UI
                                                                // thread, because refreshList rebuilds the views
                                                                // from them.
                                                                DebugLog.logInfo(logTag, "results: " + String.valueOf(result));
                                                                ((Playlist) context).useSpotify = true;

                                                                ((Playlist) context).spotifyTracks = result;
                                                                ((Playlist) context).backButton.setVisibility(View.GONE);
                                                                ((Playlist) context).refreshList();
                                                            }
                                                        });
                                                    } else {
                                                        ((Playlist) context).runOnUiThread(() -> helper.showAlertToast(context.getString(R.string.No_results), context));
                                                    }
                                                } catch (JSONException ex2) {
                                                    // A JSONException is only logged and printed, with
                                                    // no message shown to the user.
                                                    DebugLog.logInfo(logTag, "JSON exc:" + ex2);
                                                    ex2.printStackTrace();
                                                }

                                            } catch (Throwable t) {
                                                DebugLog.logError(logTag, "Could not parse response: \""
                                                        + response.body().string() + "\"");
                                            }


                                        } else {

                                            // This check looks at the response's text form for
                                            // "403" and, when found, shows a toast suggesting a
                                            // VPN and hides the back button.
                                            if (response != null && response.toString().contains("403")) {
                                                DebugLog.logInfo(logTag, "403 error");

                                                ((Playlist) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((Playlist) context).backButton.setVisibility(View.GONE);
                                                        helper.showAlertToast(context.getResources().getString(R.string.No_connection__Try_using_VPN_), context);
                                                    }
                                                });

                                            }


                                            // A 401 status or an "invalid_client" body triggers
                                            // loadSpotifyCredentials with an empty argument.
                                            if (response.code() == 401 || response.body().string().contains("invalid_client")) {
                                                ((Playlist) context).runOnUiThread(() -> ((Playlist) context).backButton.setVisibility(View.GONE));
                                                ((Playlist) context).loadSpotifyCredentials("");
                                                // loadSpotifyCredentials is called on this
                                                // background thread; only the back-button change is
                                                // posted to the UI thread.
                                                DebugLog.logInfo("getAuth", "400");
                                            }

                                        }
                                    } catch (final Exception ex) {
                                        ((Playlist) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((Playlist) context).backButton.setVisibility(View.GONE);
                                            }
                                        });


                                        ((Playlist) context).loadSpotifyCredentials("");
                                        DebugLog.logDebug("getAuth2", "" + ex);
                                    }

                                    return null;
                                }


                            }).execute();

                            // The request was started, so the Done action counts as handled here
                            // even though results arrive later.
                            handled = true;
                        }
                        else {
                            ((Playlist) context).useSpotify = false;
                            ((Playlist) context).backButton.setVisibility(View.GONE);
                            ((Playlist) context).refreshList();
                        }
                    }
                    // An empty query takes the else branch above: search mode is turned off and
                    // the activity's own playlist is shown again.
                    return handled;
                }
            });

            ImageView searchIcon = itemView.findViewById(R.id.searchIcon);

            tabLayout = itemView.findViewById(R.id.tabs);

            // Selecting a tab restyles every tab label, stores the selected position as the
            // activity's playlist index, leaves search and edit mode, and refreshes the list.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Only tabs with a custom view are restyled: the selected one gets dark text
                    // in the demi font, the others light gray text in the regular font.
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        if(tabLayout.getTabAt(i).getCustomView() != null) {
                            TextView textView = (TextView) tabLayout.getTabAt(i).getCustomView();

                            if(textView != null) {
                                if (tabLayout.getSelectedTabPosition() == i) {
                                    textView.setTextColor(context.getResources().getColor(R.color.darkText));
                                    helper.setFont(textView, "demi", context);

                                } else {
                                    textView.setTextColor(context.getResources().getColor(R.color.lightGray));

                                    helper.setFont(textView, "regular", context);
                                }
                            }
                        }
                    }

                    ((Playlist)context).playlistIndex = tabLayout.getSelectedTabPosition();
                    ((Playlist)context).useSpotify = false;
                    ((Playlist) context).editMode = false;
                    ((Playlist)context).refreshList();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

            });

        }

    }

    /**
     * The last row shows its layout as inflated and binds no data.
     */
    public class LastViewHolder extends RecyclerView.ViewHolder {
        public LastViewHolder(View itemView) {
            super(itemView);
            TextView textView = itemView.findViewById(R.id.text);
        }
    }


    /**
     * The view type from getItemViewType picks the layout: 2 the header, 3 the last row, and
     * anything else a track row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater2 = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewholder = null;

        if(viewType == 2) {
            View view2 = layoutInflater2.inflate(R.layout.playlist_item_header, parent, false);
            viewholder = new HeaderViewHolder(view2);
        }
        else if(viewType == 3) {
            View view2 = layoutInflater2.inflate(R.layout.playlist_item_last, parent, false);
            viewholder = new LastViewHolder(view2);
        }
        else {
            View view2 = layoutInflater2.inflate(R.layout.playlist_item, parent, false);
            viewholder = new TrackViewHolder(view2);
        }

        return viewholder;


    }

    /**
     * Holders are reused, so every state that differs between rows (colours, icons, button
     * visibility) is set on each bind rather than left from an earlier row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 1) {

            TrackViewHolder trackViewHolder = (TrackViewHolder) holder;

            // Track rows require "track", "artist", "id" and "image" entries, since toString is
            // called on each of them.
            trackViewHolder.trackTitle.setText(items.get(position).get("track").toString());

            trackViewHolder.artistName.setText(items.get(position).get("artist").toString());
            // Only red, green and blue are read from the colour map, and the background is drawn
            // with a fixed alpha of 242; for example 0.5 becomes Math.round(127.5) = 128.
            if (items.get(position).get("color") != null) {
                HashMap image = (HashMap) items.get(position).get("color");
                trackViewHolder.albumImage.setBackgroundColor(Color.argb(242,
                        Math.round(Float.parseFloat(image.get("red").toString()) * 255),
                        Math.round(Float.parseFloat(image.get("green").toString()) * 255),
                        Math.round(Float.parseFloat(image.get("blue").toString()) * 255)));
            }

            // A new Target is made on every bind, and it removes itself from the activity's list
            // once loading ends either way. A load still pending for this row is cancelled first.
            if (trackViewHolder.smallImage.getTag(R.id.smallImageView) instanceof Target) {
                Target oldTarget = (Target) trackViewHolder.smallImage.getTag(R.id.smallImageView);
                Picasso.get().cancelRequest(oldTarget);
                if(((Playlist)context).targets != null) {
                    ((Playlist) context).targets.remove(oldTarget);
                }
            }
            // The item is captured so the loaded callback checks the colour of the row this bind
            // was made for, even if the holder is rebound before loading ends.
            final Map<String, Object> boundItem = items.get(position);
            final Target bitmap = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {
                    DebugLog.logInfo(logTag, "bitmap onPrepare");
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    DebugLog.logInfo(logTag, "bitmap failed:" + e);

                    // On failure a placeholder drawable looked up by the name "emptyphoto" is
                    // shown; an OutOfMemoryError while loading it is only logged.
                    int imageResource = context.getResources().getIdentifier("emptyphoto", "drawable", context.getPackageName());
                    try {
                        Drawable res = context.getResources().getDrawable(imageResource);
                        trackViewHolder.smallImage.setImageDrawable(res);
                    } catch (java.lang.OutOfMemoryError e2) {
                        DebugLog.logInfo(logTag, "bitmap failed e:" + e2);
                    }

                    if(((Playlist)context).targets != null) {
                        ((Playlist) context).targets.remove(this);
                    }
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    DebugLog.logInfo(logTag, "bitmap loaded");

                    // The loaded bitmap is wrapped in a BitmapDrawable, which the add handler
                    // later reads back to pick the dominant colour.
                    BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
                    trackViewHolder.smallImage.setImageDrawable(d);

                    // A stored colour wins over the artwork; only rows without one take the
                    // dominant colour from the loaded image.
                    if (boundItem.get("color") == null) {
                        int color = Palette.from(bitmap).generate().getDominantColor(0xFFFFFF);

                        trackViewHolder.albumImage.setBackgroundColor(color);
                    }

                    if(((Playlist)context).targets != null) {
                        ((Playlist) context).targets.remove(this);
                    }
                }

            };

            // keep a strong reference so the target is not collected before loading finishes
            if(((Playlist)context).targets != null) {
                ((Playlist) context).targets.add(bitmap);
            }
            // Tagging the view with its target lets the next bind of this holder find and cancel a
            // load that is still pending.
            trackViewHolder.smallImage.setTag(R.id.smallImageView, bitmap);

            // Picasso delivers the result into the target instead of an ImageView, so the
            // callbacks above decide what the views show.
            Picasso.get()
                    .load(items.get(position).get("image").toString())
                    .into(bitmap);


            // The play button is reset to play on green on every bind; the pause state is then put
            // back only for the row that is playing.
            trackViewHolder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.play));
            trackViewHolder.playButton.setBackgroundColor(context.getResources().getColor(R.color.buttonGreen));

            // MULTIPLY with white leaves the play spinner's colours unchanged, while black on the
            // add spinner turns its colours black.
            trackViewHolder.playProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.MULTIPLY);

            trackViewHolder.addProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.MULTIPLY);

            DebugLog.logInfo(logTag, items.get(position).get("track").toString() + " preview:" + String.valueOf(items.get(position)));
            DebugLog.logInfo(logTag, items.get(position).get("track").toString() + " preview:" + String.valueOf(items.get(position).get("previewUrl")));

            // A preview is offered only when "previewUrl" holds more than one character; otherwise
            // the whole play area and its spinner are hidden.
            if (items.get(position).get("previewUrl") != null && items.get(position).get("previewUrl").toString().length() > 1) {

                // The pause state requires both that the player is playing and that this row's id
                // matches playingTrackId, so a rebind after stop or completion shows play.
                if (mediaPlayer.isPlaying() && playingTrackId.equals(trackIds.get(position))) {
                    trackViewHolder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.pause));
                    trackViewHolder.playButton.setBackgroundColor(context.getResources().getColor(R.color.lightGrayColor));
                }

                trackViewHolder.playButton.setVisibility(View.VISIBLE);
                trackViewHolder.playLayout.setVisibility(View.VISIBLE);
            } else {
                trackViewHolder.playProgress.setVisibility(View.GONE);
                trackViewHolder.playButton.setVisibility(View.GONE);
                trackViewHolder.playLayout.setVisibility(View.GONE);
            }


            // The add button appears only in search mode and only for tracks the activity does not
            // already list, so a track can't be offered twice.
            if (!((Playlist)context).trackIds.contains(items.get(position).get("id").toString()) && ((Playlist)context).useSpotify) {
                trackViewHolder.addButton.setVisibility(View.VISIBLE);
                trackViewHolder.addLayout.setVisibility(View.VISIBLE);
            } else {
                trackViewHolder.addProgress.setVisibility(View.GONE);
                trackViewHolder.addButton.setVisibility(View.GONE);
                trackViewHolder.addLayout.setVisibility(View.GONE);
            }

            // Delete is hidden first and shown again only in edit mode, so reused holders do not
            // keep a delete button from an earlier bind.
            trackViewHolder.deleteLayout.setVisibility(View.GONE);

            if (((Playlist) context).editMode) {
                trackViewHolder.deleteLayout.setVisibility(View.VISIBLE);
            }


        } else if (holder.getItemViewType() == 2) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;


                // Tab labels are set up only when the layout has exactly two tabs; an existing
                // custom label is restyled, and a missing one is inflated from the selected or
                // unselected layout.
                if (headerViewHolder.tabLayout.getTabCount() == 2) {
                    for (int i = 0; i < headerViewHolder.tabLayout.getTabCount(); i++) {
                        TextView textView = (TextView) headerViewHolder.tabLayout.getTabAt(i).getCustomView();

                        if (textView != null) {
                            if (headerViewHolder.tabLayout.getSelectedTabPosition() == i) {
                                textView.setTextColor(context.getResources().getColor(R.color.darkText));
                                helper.setFont(textView, "demi", context);

                            } else {
                                textView.setTextColor(context.getResources().getColor(R.color.lightGray));

                                helper.setFont(textView, "regular", context);
                            }
                        } else {
                            // A tab without a custom view gets one inflated here, so the tab
                            // listener's restyling finds a TextView on later selections.
                            TextView tabView;

                            if (headerViewHolder.tabLayout.getSelectedTabPosition() == i) {
                                tabView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_selected, null);
                                helper.setFont(tabView, "demi", context);
                            } else {
                                tabView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_notselected, null);
                                helper.setFont(tabView, "regular", context);
                            }


                            // Setting the custom view replaces the tab's default label with the
                            // inflated TextView.
                            headerViewHolder.tabLayout.getTabAt(i).setCustomView(tabView);
                        }
                    }
                }

                // The search field's font is set on each bind, after the tab labels are prepared.
                helper.setFont(headerViewHolder.searchEditText, "regular", context);

                // Tab colours are applied last, once every tab has its custom view.
                helper.setTabColors(headerViewHolder.tabLayout, context);


        } else if (holder.getItemViewType() == 2) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;


            if (headerViewHolder.tabLayout.getTabCount() == 2) {
                for (int i = 0; i < headerViewHolder.tabLayout.getTabCount(); i++) {
                    TextView textView = (TextView) headerViewHolder.tabLayout.getTabAt(i).getCustomView();

                    if (textView != null) {
                        if (headerViewHolder.tabLayout.getSelectedTabPosition() == i) {
                            textView.setTextColor(context.getResources().getColor(R.color.darkText));
                            helper.setFont(textView, "demi", context);

                        } else {
                            textView.setTextColor(context.getResources().getColor(R.color.lightGray));

                            helper.setFont(textView, "regular", context);
                        }
                    } else {
                        TextView tabView;

                        if (headerViewHolder.tabLayout.getSelectedTabPosition() == i) {
                            tabView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_selected, null);
                            helper.setFont(tabView, "demi", context);
                        } else {
                            tabView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_notselected, null);
                            helper.setFont(tabView, "regular", context);
                        }


                        headerViewHolder.tabLayout.getTabAt(i).setCustomView(tabView);
                    }
                }
            }

            helper.setFont(headerViewHolder.searchEditText, "regular", context);

            helper.setTabColors(headerViewHolder.tabLayout, context);


        } else if (holder.getItemViewType() == 3) {

            // The last row has nothing to bind, so its holder is only cast here.
            LastViewHolder lastViewHolder = (LastViewHolder) holder;

        }

    }

}
