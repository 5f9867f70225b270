package com.peltemex.musicplayer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.calbeza.dlnasdk.DLNAController;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.fragments.AlbumFragment;
import com.peltemex.musicplayer.fragments.PlaylistFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifyHomeFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifyLoginFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifyPlaylistFragment;
import com.peltemex.musicplayer.fragments.spotify.SpotifySongsFragment;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.utils.NavigationUtils;

/**
 * The launcher: a toolbar as action bar over one screen at a time, chosen from the menu. It starts
 * the casting SDK and stops it when the app is closed.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        DLNAController.start(this);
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

    /** A Spotify screen, once the user has signed in to Spotify; until then the sign-in. */
    private void showSpotify(Fragment fragment) {
        if (SpotifyHelper.getInstance().isSignedIn()) {
            show(fragment);
        } else {
            NavigationUtils.open(this, new SpotifyLoginFragment());
        }
    }

    /** Replaces the screen; the screens reached from the menu are not stacked. */
    private void show(Fragment fragment) {
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            try {
                DLNAController.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.onDestroy();
    }
}
