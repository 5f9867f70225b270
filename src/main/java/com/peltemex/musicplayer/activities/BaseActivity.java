/*
 * Hosts the app's screens in one fragment container under a toolbar. onCreate starts the casting
 * controller and the ad view, then shows the album screen on a fresh start. Menu items swap
 * screens through show, and the Spotify items first check sign-in. The cast item builds a device
 * picker whose choice goes to MusicPlayer.setRenderer. The controller is stopped in onDestroy only
 * when the activity is finishing.
 */
package com.peltemex.musicplayer.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.Renderer;
import com.peltemex.musicplayer.MusicPlayer;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.ads.AdHelper;
import com.peltemex.musicplayer.bottomsheet.adapters.DeviceSelectionAdapter;
import com.peltemex.musicplayer.bottomsheet.menu.OtherMenu;
import com.peltemex.musicplayer.fragments.AlbumFragment;
import com.peltemex.musicplayer.fragments.PlaylistFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifyHomeFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifyLoginFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifyPlaylistFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifySongsFragment;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.utils.NavigationUtils;
import com.peltemex.musicplayer.utils.PreferencesUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a toolbar as action bar over one screen at a time, chosen from the menu, and a
 * cast action that picks where the music plays, and the ad banner. It starts the casting SDK and stops it when the
 * app is closed.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        DLNAController.start(this);
        AdHelper.getInstance().initAdView(findViewById(R.id.root));
        // After recreation the fragment manager restores the screen that was shown, so the album
        // screen is only put in on a fresh start; doing it again would throw the restored screen
        // away.
        if (savedInstanceState == null) {
            show(new AlbumFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cast:
                showDevicePicker();
                return true;
            case R.id.nav_albums:
                show(new AlbumFragment());
                return true;
            case R.id.nav_playlists:
                show(new PlaylistFragment());
                return true;
            case R.id.nav_spotify:
                showSpotify(new SpotifyHomeFragment());
                return true;
            case R.id.nav_spotify_playlists:
                showSpotify(new SpotifyPlaylistFragment());
                return true;
            case R.id.nav_spotify_songs:
                showSpotify(new SpotifySongsFragment());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Lists this phone and every cast device found; the one chosen plays the music from then on. */
    private void showDevicePicker() {
        // Fetched once and captured by the click listener, so a choice indexes the same list the
        // rows were built from.
        final List<Renderer> renderers = DLNAController.getRenderers();
        List<MenuItem> items = new ArrayList<>();
        // Row 0 is always this phone; renderer i sits at row i + 1, which the click handler undoes
        // with which - 1.
        items.add(new OtherMenu(this, 0, getString(R.string.this_phone), getResources().getDrawable(R.drawable.ic_cast_phone_black_48dp)));
        for (int i = 0; i < renderers.size(); i++) {
            items.add(new ActionMenuItem(this, 0, i + 1, 0, i + 1, renderers.get(i).getName()));
        }
        // The marked row is the current renderer's index plus one. With no renderer set, or one no
        // longer listed, indexOf gives -1, so row 0, this phone, is marked. With renderers [A, B]
        // and B in use, row 2 is marked.
        DeviceSelectionAdapter adapter = new DeviceSelectionAdapter(this, items, false, R.style.TextAppearance_AppCompat_Subhead,
                R.style.TextAppearance_AppCompat_Caption, Integer.MIN_VALUE, renderers.indexOf(MusicPlayer.getRenderer()) + 1,
                PreferencesUtility.getInstance(this).getDarkThemeMode());
        new AlertDialog.Builder(this).setTitle(R.string.cast_to).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 maps to a null renderer, which stands for this phone.
                MusicPlayer.setRenderer(BaseActivity.this, which == 0 ? null : renderers.get(which - 1));
            }
        }).show();
    }

    /** A Spotify screen, once the user has signed in to Spotify; until then the sign-in. */
    private void showSpotify(Fragment fragment) {
        // Signed-out users get the sign-in screen opened through NavigationUtils instead, and the
        // requested fragment is dropped.
        if (SpotifyHelper.getInstance().isSignedIn()) {
            show(fragment);
        } else {
            NavigationUtils.open(this, new SpotifyLoginFragment());
        }
    }

    /** Replaces the screen; the screens reached from the menu are not stacked. */
    private void show(Fragment fragment) {
        // Pops the top back-stack entry, if any, before the swap. The replace itself is not added
        // to the back stack, so Back does not return to the menu screen shown before.
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdHelper.getInstance().refreshAds();
    }

    @Override
    protected void onDestroy() {
        AdHelper.getInstance().destroyAd();
        // isFinishing is false when the activity is only being recreated, for example on rotation,
        // so the controller keeps running then and is stopped only when the activity really goes
        // away.
        if (isFinishing()) {
            try {
                DLNAController.stop();
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed, so code further up can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
        super.onDestroy();
    }
}
