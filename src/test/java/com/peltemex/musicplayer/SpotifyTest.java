/*
 * Robolectric tests of Spotify sign-in, the paged playlist and saved-song screens, the home rows,
 * and SpotifyRequest. setUp starts a local SpotifyWebApi, sets its URL as the spotify.apiUrl
 * property before building the activity and installs an empty FakeMediaStore. signIn must run
 * before any Spotify screen is opened; open and rows then poll until a list has loaded, and settle
 * waits until no further page can still arrive.
 */
package com.peltemex.musicplayer;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.calbeza.Loopback;
import com.peltemex.musicplayer.activities.BaseActivity;
import com.peltemex.musicplayer.fragments.spotify.SpotifyLoginFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifyPlaylistSongsFragment;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.spotify.SpotifyAlbum;
import com.peltemex.musicplayer.models.spotify.SpotifyResponse;
import com.peltemex.musicplayer.spotifyapi.SpotifyRequest;
import com.peltemex.musicplayer.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standins.SpotifyAccounts;
import standins.SpotifyWebApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall screen lets every item become a laid-out child, which rows() needs because it reads
 * getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SpotifyTest {

    private SpotifyWebApi api;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        api = new SpotifyWebApi(2);
        System.setProperty("spotify.apiUrl", api.start());
        FakeMediaStore.install();
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.get().finish();
        controller.pause().stop().destroy();
        api.stop();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void signIn() throws Exception {
        // The login fragment's root view is the sign-in button itself, hence the cast to Button
        // below.
        NavigationUtils.open(activity, new SpotifyLoginFragment());
        Loopback.await("the sign-in", 5000, () -> screen() instanceof SpotifyLoginFragment && screen().getView() != null);
        ((Button) screen().getView()).performClick();
        Loopback.await("signed in", 5000, () -> !(screen() instanceof SpotifyLoginFragment));
    }

    private List<String> rows(RecyclerView list, int count) throws Exception {
        // Pages arrive one after another, so this waits up to 10 s until both the adapter's item
        // count and the laid-out children equal count.
        Loopback.await(count + " items", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getChildCount() == count);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return texts;
    }

    /** Waits until the list has settled after the last page. */
    private static void settle(RecyclerView list) throws Exception {
        // At least one second must pass with no pending adapter updates, so a late extra page
        // would show up in the assertions that follow.
        long until = System.currentTimeMillis() + 1000;
        Loopback.await("the last page", 5000, () -> System.currentTimeMillis() > until && !list.hasPendingAdapterUpdates());
    }

    private RecyclerView open(int menuItem) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        Loopback.await("the screen", 5000, () -> screen() != null && screen().getView() != null
                && screen().getView().findViewById(R.id.recyclerview) != null);
        return (RecyclerView) screen().getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void signInThenPlaylistsArePagedAndOpen() throws Exception {
        signIn();
        assertTrue(SpotifyHelper.getInstance().isSignedIn());
        RecyclerView list = open(R.id.nav_spotify_playlists);
        // Eight playlists spread over several pages must all arrive, in this order.
        assertEquals(Arrays.asList("Morning Run", "Empty", "Focus", "Evening", "Road Trip", "Rainy Day", "Dinner", "Late Night"), rows(list, 8));
        settle(list);
        // The first playlist's second line shows its song count, matching the three songs listed
        // when it is opened.
        assertEquals("3 songs", ((TextView) list.getChildAt(0).findViewById(R.id.song_artist)).getText().toString());
        list.getChildAt(0).performClick();
        Loopback.await("the playlist's songs", 5000, () -> screen() instanceof SpotifyPlaylistSongsFragment && screen().getView() != null);
        RecyclerView songs = (RecyclerView) screen().getView().findViewById(R.id.recyclerview);
        assertEquals(Arrays.asList("Signal", "Lanterns", "Harbour"), rows(songs, 3));
        settle(songs);
        // After settling, the count is still 3, so no duplicate page was appended.
        assertEquals(3, songs.getAdapter().getItemCount());
    }

    @Test
    public void savedSongsArePagedAndATapPlaysTheSong() throws Exception {
        signIn();
        RecyclerView list = open(R.id.nav_spotify_songs);
        assertEquals(Arrays.asList("Signal", "Open Water", "Lanterns", "Paper Moon", "Harbour", "Tidal", "Northbound"), rows(list, 7));
        settle(list);
        // Row 4 is "Harbour"; a tap is expected to start the player on that track's URI and mark
        // MusicPlayer as playing.
        list.getChildAt(4).performClick();
        Loopback.await("the player", 5000, () -> "spotify:track:t5".equals(SpotifyHelper.getInstance().getPlayer().getCurrentUri()));
        assertTrue(MusicPlayer.isPlaying());
    }

    @Test
    public void homeRowsShowTheirItemsAndATapPlaysIt() throws Exception {
        signIn();
        shadowOf(activity).clickMenuItem(R.id.nav_spotify);
        Loopback.await("the home screen", 5000, () -> screen() != null && screen().getView() != null
                && screen().getView().findViewById(R.id.new_releases) != null);
        // Each home row is checked in turn: its titles, then a tap on the second item, which plays
        // an album URI for the album rows and a track URI for the saved-tracks row.
        int[] rowIds = {R.id.new_releases, R.id.saved_albums, R.id.saved_tracks};
        String[][] titles = {{"Coastline", "Compass"}, {"Open Sky", "Night Garden"}, {"Signal", "Open Water"}};
        String[] played = {"spotify:album:a4", "spotify:album:a2", "spotify:track:t2"};
        for (int i = 0; i < rowIds.length; i++) {
            RecyclerView row = (RecyclerView) screen().getView().findViewById(rowIds[i]);
            assertEquals(Arrays.asList(titles[i]), rows(row, titles[i].length));
            row.getChildAt(1).performClick();
            String uri = played[i];
            Loopback.await("playing " + uri, 5000, () -> uri.equals(SpotifyHelper.getInstance().getPlayer().getCurrentUri()));
        }
    }

    @Test
    public void requestsReturnTheWebApisDataAndNothingWithoutAValidToken() {
        // A token issued by SpotifyAccounts is the one the local API accepts.
        String token = SpotifyAccounts.issueToken();
        SpotifyRequest request = SpotifyRequest.getInstance();
        SpotifyResponse savedPage = request.getSavedAlbums(null, token);
        // The saved albums fit in one page, so there is no next-page URL.
        assertNull(savedPage.nextPageUrl);
        List<Album> saved = savedPage.getAlbums();
        assertEquals(Arrays.asList("Open Sky", "Night Garden"), saved.stream().map(a -> a.title).collect(Collectors.toList()));
        // Each album carries its own songs; the first saved album has two.
        assertEquals(2, ((SpotifyAlbum) saved.get(0)).getSongArrayList().size());
        List<Album> releases = request.getNewReleases(null, token).getAlbums();
        assertEquals("Kite", saved.get(0).artistName);
        assertEquals(Arrays.asList("Harbour", "Tidal"), request.getSongsFromAlbumUrl(((SpotifyAlbum) releases.get(0)).albumUrl, token)
                .getSongs().stream().map(s -> s.title).collect(Collectors.toList()));

        // A missing or unknown token gives empty lists rather than null or an exception, for all
        // three requests.
        for (String bad : new String[]{null, "forged"}) {
            assertTrue(request.getSavedAlbums(null, bad).getAlbums().isEmpty());
            assertTrue(request.getNewReleases(null, bad).getAlbums().isEmpty());
            assertTrue(request.getSongsFromAlbumUrl(((SpotifyAlbum) releases.get(0)).albumUrl, bad).getSongs().isEmpty());
        }
    }
}
