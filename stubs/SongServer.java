/*
 * Stand-in for the game's song server (www.studio.example), which can't be had. It serves the
 * song list that DownloadTask reads at /songlist.asp, computed from the song files it is given, and
 * each file's bytes at /songs/<file name>. The game reaches it as its HTTP proxy (the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT), so no URL in the code changes.
 *
 *   java stubs/SongServer.java PORT SONG.pvf...
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SongServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		writeInt(list, args.length - 1);
		for (int i = 1; i < args.length; i++) {
			Path file = Path.of(args[i]);
			byte[] song = Files.readAllBytes(file);
			if (!new String(song, 0, 8, StandardCharsets.ISO_8859_1).equals("zyj_PVF_"))
				throw new IOException(file + " is not a song file");
			// the header's little-endian ints: MIDI block size, length in ms, song id; then the
			// 20-byte name, 20 bytes of content type, 30 of file name and a short before the MIDI
			ByteBuffer header = ByteBuffer.wrap(song).order(ByteOrder.LITTLE_ENDIAN);
			int length = header.getInt(12);
			int notes = (song.length - 92 - header.getInt(8)) / 7;
			String path = "/songs/" + file.getFileName();
			// name, download URL, level, size in bytes, size text, song id, length text
			writeString(list, new String(song, 20, 20, StandardCharsets.UTF_8).replace("\0", ""));
			writeString(list, "http://www.studio.example" + path);
			writeString(list, String.valueOf(1 + notes * 1000 / length)); // notes a second, plus one
			writeString(list, String.valueOf(song.length));
			writeString(list, (song.length + 1023) / 1024 + "KB");
			writeString(list, String.valueOf(header.getInt(16)));
			writeString(list, length / 60000 + ":" + String.format("%02d", length / 1000 % 60));
			byte[] body = escape(song);
			server.createContext(path, exchange -> send(exchange, body));
		}
		byte[] body = escape(list.toByteArray());
		server.createContext("/songlist.asp", exchange -> send(exchange, body));
		server.start();
		System.out.println("song server on port " + args[0]);
	}

	static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * DownloadTask reads "\n" as a line feed and drops a backslash that another one follows, so a
	 * line feed is sent as "\n", and data it could not read back is refused.
	 */
	static byte[] escape(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '\\' && (i + 1 == data.length || "\\n\n".indexOf(data[i + 1]) >= 0))
				throw new IOException("a backslash at " + i + " cannot be sent as DownloadTask reads it");
			if (data[i] == '\n')
				out.write('\\');
			out.write(data[i] == '\n' ? 'n' : data[i]);
		}
		return out.toByteArray();
	}

	static void writeInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++)
			out.write(value >> (8 * i));
	}

	static void writeString(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writeInt(out, bytes.length);
		out.writeBytes(bytes);
	}
}
