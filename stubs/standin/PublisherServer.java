/*
 * Stand-in for the magazine publisher's server, which cannot be had here. It answers the app's
 * binary protocol on this machine (quiz, feed, dynamic page, update check) and serves the files of
 * its content folder, the example feed among them.
 * Alone: mvn -q compile && java -cp target/classes standin.PublisherServer [appid=latestversion ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class PublisherServer {
	/** The port of the app's apiUrl, mobileUrl and videoUrl. */
	public static final int PORT = 8642;

	private static final int OP_QUIZ = 2, OP_DYNFETCH = 6, OP_CHECKUPDATE = 7;
	private static final int RESPONSE_QUIZ = 102, RESPONSE_DYNFETCH = 105, RESPONSE_CHECKUPDATE = 106;
	private static final int FEED_URL = 4;
	private static final int TYPE_STRING = 1, TYPE_INT = 2, TYPE_STRUCT = 6, TYPE_STYLE = 7, TYPE_WIDGET = 9,
			TYPE_ENDMARKER = 10, FIELD_TYPE = 12, FIELD_TEXT = 13, FIELD_STYLEID = 15, FIELD_ONPUSH = 17,
			FIELD_COLOR = 18, FIELD_ID = 25, WIDGETTYPE_BUTTON = 1;

	/** One quiz as the app sent it; the answers are kept as bytes, since only the app knows their types. */
	public static class Submission {
		public final int appId, quizId, downloadId;
		public final byte[] answers;

		Submission(int appId, int quizId, int downloadId, byte[] answers) {
			this.appId = appId;
			this.quizId = quizId;
			this.downloadId = downloadId;
			this.answers = answers;
		}
	}

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Path content;
	private final Map<Integer, Integer> latestVersions;
	private final List<Submission> submissions = Collections.synchronizedList(new ArrayList<Submission>());
	private int lastDownloadId = 0;

	public PublisherServer(int port, File content, Map<Integer, Integer> latestVersions) throws IOException {
		this.content = content.toPath().toAbsolutePath().normalize();
		this.latestVersions = latestVersions;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api", this::api);
		http.createContext("/", this::file);
		http.setExecutor(executor);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public List<Submission> getSubmissions() {
		return submissions;
	}

	private synchronized int downloadId(int given) {
		return given != 0 ? given : ++lastDownloadId;
	}

	private void file(HttpExchange ex) throws IOException {
		Path path = content.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (!path.startsWith(content) || !Files.isRegularFile(path)) {
			reply(ex, 404, null);
		} else {
			reply(ex, 200, Files.readAllBytes(path));
		}
	}

	private void api(HttpExchange ex) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		int status = 200;
		try {
			if (in.readInt() != 0xABCD) {
				status = 400;
			} else if (in.readInt() == 1) {
				if (in.readByte() != FEED_URL) {
					status = 400;
				} else {
					Document feed = readFeed(new URL(in.readUTF()).openStream());
					out.writeInt(0);
					out.writeByte(0);
					writePage(feed, out);
				}
			} else {
				int appId = in.readInt();
				byte op = in.readByte();
				if (op == OP_QUIZ) {
					int quizId = in.readInt();
					int dlid = downloadId(in.readInt());
					submissions.add(new Submission(appId, quizId, dlid, in.readAllBytes()));
					System.out.println("quiz " + quizId + " from app " + appId + ", download " + dlid + ": "
							+ Arrays.toString(submissions.get(submissions.size() - 1).answers));
					out.writeInt(0);
					out.writeByte(RESPONSE_QUIZ);
					out.writeInt(1);
					out.writeInt(dlid);
				} else if (op == OP_DYNFETCH) {
					int dlid = downloadId(in.readInt());
					String generator = in.readUTF();
					String page = in.readUTF();
					Path doc = content.resolve(generator).resolve(page).normalize();
					if (!doc.startsWith(content) || !Files.isRegularFile(doc)) {
						status = 404;
					} else {
						out.writeInt(0);
						out.writeByte(RESPONSE_DYNFETCH);
						out.writeInt(dlid);
						writePage(readFeed(Files.newInputStream(doc)), out);
					}
				} else if (op == OP_CHECKUPDATE) {
					in.readInt();
					int version = in.readInt();
					Integer latest = latestVersions.get(appId);
					if (latest == null) {
						status = 404;
					} else {
						out.writeInt(0);
						out.writeByte(RESPONSE_CHECKUPDATE);
						out.writeBoolean(latest > version);
					}
				} else {
					status = 400;
				}
			}
		} catch (Exception e) {
			System.out.println("request failed: " + e);
			status = status == 200 ? 502 : status;
		}
		reply(ex, status, status == 200 ? bos.toByteArray() : null);
	}

	private static Document readFeed(InputStream in) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	/** Each RSS item becomes a style and a button whose push action browses to the item's link. */
	private static void writePage(Document feed, DataOutputStream out) throws IOException {
		NodeList items = feed.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			out.writeByte(TYPE_STYLE);
			out.writeByte(FIELD_ID);
			out.writeByte(TYPE_INT);
			out.writeInt(i);
			out.writeByte(FIELD_COLOR);
			out.writeByte(TYPE_INT);
			out.writeInt(0x102040);
			out.writeByte(TYPE_ENDMARKER);

			out.writeByte(TYPE_WIDGET);
			out.writeByte(FIELD_TYPE);
			out.writeByte(TYPE_STRUCT);
			out.writeByte(WIDGETTYPE_BUTTON);
			out.writeByte(FIELD_TEXT);
			out.writeByte(TYPE_STRING);
			out.writeUTF(text(item, "title"));
			out.writeByte(FIELD_STYLEID);
			out.writeByte(TYPE_INT);
			out.writeInt(i);
			out.writeByte(FIELD_ONPUSH);
			out.writeByte(TYPE_STRING);
			out.writeUTF("browse:" + text(item, "link"));
			out.writeByte(TYPE_ENDMARKER);
		}
	}

	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	/** Arguments: appid=latestversion pairs; the content folder is stubs/content unless -Dcontent says. */
	public static void main(String[] args) throws IOException {
		Map<Integer, Integer> latest = new HashMap<Integer, Integer>();
		for (String arg : args) {
			String[] pair = arg.split("=");
			latest.put(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
		}
		new PublisherServer(PORT, new File(System.getProperty("content", "stubs/content")), latest).start();
		System.out.println("publisher stand-in on 127.0.0.1:" + PORT + ", latest versions " + latest);
	}
}
