/*
 * Builds the current playback queue as a list of Song objects. When the player's queue type is
 * SoundCloudTrack or Spotify, it turns each MusicPlaybackTrack from MusicPlayer into a Song.
 * Streamed tracks keep their stream and artwork URLs, and any other track in that queue is re-read
 * from MediaStore by id. For every other queue type it reads each row of a NowPlayingCursor. The
 * static cursor is only set during that second path and is closed and cleared before returning.
 */
package com.peltemex.musicplayer.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.peltemex.musicplayer.MusicPlayer;
import com.peltemex.musicplayer.helpers.MusicPlaybackTrack;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.SourceType;
import com.peltemex.musicplayer.utils.MusicplayerUtils;

import java.util.ArrayList;
import java.util.List;

public class QueueLoader {
	
	private static NowPlayingCursor mCursor;
	public static List<Song> getQueueSongs(final Context context)
	{
		
		List<Song> songList = new ArrayList<Song>();
		 Song song;
		int queueType = MusicPlayer.getQueueType();

		// MusicPlayer reports the queue type as an int, so it is compared against the enum
		// ordinals.
		if(queueType == MusicplayerUtils.IdType.SoundCloudTrack.ordinal() || queueType == MusicplayerUtils.IdType.Spotify.ordinal() )
		{


			MusicPlaybackTrack[] trackList = MusicPlayer.getAllMusicTracks();

			// A null track array leaves the returned list empty.
			if(trackList!= null)
			{
				for(MusicPlaybackTrack track : trackList)
				{
							// This provisional Song uses the track id as both id and album id, -1
							// as artist id, 0 as duration and the source position as track number;
							// streamed tracks keep these values.
							song = new Song(track.mId, track.mId, -1L,
									track.title, track.artist, track.album, 0,track.mSourcePosition);

							if (track.mSourceType == MusicplayerUtils.IdType.SoundCloudTrack) {

								song.sourceType = SourceType.OTHER;
								song.setStreamURL(track.mUrl);
								song.setArtworkURL(track.albumArt);
							}
							else if(track.mSourceType == MusicplayerUtils.IdType.Spotify)
							{
								song.sourceType = SourceType.SPOTIFY;
								song.setStreamURL(track.mUrl);
								song.setArtworkURL(track.albumArt);
							}
							else {

									song.sourceType = SourceType.LOCAL;

									// Columns are read below by position, so indices 0 to 7 must
									// stay in this order.
									String[] projection = new String[]{
											"audio._id AS _id", "title", "artist",
											"album_id", "album", "duration",
											"artist_id", "track"};

									Cursor cursor = context.getContentResolver().query(
											MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											projection,
											"_id=" + song.getID(),
											null,
											null);

									// When MediaStore has no row for the id, the provisional song
									// built from the track is added instead.
									if (cursor != null && cursor.moveToFirst()) {
										long id = cursor.getLong(0);
										String songName = cursor.getString(1);
										String artistName = cursor.getString(2);
										long albumId = cursor.getLong(3);
										String albumName = cursor.getString(4);
										int duration = cursor.getInt(5);
										long artistid = cursor.getInt(6);
										int tracknumber = cursor.getInt(7);

										song = new Song(id, albumId, artistid,
												songName, artistName, albumName, duration, tracknumber);
									}
									if (cursor != null) {
										cursor.close();
									}
					}
					songList.add(song);


				}
			}
		}
		else {
				// Rows are read by position with the same column order as the MediaStore
				// projection above.
				mCursor = new NowPlayingCursor(context);


				// An empty cursor leaves the returned list empty.
				if(mCursor != null && mCursor.moveToFirst())
				{
					
			        do
			        {
			            long id = mCursor.getLong(0);
			            String songName = mCursor.getString(1);
			            String artistName = mCursor.getString(2);
			            long albumId = mCursor.getLong(3);
			            String albumName = mCursor.getString(4);
			            int duration = mCursor.getInt(5);
			            long artistid = mCursor.getInt(6);
			            int tracknumber = mCursor.getInt(7);
			            
			             song = new Song(id, albumId, artistid, songName, artistName, albumName, duration,tracknumber);
			             songList.add(song);
			        }while(mCursor.moveToNext());
				}
		        if(mCursor != null)
				{
		        	mCursor.close();
		        	mCursor = null;
				}
			}
		
		return songList;
	}
	

	
}
