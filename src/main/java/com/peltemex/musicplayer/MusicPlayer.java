package com.peltemex.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.Renderer;
import com.calbeza.dlnasdk.playback.PlaybackController;
import com.peltemex.musicplayer.dataloaders.SongLoader;
import com.peltemex.musicplayer.helpers.MusicPlaybackTrack;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.listeners.MusicStateListener;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.utils.MusicplayerUtils.IdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The play queue and the player. A queue is a list of audio ids; a streamed (SoundCloud or
 * Spotify) queue also has a MusicPlaybackTrack per entry with its stream URL and metadata.
 * Spotify tracks play on the Spotify player, the rest on the chosen cast device or, without one,
 * on the MediaPlayer.
 */
public class MusicPlayer {

    private static final String TAG = "MusicPlayer";

    private static long[] queue = new long[0];
    private static MusicPlaybackTrack[] tracks = null;
    private static int position = -1;
    private static IdType queueType = IdType.NA;
    private static MediaPlayer player;
    private static boolean playing = false;
    private static Context appContext;
    private static final List<MusicStateListener> listeners = new ArrayList<>();
    /** Plays on the cast device chosen in the picker, when there is one. */
    private static PlaybackController playbackController;
    private static Renderer renderer;
    /** Library songs in the order they started playing, the latest last. */
    private static final List<Long> history = new ArrayList<>();

    public static int getQueueType() {
        return queueType.ordinal();
    }

    public static MusicPlaybackTrack[] getAllMusicTracks() {
        return tracks;
    }

    public static long[] getQueue() {
        return queue.clone();
    }

    public static long getCurrentAudioId() {
        return position >= 0 ? queue[position] : -1;
    }

    /** The stream URL of the current track, or its MediaStore URI for a library song. */
    public static String getPath() {
        Uri uri = currentUri();
        return uri != null ? uri.toString() : null;
    }

    public static boolean isPlaying() {
        return playing;
    }

    /** Library songs played, the latest first, each once. */
    public static List<Long> getRecentlyPlayed() {
        List<Long> recent = new ArrayList<>();
        for (int i = history.size() - 1; i >= 0; i--) {
            if (!recent.contains(history.get(i))) {
                recent.add(history.get(i));
            }
        }
        return recent;
    }

    /** Library songs played, the most played first. */
    public static List<Long> getTopTracks() {
        final Map<Long, Integer> counts = new HashMap<>();
        for (long id : history) {
            counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
        }
        List<Long> top = getRecentlyPlayed();
        Collections.sort(top, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                return counts.get(b) - counts.get(a);
            }
        });
        return top;
    }

    public static void addListener(MusicStateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(MusicStateListener listener) {
        listeners.remove(listener);
    }

    public static Renderer getRenderer() {
        return renderer;
    }

    /**
     * Plays on the given cast device from now on, the current track included; null stops the
     * device and plays on this phone again.
     */
    public static void setRenderer(Context context, Renderer newRenderer) {
        if (playbackController != null) {
            playbackController.stop();
            playbackController.setRenderer(null);
            playbackController = null;
        }
        renderer = newRenderer;
        if (renderer != null) {
            playbackController = new PlaybackController(DLNAController.getUpnpService());
            playbackController.setCallback(new PlaybackController.PlaybackCallback() {
                @Override
                public void onCompletion(String uri) {
                    next();
                }
            });
            playbackController.setRenderer(renderer);
        }
        if (position >= 0) {
            play(context);
        }
    }

    /** Plays library songs by id, from the given position. */
    public static void playAll(Context context, long[] ids, int pos, long sourceId, IdType type, boolean forceShuffle) {
        queue = ids.clone();
        tracks = null;
        queueType = type;
        position = pos;
        play(context);
    }

    /** Plays a streamed queue: each song carries its stream URL. */
    public static void playAll(Context context, Song[] songs, long[] ids, int pos, long sourceId, IdType type, boolean forceShuffle) {
        tracks = new MusicPlaybackTrack[songs.length];
        for (int i = 0; i < songs.length; i++) {
            tracks[i] = new MusicPlaybackTrack(songs[i], i, type);
        }
        queue = ids.clone();
        queueType = type;
        position = pos;
        play(context);
    }

    /** Puts the songs right after the current one; with nothing queued they start playing. */
    public static void playNext(Context context, long[] ids, long sourceId, IdType type) {
        insert(context, null, ids, position + 1, type);
    }

    /** Puts streamed songs, with their stream URLs, right after the current one. */
    public static void playNext(Context context, Song[] songs, long[] ids, long sourceId, IdType type) {
        insert(context, songs, ids, position + 1, type);
    }

    /** Puts the songs at the end of the queue; with nothing queued they start playing. */
    public static void addToQueue(Context context, long[] ids, long sourceId, IdType type) {
        insert(context, null, ids, queue.length, type);
    }

    /** Puts streamed songs, with their stream URLs, at the end of the queue. */
    public static void addToQueue(Context context, Song[] songs, long[] ids, long sourceId, IdType type) {
        insert(context, songs, ids, queue.length, type);
    }

    private static void insert(Context context, Song[] songs, long[] ids, int at, IdType type) {
        if (position < 0) {
            if (songs != null) {
                playAll(context, songs, ids, 0, -1, type, false);
            } else {
                playAll(context, ids, 0, -1, type, false);
            }
            return;
        }
        if (tracks == null && songs != null) {
            // A library queue becomes a streaming queue whose library tracks go by id.
            tracks = new MusicPlaybackTrack[queue.length];
            for (int i = 0; i < queue.length; i++) {
                tracks[i] = new MusicPlaybackTrack(queue[i], i, queueType);
            }
            queueType = type;
        }
        long[] newQueue = new long[queue.length + ids.length];
        System.arraycopy(queue, 0, newQueue, 0, at);
        System.arraycopy(ids, 0, newQueue, at, ids.length);
        System.arraycopy(queue, at, newQueue, at + ids.length, queue.length - at);
        if (tracks != null) {
            List<MusicPlaybackTrack> newTracks = new ArrayList<>(Arrays.asList(tracks));
            for (int i = 0; i < ids.length; i++) {
                newTracks.add(at + i, songs != null ? new MusicPlaybackTrack(songs[i], at + i, type) : new MusicPlaybackTrack(ids[i], at + i, type));
            }
            tracks = newTracks.toArray(new MusicPlaybackTrack[0]);
        }
        queue = newQueue;
        notifyListeners();
    }

    private static Uri currentUri() {
        if (position < 0) {
            return null;
        }
        if (tracks != null && tracks[position].mUrl != null) {
            return Uri.parse(tracks[position].mUrl);
        }
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, queue[position]);
    }

    private static void play(Context context) {
        appContext = context.getApplicationContext();
        if (player != null) {
            player.release();
            player = null;
        }
        playing = false;
        if (tracks != null && tracks[position].mSourceType == IdType.Spotify) {
            SpotifyHelper.getInstance().playMusic(null, tracks[position].mUrl, 0, 0);
            playing = true;
            notifyListeners();
            return;
        }
        if (tracks == null || tracks[position].mUrl == null) {
            history.add(queue[position]);
        }
        if (playbackController != null) {
            playbackController.loadMedia(new MediaItem(currentUri().toString(), currentTitle(), MediaItem.MediaType.AUDIO));
            playing = true;
            notifyListeners();
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(appContext, currentUri());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    playing = true;
                    notifyListeners();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    next();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + currentUri(), e);
        }
        notifyListeners();
    }

    private static String currentTitle() {
        if (tracks != null && tracks[position].title != null) {
            return tracks[position].title;
        }
        List<Song> songs = SongLoader.getSongsByIds(appContext, Collections.singletonList(queue[position]));
        return songs.isEmpty() ? null : songs.get(0).title;
    }

    /** Moves on to the next queued track, or stops at the end of the queue. */
    public static void next() {
        if (position + 1 < queue.length) {
            position++;
            play(appContext);
        } else {
            playing = false;
            notifyListeners();
        }
    }

    private static void notifyListeners() {
        for (MusicStateListener listener : new ArrayList<>(listeners)) {
            listener.onMetaChanged();
        }
    }
}
