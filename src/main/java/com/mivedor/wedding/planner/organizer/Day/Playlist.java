/*
 * Shows the event's shared playlist in a RecyclerView, reading the track list from one Firestore
 * document and redrawing whenever that document changes. The snapshot listener registered in
 * onCreate rebuilds tracks and trackIds, then calls refreshList. refreshList turns either those
 * stored tracks, filtered by playlistIndex, or parsed Spotify JSON into adapterItems/adapterIds,
 * each rebuilt list starting with a header row, and feeds them to one lazily created
 * PlaylistAdapter. addTrack and deleteTrack write a whole modified copy of the list back to the
 * same document. Separately, requestSpotifyToken fetches and caches a client-credentials token on
 * a background thread, and on failure loadSpotifyCredentials supplies another stored id/key pair,
 * bounded by authAttempts.
 */
package com.mivedor.wedding.planner.organizer.Day;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.squareup.picasso.Target;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist extends AppCompatActivity {
    /**
     * Read from the "profile" preferences in onCreate; every Firestore path here uses "event" +
     * eventNumber as the event document id.
     */
    String eventNumber;

    SharedPreferences preferences;
    FirebaseFirestore firestore;
    public FirebaseAnalytics analytics;

    /**
     * Created on the first refreshList call and from then on only given new data through
     * updateData, so the RecyclerView keeps one adapter instance.
     */
    PlaylistAdapter adapter;

    CommonUtils helper = new CommonUtils();
    String logTag = "Playlist";

    LinearLayout navigationBar;
    TextView titleView;
    ImageButton backButton, deleteButton;
    RecyclerView playlistView;
    ProgressBar loadingBar;
    ImageView emptyImage;
    TextView emptyLabel;
    Button emptyButton;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    ListenerRegistration listener;

    /**
     * tracks is the stored list exactly as the listener delivered it, in document order;
     * adapterItems is what the adapter shows, with the header map at index 0.
     */
    List<Map<String, Object>> tracks = new ArrayList<Map<String, Object>>(),
            results = new ArrayList<Map<String, Object>>(),
            adapterItems = new ArrayList<Map<String, Object>>();
    /**
     * When set and non-empty in Spotify mode, refreshList reads name, artists[0].name, id,
     * preview_url, external_urls.spotify and album.images[1].url from each element.
     */
    JSONArray spotifyTracks;
    /**
     * Index-aligned with tracks: trackIds.get(i) is the "id" of tracks.get(i), which deleteTrack
     * relies on to find a track's position.
     */
    List<String> trackIds = new ArrayList<String>();

    /**
     * Index-aligned with adapterItems: "" for the header row and "last" for the trailing row added
     * in Spotify mode.
     */
    List<String> adapterIds = new ArrayList<String>();

    final ArrayList<Target> targets = new ArrayList<Target>();

    /**
     * useSpotify picks the data source in refreshList and disables the edit toggle; editMode is
     * flipped by the delete button.
     */
    Boolean useSpotify = false, editMode = false;
    /**
     * True once the playlist listener has delivered a result without error, so tracks reflects
     * the stored list.
     */
    Boolean tracksLoaded = false;
    /**
     * authAttempts counts token requests started, and requestSpotifyToken only runs while it is at
     * most 1, so at most two requests. playlistIndex picks the visible playlist: refreshList shows
     * tracks whose "playlist" equals playlistIndex + 1, or 100.
     */
    int authAttempts = 0, playlistIndex = 0;


    /**
     * Refuses until the listener has loaded the list, because the written list is a copy of tracks
     * plus the new item; writing from an empty, failed load would replace every stored track with
     * just this one. Example: 3 stored tracks plus an item for playlist 2 writes a 4-element
     * "list".
     */
    public void addTrack(HashMap<String, Object> item, int playlist) {
        if (!tracksLoaded) {
            helper.showErrorToast(getResources().getString(R.string.An_error_has_occurred), getBaseContext());
            return;
        }
        List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
        newList.addAll(tracks);

        // Mutates the caller's map, so the passed item itself gains the "playlist" key.
        item.put("playlist", playlist);
        newList.add(item);

        HashMap<String, Object> newDoc = new HashMap<>();
        newDoc.put("list", newList);

        // merge() keeps the document's other fields and creates the document if missing, but the
        // "list" field is replaced as a whole by newList.
        firestore.collection("events").document("event" + eventNumber).collection("playlist").document("list").set(newDoc, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                        analytics.logEvent("Track_added", null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        DebugLog.logWarning(logTag, "Error updating document", e);

                        helper.showErrorToast(getResources().getString(R.string.An_error_has_occurred), getBaseContext());
                    }
                });

        // Runs right after starting the write, not after it succeeds; the listener then delivers
        // the written list and triggers another refresh.
        refreshList();
    }
    /**
     * Asks for confirmation in an action sheet whose only item, "Delete", has id 0; any other
     * selection does nothing.
     */
    public void deleteTrack(HashMap<String, Object> item) {
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.Delete));

        ActionSheet builder = new ActionSheet(Playlist.this, items);
        builder.setTitle(getString(R.string.Delete) + "\n\n" + getString(R.string.Are_you_sure_you_want_to_delete_))
                .setCancelText(getString(R.string.Cancel))
                .setItemColor(Color.argb(255, 251, 0, 73))
                .setTitleColor(Color.argb(255, 170, 170, 170))
                .setCancelColor(Color.argb(255, 21, 125, 249))
                .setTitleFont(R.font.regular).setItemFont(R.font.regular).setCancelFont(R.font.demi).show(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, int id) {
                if (id==0) {
                    List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
                    newList.addAll(tracks);

                    List<String> temp = new ArrayList<String>();
                    temp.addAll(trackIds);

                    // A "playlist" value of 100 marks a track that refreshList shows in every
                    // view. Deleting it from one view reassigns it instead of removing it: from
                    // playlistIndex 0 it becomes 2, from playlistIndex 1 it becomes 1, so it stays
                    // in the other playlist.
                    if (Integer.parseInt(item.get("playlist").toString()) == 100) {
                        item.put("playlist", 2-playlistIndex);

                        // The position comes from the copy of trackIds, which holds only because
                        // trackIds is index-aligned with tracks.
                        newList.set(temp.indexOf(item.get("id").toString()), item);
                    } else {
                        // List.remove(Object) compares maps with equals, so the first stored entry
                        // with the same keys and values is removed.
                        newList.remove(item);
                    }

                    // update() rewrites only the "list" field, and unlike set() it fails if the
                    // document does not exist.
                    firestore.collection("events").document("event" + eventNumber).collection("playlist").document("list")
                            .update("list", newList)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {

                                @Override
                                public void onSuccess(Void unused) {
                                    helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                    analytics.logEvent("Track_deleted", null);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    DebugLog.logWarning(logTag, "Error updating document", e);

                                    helper.showErrorToast(getResources().getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });

                    refreshList();
                }
            }
        });
    }

    /**
     * Stops any preview playback first, because the rows are about to be replaced. Also hides the
     * loading bar, which initViews shows until the first refresh.
     */
    public void refreshList() {
        if (adapter != null) adapter.stopPlayback();
        loadingBar.setVisibility(View.GONE);
        if (useSpotify) {
            // When the Spotify array is null or empty, adapterItems and adapterIds keep their
            // previous contents and the adapter is refreshed with them.
            if (spotifyTracks != null && spotifyTracks.length() != 0) {
                List<Map<String, Object>> newObjects = new ArrayList<Map<String, Object>>();

                // Add header
                Map<String, Object> newObject = new HashMap<>();
                newObject.put("type", "header");
                newObjects.add(newObject);

                List<String> newIds = new ArrayList<String>();
                newIds.add("");

                // Process data
                try {
                    // Each JSON track becomes a map with the same keys the adapter reads for
                    // stored tracks, and its id is appended to newIds.
                    for (int i=0; i<spotifyTracks.length(); i++) {
                        Map<String, Object> object = new HashMap<>();
                        object.put("track", spotifyTracks.getJSONObject(i).get("name"));
                        object.put("artist", spotifyTracks.getJSONObject(i).getJSONArray("artists").getJSONObject(0).get("name").toString());
                        object.put("id", spotifyTracks.getJSONObject(i).get("id"));
                        newIds.add(spotifyTracks.getJSONObject(i).get("id").toString());
                        // A JSON null comes back as JSONObject.NULL, whose toString() is "null",
                        // so the contains check stores "" for tracks without a preview.
                        object.put("previewUrl", (spotifyTracks.getJSONObject(i).get("preview_url") == null || spotifyTracks.getJSONObject(i).get("preview_url").toString().contains("null")) ? "" : spotifyTracks.getJSONObject(i).get("preview_url").toString());
                        object.put("spotifyUrl", spotifyTracks.getJSONObject(i).getJSONObject("external_urls").get("spotify").toString());
                        // Takes the second album image, so a track with fewer than two images
                        // throws a JSONException.
                        object.put("image", spotifyTracks.getJSONObject(i).getJSONObject("album").getJSONArray("images").getJSONObject(1).get("url").toString());
                        newObjects.add(object);
                    }
                } catch (JSONException e) {
                    DebugLog.logInfo(logTag,"Resulsts exc:" + e);
                }

                // Closing row with the fixed id "last", only added in Spotify mode.
                Map<String, Object> object = new HashMap<>();
                object.put("id", "last");
                object.put("type", "last");
                newObjects.add(object);
                newIds.add("last");

                adapterItems = newObjects;
                adapterIds = newIds;
            }
        } else {
            if (tracks != null && tracks.size() > 0) {
                List<Map<String, Object>> newObjects = new ArrayList<Map<String, Object>>();

                // Add header
                Map<String, Object> newObject = new HashMap<>();
                newObject.put("type", "header");
                newObjects.add(newObject);

                List<String> newIds = new ArrayList<String>();
                newIds.add("");

                // Filter tracks
                for (int i=0; i<tracks.size(); i++) {
                    // Keeps tracks of the current playlist plus the shared ones. Example: with
                    // playlistIndex 0, values 1 and 100 pass and 2 is skipped.
                    if (Integer.parseInt(tracks.get(i).get("playlist").toString()) == (playlistIndex+1) || Integer.parseInt(tracks.get(i).get("playlist").toString()) == 100) {
                        newObjects.add(tracks.get(i));
                        newIds.add(tracks.get(i).get("id").toString());
                    }
                }

                // Hidden first so the check below can show it again for a filtered view with no
                // matches.
                helper.hideEmptyState(emptyImage, emptyLabel, emptyButton);
                adapterItems = newObjects;
                adapterIds = newIds;

                // Size 1 means only the header passed the filter, so the view counts as empty and
                // the edit button is hidden.
                if (adapterItems.size() <= 1) {
                    helper.showEmptyState(emptyImage, emptyLabel, null, "Playlist", 0, null, getBaseContext());
                    deleteButton.setVisibility(View.GONE);
                } else deleteButton.setVisibility(View.VISIBLE);
            } else {
                // No stored tracks at all (or a failed load): show the empty state and give the
                // adapter just the header row.
                helper.hideEmptyState(emptyImage, emptyLabel, emptyButton);
                helper.showEmptyState(emptyImage, emptyLabel, null, "Playlist", 0, null, getBaseContext());
                deleteButton.setVisibility(View.GONE);
                List<Map<String, Object>> newObjects = new ArrayList<Map<String, Object>>();

                // Add header
                Map<String, Object> newObject = new HashMap<>();
                newObject.put("type", "header");
                newObjects.add(newObject);

                List<String> newIds = new ArrayList<String>();
                newIds.add("");

                adapterItems = newObjects;
                adapterIds = newIds;
            }
        }

        // First call creates the adapter with the lists built above; later calls pass new lists to
        // updateData.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, adapterItems, adapterIds);

            try {
                playlistView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateData(adapterItems, adapterIds);
        }
    }

    /**
     * Must run after setContentView, since every view here is looked up with findViewById, and
     * before any refreshList call, which uses loadingBar and deleteButton.
     */
    public void initViews() {
        // Get modules
        navigationBar = findViewById(R.id.navigation);
        titleView = findViewById(R.id.navigationTitle);

        // Back button
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes, and any preview still playing in the adapter is stopped.
                finish();
                if (adapter != null) adapter.stopPlayback();
            }
        });

        // Delete button
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In Spotify mode the button does nothing; otherwise each tap flips editMode and
                // redraws the list.
                if (!useSpotify) {
                    // User can only edit playlist in non-Spotify mode
                    // Toggle editMode
                    if (!editMode) editMode = true;
                    else editMode = false;

                    refreshList();
                }
            }
        });

        // listView
        playlistView = findViewById(R.id.listView);
        // Row additions and removals do not change the RecyclerView's own size, so it can skip
        // relayout of itself.
        playlistView.setHasFixedSize(true);
        playlistView.setVerticalScrollBarEnabled(true);
        playlistView.setLayoutManager(layoutManager);

        loadingBar = findViewById(R.id.loadingPB);
        // Tinted and shown here; refreshList hides it on its first run.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 255, 45, 85), PorterDuff.Mode.MULTIPLY);
        loadingBar.setVisibility(View.VISIBLE);

        emptyImage = findViewById(R.id.emptyImageView);
        emptyLabel = findViewById(R.id.emptyLabel);
        emptyButton = findViewById(R.id.emptyButton);

        // Sets up the bar with deleteButton in its "edit" role.
        helper.setupNavBar(navigationBar, titleView, backButton, deleteButton, null, "edit", getBaseContext());

        titleView.setText(getString(R.string.Playlist));
    }

    /**
     * With an empty excludeUser the default credentials are used; otherwise excludeUser and
     * excludeKey are joined as "user:key" and sent instead. Nothing happens while the cached token
     * is still within its lifetime.
     */
    public void requestSpotifyToken(String excludeUser, String excludeKey) {
        // Past two started requests no more are made; the helper shows an authentication error.
        if (authAttempts <= 1) {
            // Read saved data
            int authPeriod = helper.getEventInt("spotifyAuthPeriod", getBaseContext());
            int authDate = helper.getEventInt("spotifyAuthDate", getBaseContext());
            // Holds seconds elapsed since the saved auth time. Example: authDate 1000, now 4600
            // gives 3600; with authPeriod 3600 the check below requests a new token.
            int currentDateUnix = (int) (System.currentTimeMillis() / 1000) - authDate;

            // Client id and secret joined by a colon, the form the Basic authorization header
            // encodes.
            String authCredentials = "YOUR_SPOTIFY_CLIENT_ID:YOUR_SPOTIFY_CLIENT_SECRET";

            if (excludeUser.length() > 0) authCredentials = excludeUser + ":" + excludeKey;

            String finalAuthCredentials = authCredentials;
            // credentials.get(0) is the client id, passed to loadSpotifyCredentials so it picks a
            // different entry.
            List<String> credentials = Arrays.asList(authCredentials.split(":"));

            // An authPeriod of 0 means no token lifetime has been saved yet.
            if (authPeriod <= currentDateUnix || authPeriod == 0) {
                // Get new token
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // Construct Request
                            OkHttpClient client = new OkHttpClient();

                            String grant_type = "grant_type=client_credentials";

                            // "grant_type=client_credentials" is 29 ASCII bytes, the length sent
                            // in Content-Length and the same text the form body encodes.
                            byte[] postData = grant_type.getBytes(StandardCharsets.US_ASCII);
                            int postDataLength = postData.length;
                            String request = getSharedPreferences("common", 0).getString("spotifyTokenUrl", "https://accounts.spotify.com/api/token");

                            // NO_WRAP keeps the Base64 output on one line, so the header value has
                            // no line break.
                            String encodedCredentials = Base64.encodeToString(finalAuthCredentials.getBytes("UTF-8"), Base64.NO_WRAP);

                            // Form Request
                            FormBody.Builder form = new FormBody.Builder()
                                    .add("grant_type", "client_credentials");
                            FormBody formBody = form.build();

                            Request.Builder builder = new Request.Builder();
                            builder.addHeader( "Content-Length", postDataLength + "");
                            builder.addHeader("Content-Type", "application/x-www-form-urlencoded");
                            builder.addHeader( "Authorization","Basic " + encodedCredentials);
                            builder.url(request);
                            builder.post(formBody);
                            Request post = builder.build();

                            // Get Response
                            Response response = client.newCall(post).execute();

                            if (response.code() == 200) {
                                // No errors in request
                                try {
                                    JSONObject json = new JSONObject(response.body().string());

                                    // Token, token type, lifetime in seconds and issue time in
                                    // Unix seconds are saved, and they drive the expiry check
                                    // above on the next call.
                                    helper.putEventString("spotifyToken", json.get("access_token").toString(), getBaseContext());
                                    helper.putEventString("spotifyTokenType", json.get("token_type").toString(), getBaseContext());
                                    helper.putEventInt("spotifyAuthPeriod", (int) json.getLong("expires_in"), getBaseContext());

                                    long unixTime = System.currentTimeMillis() / 1000;

                                    helper.putEventInt("spotifyAuthDate", (int) unixTime, getBaseContext());
                                } catch (Throwable t) {
                                    DebugLog.logError(logTag, "Could not parse response: \"" + response.body().string() + "\"");
                                }
                            } else if (response.body().string().contains("invalid_client")) {
                                // Need to request new Spotify user
                               loadSpotifyCredentials(credentials.get(0));
                                DebugLog.logInfo("getAuth", "400");
                            }
                        } catch (Exception e) {
                            // Network or encoding errors also switch to other stored credentials.
                            loadSpotifyCredentials(credentials.get(0));
                            DebugLog.logDebug("getAuth2", "" + e);
                        }

                        return null;
                    }
                }.execute();

                // Counted when the request starts, not when it succeeds, so failed and successful
                // attempts both use up the limit.
                authAttempts++;
            }
        } else helper.showAuthError(getBaseContext());
    }

    /**
     * Listens on the purchase/settings/spotify collection and retries the token request with the
     * first entry whose "user" differs from the given one. Each later change to that collection
     * runs onEvent again, and a further request is still bounded by authAttempts.
     */
    public void loadSpotifyCredentials(String user) {
        firestore
                .collection("purchase")
                .document("settings")
                .collection("spotify")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                            return;
                        }

                        // Documents are checked in query order; each must have "user" and "key"
                        // fields, and the loop stops at the first match.
                        for (QueryDocumentSnapshot doc : value) {
                            if (!doc.get("user").toString().equals(user)) {
                                // Switch user

                                requestSpotifyToken(doc.get("user").toString(), doc.get("key").toString());
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Order matters: views come first, then the event number, Firestore and analytics the listener
     * needs, then the listener, then the token check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playlist);
        initViews();

        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        int userId = preferences.getInt("userId", 0);

        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        listener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("playlist")
                .document("list")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                        // Reset on every event, so after a failed read tracks and trackIds are
                        // empty and tracksLoaded is false, which blocks addTrack.
                        tracks = new ArrayList<Map<String, Object>>();

                        trackIds = new ArrayList<String>();
                        tracksLoaded = (e == null);

                        if (e != null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);

                            helper.showEmptyState(emptyImage, emptyLabel, null, "Playlist", 0, null, getBaseContext());
                            deleteButton.setVisibility(View.GONE);
                        } else if (value == null || value.getData() == null || value.get("list") == null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                        }

                        // The stored "list" is cast unchecked to a list of maps, and each entry
                        // must carry "id" and "playlist" for the code above and in refreshList.
                        if (e == null && value != null && value.getData() != null && value.get("list") != null) {
                            tracks = (List<Map<String, Object>>) value.get("list");

                            for (int i = 0; i<tracks.size(); i++) {
                                trackIds.add(tracks.get(i).get("id").toString());
                            }

                            // Records the total track count across all playlists as an analytics
                            // user property.
                            analytics.setUserProperty("playlist", String.valueOf(tracks.size()));
                        }

                        // Runs on every event, errors included, so the loading bar is hidden and
                        // the list redrawn in each case.
                        refreshList();
                    }
                });

        helper.setImmersiveUi(getWindow());

        // Set keyboard behaviour
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        helper.logScreenOpen("Playlist", analytics, getBaseContext());
        // The helper decides from the current user whether the edit button is shown at all.
        helper.setImageButtonVisibilityForUser(deleteButton, getBaseContext());

        // Check if Spotify token is expired. If necessary - request new one.
        requestSpotifyToken("", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the registration stops snapshot callbacks from reaching views of a destroyed
        // activity.
        if (listener != null) listener.remove();
    }
}
