/*
 * Runs the download screens end to end against a separate song-server process. Each test starts
 * that server on a free port with four song files and waits for its ready line. It then points the
 * JVM's HTTP proxy properties at the server, so every request the game makes reaches it, and boots
 * the phone on state 16. otherServer can swap in a local HttpServer with a chosen status and
 * delay, and stopTheServers stops both after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The download screens against the song server stand-in, which the game reaches as its proxy. */
public class DownloadTest extends PhoneTest {
	static final String[] SONGS = { "src/main/resources/mid/hls.pvf", "src/main/resources/mid/qr.pvf", "src/main/resources/mid/msk.pvf", "stubs/songs/xxx.pvf" };

	Process songServer;
	HttpServer other;

	@Before
	public void startTheSongServer() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a free port for the server process.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String[] command = new String[SONGS.length + 3];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "stubs/SongServer.java";
		command[2] = String.valueOf(port);
		System.arraycopy(SONGS, 0, command, 3, SONGS.length);
		songServer = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Blocks until the server prints its first line, so the phone never connects before the
		// server is listening.
		String ready = new BufferedReader(new InputStreamReader(songServer.getInputStream())).readLine();
		assertEquals("song server on port " + port, ready);
		proxy(port);
		phone = Phone.boot();
		phone.open(16);
	}

	@After
	public void stopTheServers() {
		songServer.destroy();
		if (other != null)
			other.stop(0);
	}

	/**
	 * These properties are JVM-wide, so a later call redirects every request that follows.
	 */
	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Another server in the song server's place: it answers with the status after the delay. */
	void otherServer(int status, long delay, byte[] body) throws Exception {
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The delay holds back the response long enough for a test to act while the request is
		// pending.
		other.createContext("/", exchange -> {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			// With HttpServer, a length of 0 means chunked encoding, so the empty 500 body is sent
			// chunked.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		proxy(other.getAddress().getPort());
	}

	ScreenManager screen() {
		return phone.canvas.screenManager;
	}

	Keys keys() {
		return phone.canvas.keyData;
	}

	void fetchTheList() {
		phone.press(Phone.SOFT_RIGHT);
		Phone.until("the online list", () -> phone.screen() == 17 && "下载".equals(phone.canvas.topHint));
	}

	void waitFor(String message) {
		Phone.until(message, () -> message.equals(screen().dialogMessage));
	}

	/**
	 * Presses the soft key that leads back once the downloader is done: the left one, unless the
	 * downloader put "返回" on the right one alone.
	 */
	void back() {
		// Waits for the worker thread, then one more frame so the final hint texts are set before
		// a key is chosen.
		Phone.until("the downloader to finish", () -> !phone.canvas.downloader.worker.isAlive());
		phone.frames(1);
		phone.press("".equals(phone.canvas.bottomHint) ? Phone.SOFT_RIGHT : Phone.SOFT_LEFT);
	}

	@Test
	public void aSongIsListedDownloadedPlayedFromTheStoreAndDeleted() throws Exception {
		assertEquals(0, keys().deletable.size());
		fetchTheList();
		assertEquals(4, keys().onlineSongs.size());
		Metadata offered = (Metadata) keys().onlineSongs.elementAt(3);
		byte[] file = Files.readAllBytes(Path.of("stubs/songs/xxx.pvf"));
		// Index 3 is the fourth file given to the server; its size is the file's byte count and
		// its length is 0:15.
		assertEquals("小星星 1003 " + file.length + " 1KB 0:15 http://www.studio.example/songs/xxx.pvf",
				offered.name + " " + offered.songId + " " + offered.size + " " + offered.sizeText + " " + offered.length + " " + offered.url);

		// Three presses of Down reach index 3, the only offer not already stored.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		waitFor("下载成功，已保存，请点确定返回.");
		Entry stored = (Entry) keys().songs.lastElement();
		// A download is stored with kind 0 and the first file index, 1, unlike the built-in songs,
		// which have kind 1.
		assertEquals("0 1003 小星星 1", stored.kind + " " + stored.songId + " " + stored.label + " " + stored.fileIndex);
		assertArrayEquals("byte for byte", file, keys().readSong(1));
		phone.press(Phone.SOFT_RIGHT);
		Phone.until("the online list", () -> phone.screen() == 17);

		phone.open(4);
		// Up from the first row selects the downloaded song, now last in the list; its 15000 ms
		// duration matches the 0:15 offer.
		phone.press(Phone.UP, Phone.FIRE);
		Phone.until("the play screen", () -> phone.canvas.state == GameCanvas.STATE_GAME);
		assertEquals(24, phone.canvas.song.entries.size());
		assertEquals(15000, phone.canvas.song.duration);
		phone.press(Phone.SOFT_LEFT);
		phone.results();

		phone.open(16);
		// The download is now the only deletable song; pound asks for confirmation and the right
		// soft key confirms.
		assertEquals(1, keys().deletable.size());
		phone.press('#');
		assertEquals("删除操作将使该歌曲从手机移除,若想再玩需重新下载,您确认要删除吗?", screen().dialogMessage);
		phone.press(Phone.SOFT_RIGHT);
		// Deleting drops the entry and its score table together and removes its file store, so
		// readSong(1) returns null.
		assertEquals(3, keys().songs.size());
		assertEquals(3, keys().scoreTables.size());
		assertEquals(0, keys().deletable.size());
		assertNull(keys().readSong(1));
	}

	@Test
	public void aSongAlreadyStoredOrTooBigIsRefused() {
		fetchTheList();
		// Index 0 offers a song that is already on the phone, and the download is refused.
		phone.press(Phone.FIRE);
		assertEquals("手机上已经存在了相同的歌曲,请选择其他歌曲后下载。", screen().dialogMessage);
		phone.press(Phone.SOFT_LEFT);
		assertEquals("下载", phone.canvas.topHint);

		Metadata big = (Metadata) keys().onlineSongs.elementAt(3);
		// A size equal to the reported free space is already refused.
		big.size = keys().freeSpace();
		phone.press(Phone.UP, Phone.FIRE);
		waitFor("所剩RMS存储空间不足，不能下载，请返回");
		phone.press(Phone.SOFT_LEFT);
		Phone.until("the online list", () -> phone.screen() == 17);
		assertEquals(3, keys().songs.size());
	}

	@Test
	public void aServerThatAnswersOtherThan200OrNotAtAllShowsItsMessage() throws Exception {
		// A 500 reply shows the connection-failure message. Once this server is stopped, nothing
		// answers on the proxy port, and the list-update failure message shows instead.
		otherServer(500, 0, new byte[0]);
		phone.press(Phone.SOFT_RIGHT);
		waitFor("连接失败,请返回.");
		back();
		Phone.until("the downloaded songs", () -> phone.screen() == 16);

		other.stop(0);
		phone.frames(1);
		phone.press(Phone.SOFT_RIGHT);
		waitFor("下载更新列表失败,请返回.");
		back();
		Phone.until("the downloaded songs", () -> phone.screen() == 16);
	}

	@Test
	public void theLeftSoftKeyCancelsADownloadInProgress() throws Exception {
		fetchTheList();
		// The list came from the song server; the download request then waits 1.5 s at this
		// server, which leaves time to cancel it.
		otherServer(200, 1500, Files.readAllBytes(Path.of("stubs/songs/xxx.pvf")));
		phone.press(Phone.UP, Phone.FIRE);
		Phone.until("the download", () -> phone.screen() == 19);
		phone.press(Phone.SOFT_LEFT);
		Phone.until("the online list", () -> phone.screen() == 17);
		// Waiting past the 1500 ms delay lets any late response arrive; the song count staying at
		// 3 shows nothing was stored.
		Thread.sleep(2000);
		assertEquals(3, keys().songs.size());
	}
}
