/*
 * Robolectric tests of the track info dialog. trackInfo opens Audio458355, runs host, chooses
 * group 6 from a row's context menu and runs host again, checking that progress dialog 3 gives way
 * to dialog 2; text then reads that dialog field by field. The stream cases aim playlist item 3 at
 * a local RadioServer or at a closed port, the title cases seed ShadowMediaMetadataRetriever, and
 * one case calls StreamMetadata.parse directly. setUp clears the static current playlist and makes
 * a fresh host; tearDown closes whatever connection and server the test opened, then stops the
 * host.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    private ServiceHost host;
    private stubs.RadioServer server;
    private HttpURLConnection listener;

    @Before
    public void setUp() {
        Audio458355_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Only the live stream test sets listener and server, so in the other tests both are null
        // here.
        if (listener != null) {
            listener.disconnect();
        }
        if (server != null) {
            server.stop();
        }
        host.stop();
    }

    /**
     * Opens the screen (the stream item pointed at streamUri when given), picks "track info"
     * (group 6) from the row's context menu and lets the task run. A fresh screen each time:
     * Robolectric's showDialog prepares a managed dialog only when it creates it.
     */
    private Dialog trackInfo(int index, String streamUri) throws Exception {
        Audio458355 activity = Robolectric.buildActivity(Audio458355.class).setup().get();
        host.run();
        if (streamUri != null) {
            // playlist is private and read by reflection; item 3 is the stream row, so changing
            // its uri redirects that row's info lookup.
            Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
            playlist.getItem(3).uri = streamUri;
        }
        MenuItem info = Rows.item(Rows.contextMenu(activity, index), 6);
        // The info entry carries the row index as its item id.
        assertEquals(index, info.getItemId());
        activity.onContextItemSelected(info);
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        host.run();
        // removeDialog(3) under Robolectric forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so asserts can check that a section is absent as well as
        // what it says.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamInfoShowsTheServersStatistics() throws Exception {
        server = stubs.RadioServer.start(0, new File("stubs/files"));
        // Connecting and reading one byte before the dialog opens makes the server count this
        // client, which gives the 1 listener, 1 unique and peak 1 expected below.
        listener = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/stream").openConnection();
        InputStream audio = listener.getInputStream();
        assertTrue(audio.read() >= 0);
        Dialog dialog = trackInfo(3, "http://127.0.0.1:" + server.port() + "/stream");

        // /7.html reads 1,1,1,32,1,128,night.wav here: the song title follows the playlist title
        // after a blank line, and the numbers fill the statistics lines.
        assertEquals("Live Radio" + NL + NL + "night.wav", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("The radio station's live stream.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void unreachableStreamShowsItsInfoWithoutStatistics() throws Exception {
        // Binding port 0 picks a free port; closing it at once leaves a port that refuses
        // connections, so the statistics fetch fails and that view stays hidden.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        Dialog dialog = trackInfo(3, "http://127.0.0.1:" + closedPort + "/stream");

        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The radio station's live stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void assetAndRemoteTracksShowTheirTitleTagsAndDescriptions() throws Exception {
        // Asset descriptors are keyed as asset@offset, and the next line reads morning.wav's start
        // offset, so the Dawn title attaches to that asset only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/morning.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        // Row 2 is looked up by this URL, so no server needs to run for its title tag.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/files/night.wav",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Midnight, Again");

        Dialog asset = trackInfo(0, null);
        // A title tag is appended to the playlist title after a blank line.
        assertEquals("Morning" + NL + NL + "Dawn", text(asset, R.id.title_text));
        assertEquals("A short rising tone.", text(asset, R.id.description_text));

        Dialog remote = trackInfo(2, null);
        assertEquals("Night" + NL + NL + "Midnight, Again", text(remote, R.id.title_text));
        assertEquals("A low tone from the file server.", text(remote, R.id.description_text));

        // an asset without a title tag shows only its playlist title
        assertEquals("Evening", text(trackInfo(1, null), R.id.title_text));
    }

    @Test
    public void parsesTheSevenHtmlPage() {
        // Six numbers come first (listeners, status, peak, max, unique, bitrate); everything after
        // the sixth comma is the title, commas included.
        StreamMetadata page = StreamMetadata.parse(
                "<HTML><meta x><BODY>3,1,7,32,5,128,Artist, Song, Live</body></html>");
        assertEquals("Artist, Song, Live", page.getTitle());
        assertEquals(3, page.listeners);
        assertEquals(1, page.status);
        assertEquals(7, page.peakListeners);
        assertEquals(32, page.maxListeners);
        assertEquals(5, page.uniqueListeners);
        assertEquals(128, page.bitrate);
        // Six fields with no seventh give an empty title but keep the numbers.
        assertEquals("", StreamMetadata.parse("<html><body>0,0,0,0,0,64</body></html>").getTitle());
        assertEquals(64, StreamMetadata.parse("<html><body>0,0,0,0,0,64</body></html>").bitrate);
        // Too few fields, a field that is not a number, or null input all give the shared empty
        // instance.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>1,1,1,32</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>1,x,1,32,1,128,t</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse(null));
    }
}
