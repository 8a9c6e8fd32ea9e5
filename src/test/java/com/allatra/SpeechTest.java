/*
 * Runs speech recognition end to end. Each test serves generated WAV files from a local HTTP
 * server and opens a SpeechServer on a free port. It then calls the page's js bridge through a
 * MediaPage in the order init, setGrammar, setMicTestParams, startRecognizing. Answers come back
 * on numbered callbacks: 1 for init, then through START 2 for progress, 3 for volume, 4 for finish
 * and 5 for info. With no file in the test parameters, samples come from the ShadowAudioRecord
 * source that microphone installs, and tearDown clears it with both servers.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allatra.helper.Utils;
import com.allatra.platformapi.JavaBridge;
import com.allatra.service.Helper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import speechserver.SpeechServer;

/** J13: speech recognition through QasarAPI and the Recorder, against the speech server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * Callback ids every take uses; the tests await 2, 3, 4 and 5 by these numbers.
     */
    private static final String START = "{progressCallback:2,volumeCallback:3,finishCallback:4,infoCallback:5}";

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer http;
    private SpeechServer speech;

    @Before
    public void setUp() throws Exception {
        // The tone arguments read as amplitude, tone ms and silence ms, as the test's own figures
        // show: morning.wav is 1.5 s of an 8000 tone and 0.5 s of silence, 2 s in all.
        files.put("/morning.wav", MediaPage.wav(MediaPage.tone(8000, 1500, 500)));
        files.put("/thanks.wav", MediaPage.wav(MediaPage.tone(3000, 900, 100)));
        // Zero amplitude throughout, a take with no speech for the NO_SPEECH failure.
        files.put("/quiet.wav", MediaPage.wav(MediaPage.tone(0, 0, 1500)));
        http = MediaPage.serve(files);
        // Port 0 lets the system pick a free port, which getPort reads back.
        speech = new SpeechServer(0);
    }

    @After
    public void tearDown() throws Exception {
        http.stop(0);
        speech.close();
        // Clears the microphone source so one test's tone does not feed the next.
        ShadowAudioRecord.clearSource();
    }

    private MediaPage init(int port, int volume) {
        MediaPage page = new MediaPage();
        page.js.init("{qasarId:'pupil7',qasarHost:'127.0.0.1:" + port + "',language:'en',volume:" + volume
                + ",resultCallback:1}");
        return page;
    }

    /** Recognizes a WAV file the page names; gives the finish callback's answer. */
    private String recognizeFile(MediaPage page, String grammar, String file, String language) throws Exception {
        // Counting the earlier finish answers first makes await wait for this take's answer, not
        // one left by an earlier take on the same page.
        int finished = page.answers(4).size();
        page.js.setGrammar("{grammar:'" + grammar + "',trailtimeout:800}");
        page.js.setMicTestParams("{bufferSize:1024,manualStop:true,fileURL:'" + MediaPage.base(http) + file
                + "',language:'" + language + "'}");
        page.js.startRecognizing(START);
        return page.await(4, finished + 1);
    }

    @Test
    public void recognizesRecordingsAndKeepsThem() throws Exception {
        MediaPage page = init(speech.getPort(), 100);
        // A successful init answers [0] on callback 1.
        assertEquals("[0]", page.await(1));
        JSONArray answer = new JSONArray(recognizeFile(page, "good morning|good night", "/morning.wav", "en"))
                .getJSONArray(0);
        // The info callback reports 2000, the length in ms of morning.wav.
        assertEquals("[2000]", page.await(5));
        assertEquals("[\"QASAR_RECOGNIZING\"]", page.await(2));
        // Coded: a 4-byte header and 20 bytes for each 80 samples of the 2 s file and the Recorder's closing
        // 8192 samples of silence (3020 ms); 1.5 s of the 8000 tone in it make 12% of full scale (RMS).
        assertEquals("[\"good morning\",\"pupil7\",\"en\",\"6044\",\"3020\",\"12\",2]", answer.getJSONArray(0).toString());
        assertEquals("[\"morning\",1510,3020]", answer.getJSONArray(2).toString());
        String url = answer.getJSONArray(3).getString(0);
        // Takes are numbered per user id: this first one is 1.bv and the next is 2.bv.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/recordings/pupil7/1\\.bv"));
        // The recording is kept in the cache under its URL, as the .bv player reads it.
        byte[] kept = Files.readAllBytes(new File(Utils.getAvailableCacheDir(page.activity).file, Helper.getHash(url)).toPath());
        assertEquals(6044, kept.length);
        assertEquals("coded, not PCM", 0, kept[0]);

        // Up to 1.2 s, the take is sent as PCM.
        answer = new JSONArray(recognizeFile(page, "thank you", "/thanks.wav", "fr")).getJSONArray(0);
        // 16004 is the 4-byte header plus 16000 bytes, that is 8000 two-byte samples or 1000 ms at
        // 8 samples per ms. The 900 ms of a 3000 tone give an RMS of about 2012 over the take,
        // which is 6% of full scale.
        assertEquals("[\"thank you\",\"pupil7\",\"fr\",\"16004\",\"1000\",\"6\",2]", answer.getJSONArray(0).toString());
        assertTrue(answer.getJSONArray(3).getString(0).endsWith("/2.bv"));

        // Without a manual stop, silence is added after the file until the end of speech is found.
        page.js.setGrammar("{grammar:'good morning',trailtimeout:800}");
        page.js.setMicTestParams("{bufferSize:1024,manualStop:false,fileURL:'" + MediaPage.base(http) + "/morning.wav'}");
        page.js.startRecognizing(START);
        // The third info answer on this page: 1504 ms of speech, as in the microphone test below.
        assertEquals("[1504]", page.await(5, 3));
    }

    /** The microphone (the device's part): a 440 Hz tone of the amplitude for toneMs, then silence, in real time. */
    private static void microphone(final int amplitude, final int toneMs) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // At 8 samples per ms, a read of 1024 samples sleeps 128 ms, so reads keep
                    // pace with the sound they return.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    // t counts samples across reads, so the tone runs on between buffers and stops
                    // after toneMs * 8 samples.
                    buffer[offset + i] = t < toneMs * 8 ? (short) (amplitude * Math.sin(t * 2 * Math.PI * 440 / 8000)) : 0;
                    t++;
                }
                return size;
            }
        });
    }

    @Test
    public void microphoneRecordsAtTheMasterVolumeUntilSent() throws Exception {
        // Integer.MAX_VALUE / 8 keeps toneMs * 8 from overflowing, so the tone never ends and only
        // stopAndSendToASR ends the take.
        microphone(8000, Integer.MAX_VALUE / 8);
        MediaPage page = init(speech.getPort(), 100);
        page.js.setGrammar("{grammar:'hello',trailtimeout:800}");
        page.js.setMasterVolume("{volume:50}");
        // Test parameters without a file leave the microphone on.
        page.js.setMicTestParams("{language:'de'}");
        page.js.startRecognizing(START);
        // Half of the 8000 tone: -21 dB of full scale, which the volume callback gives as 57 of 100.
        assertEquals("[57]", page.await(3));
        page.js.stopAndSendToASR();
        JSONArray header = new JSONArray(page.await(4)).getJSONArray(0).getJSONArray(0);
        assertEquals("hello", header.getString(0));
        assertEquals("de", header.getString(2));
        // Level 9: half of 8000 is 4000, an RMS of about 2828, which is 8.6% of full scale and
        // rounds to 9.
        assertEquals("9", header.getString(5));
    }

    @Test
    public void microphoneTakeEndsAfterTheSilenceTimeoutAndPlaysBackWithItsLevel() throws Exception {
        microphone(8000, 1500);
        MediaPage page = init(speech.getPort(), 100);
        page.js.setGrammar("{grammar:'red apple|green apple',trailtimeout:400}");
        page.js.startRecognizing(START);
        // 1504 ms of speech (94 frames of 16 ms); the page never stops the take.
        assertEquals("[1504]", page.await(5));
        JSONArray answer = new JSONArray(page.await(4)).getJSONArray(0);
        assertEquals("red apple", answer.getJSONArray(0).getString(0));
        String url = answer.getJSONArray(3).getString(0);

        // The take's URL opens in the page's AudioPlayer, which answers [0] on callback 11 once it
        // has loaded.
        int player = page.js.createPlayer("{playerType:'AudioPlayer',url:'" + url + "',loadFinishCallback:11}");
        assertEquals("[0]", page.await(11));
        // Reads private fields: the player stored under its id in the JavaBridge's audioPlayerMap,
        // then the decoded samples of its bvPlayer.
        Object bvPlayer = field(field(JavaBridge.getLastInstance(), "audioPlayerMap", java.util.Map.class).get(player), "bvPlayer", Object.class);
        short[] samples = field(bvPlayer, "allData", short[].class);
        // At 8 samples per ms, the decoded length in ms matches the duration in the answer's
        // header.
        assertEquals(answer.getJSONArray(0).getInt(4), samples.length / 8);
        double energy = 0;
        // The first 12000 samples, the 1500 ms of tone.
        for (int i = 0; i < 1500 * 8; i++) {
            energy += (double) samples[i] * samples[i];
        }
        // The tone's RMS, 8000 / sqrt(2)
        assertEquals(5657, Math.sqrt(energy / (1500 * 8)), 60);
        assertEquals(0, samples[samples.length - 1]);
    }

    /**
     * Looks only at fields declared on the owner's own class, so a superclass field throws
     * NoSuchFieldException, and a value of another type fails the cast with ClassCastException.
     */
    static <T> T field(Object owner, String name, Class<T> type) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }

    @Test
    public void failuresAreReportedToThePage() throws Exception {
        // Opening and then closing a socket on port 0 leaves a port with nothing listening.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        MediaPage page = init(closed, 100);
        assertEquals("[1,\"QASAR_CONNECTION_ERROR\" ]", page.await(1));
        // A take on a page whose socket never connected ends in CONNECTION_ERROR.
        assertEquals(failed("CONNECTION_ERROR"), recognizeFile(page, "good morning", "/morning.wav", "en"));

        page = init(speech.getPort(), 100);
        // The silent file answers NO_SPEECH, and an empty grammar answers NO_GRAMMAR.
        assertEquals(failed("NO_SPEECH"), recognizeFile(page, "good morning", "/quiet.wav", "en"));
        assertEquals(failed("NO_GRAMMAR"), recognizeFile(page, "", "/thanks.wav", "en"));
        // Released, the socket is opened again for the next recording.
        page.js.releaseQasarSocket();
        page.pump();
        assertTrue(recognizeFile(page, "thank you", "/thanks.wav", "en").startsWith("[[[\"thank you\""));

        microphone(8000, Integer.MAX_VALUE / 8);
        int volumes = page.answers(3).size();
        page.js.startRecognizing(START);
        // Each pass waits for the next volume answer, skipping those the earlier takes left, until
        // the live tone's [69] arrives.
        while (!page.await(3, ++volumes).equals("[69]")) {
            // volumes of the earlier recordings
        }
        page.js.stopRecognizing();
        // Stopping instead of sending cancels the take, and callback 4 reports it as a failure.
        assertEquals(failed("QASAR_RECORDING_CANCELLED"), page.await(4, page.answers(4).size() + 1));
    }

    /**
     * Every failure has this shape on the finish callback: the #failed# marker, the error name,
     * five zeros and a 1.
     */
    private static String failed(String error) {
        return "[[[\"#failed#\",\"" + error + "\",\"0\",\"0\",\"0\",\"0\",\"0\",\"1\"]]]";
    }
}
