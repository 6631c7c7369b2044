/*
 * Robolectric tests of the update download flow: VerifyTask parsing, NotifiDownLoadManager
 * notifications and installer launch, resume of partial files, waiting for a network,
 * cancellation, retry pacing and the NetWorkClient helpers. Files come from a temporary folder
 * through UpdateServer, and error cases from a loopback HttpServer whose behavior is picked by the
 * request name's prefix. Background work is awaited by polling while draining the main looper, and
 * the download folder is emptied after each test.
 */
package com.beldabex.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldabex.bear.yymm.R;
import com.beldabex.bear3.Logs;
import com.beldabex.bear3.runrunbear3;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private UpdateServer server;
	private Application app;
	private NotificationManager nm;
	/**
	 * 4010 bytes, filled from a Random seeded with 3 so each run serves identical content; larger
	 * than the 2000 bytes the cut path sends first.
	 */
	private final byte[] apk = new byte[4010];
	private HttpServer faulty;
	/**
	 * Request counts keyed like "GET drop.zip"; concurrent because the server's handler thread
	 * writes it while the test thread reads.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

	@Before
	public void startServer() throws Exception {
		new Random(3).nextBytes(apk);
		// The same bytes back both names, so any finished file, apk or not, can be compared with
		// apk.
		Files.write(new File(folder.getRoot(), "com.example.game.apk").toPath(), apk);
		Files.write(new File(folder.getRoot(), "res.zip").toPath(), apk);
		server = new UpdateServer(folder.getRoot(), 0);
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// getInstance is shared across tests, so it is re-initialized with this test's Application
		// each time.
		NotifiDownLoadManager.getInstance().init(app);
	}

	@After
	public void stopServer() {
		NotifiDownLoadManager.removeDownloadFile();
		server.stop();
		if (faulty != null) faulty.stop(0);
	}

	/**
	 * A server that goes wrong by name: busy answers the POST with 500, garbled with no XML, latest with no url;
	 * cut breaks off its first GET, whole ignores Range, gone answers 404 and drop closes without an answer.
	 */
	private String faultyServer() throws Exception {
		faulty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		faulty.createContext("/", ex -> {
			// Path without its leading slash, e.g. /cut.zip gives cut.zip, whose prefix selects
			// the fault.
			String name = ex.getRequestURI().getPath().substring(1);
			String range = ex.getRequestHeaders().getFirst("Range");
			hits.merge(ex.getRequestMethod() + " " + name, 1, Integer::sum);
			if ("POST".equals(ex.getRequestMethod())) {
				ex.getResponseHeaders().add("ft_svr_ret", "0");
				ex.getResponseHeaders().add("ft_svr_datetime", "0");
				// The ok answer's url names the same file on this server, so the client's
				// follow-up GET reaches the branches below.
				UpdateServer.send(ex, name.startsWith("busy") ? 500 : 200, (name.startsWith("garbled") ? "<html>" : name.startsWith("latest")
						? "<root><respond>latest</respond></root>" : "<root><respond>ok</respond><url>" + faultyUrl(name) + "</url></root>").getBytes());
			} else if (name.startsWith("drop")) {
				ex.close();
			} else if (name.startsWith("gone")) {
				UpdateServer.send(ex, 404, "gone".getBytes());
			} else if (range != null && name.startsWith("cut")) {
				// A Range such as bytes=2000- loses its non-digits and becomes 2000, so the 206
				// answer carries the remaining 2010 bytes.
				UpdateServer.send(ex, 206, Arrays.copyOfRange(apk, Integer.parseInt(range.replaceAll("\\D", "")), apk.length));
			} else {
				ex.sendResponseHeaders(200, apk.length);
				// Without Range, cut promises 4010 bytes but writes 2000 and closes, so the client
				// sees a body cut short.
				ex.getResponseBody().write(apk, 0, name.startsWith("cut") ? 2000 : apk.length);
				ex.close();
			}
		});
		faulty.start();
		return faultyUrl("");
	}

	private String faultyUrl(String name) {
		return "http://127.0.0.1:" + faulty.getAddress().getPort() + "/" + name;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 50 ms, about 50 s; each round runs what was posted to the main
		// looper so callbacks there can make done true.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test when the condition never held within the rounds.
		assertTrue(done.getAsBoolean());
	}

	private Notification notice() {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	private NotifiDownLoadManager downLoad(String url) throws InterruptedException {
		NotifiDownLoadManager manager = NotifiDownLoadManager.getInstance();
		manager.downLoad(url, "Game", R.string.app_download, R.string.app_downloading, R.string.app_downloaded);
		// Done when the installer was started or a failure notification with text exists; && binds
		// tighter than ||, so the icon and text checks apply to the notification branch only.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || notice() != null
				&& notice().icon == R.drawable.download_fail && notice().extras.containsKey(Notification.EXTRA_TEXT));
		return manager;
	}

	private File saved(String name) {
		return new File(DownLoadApkUtil.getFilePath(name, app));
	}

	private void assertInstallerOpened(String name) throws Exception {
		// getNextStartedActivity consumes the intent, unlike the peek used in waits, so each call
		// checks the next start.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(saved(name)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// Whole content must match, which catches both missing and duplicated bytes after a
		// resume.
		assertArrayEquals(apk, Files.readAllBytes(saved(name).toPath()));
	}

	private String noticeText() {
		return String.valueOf(notice().extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void verifyTaskHandsTheUpdateInfoToTheCallback() throws Exception {
		Files.write(new File(folder.getRoot(), "update.json").toPath(), ("{\"pkg\":\"com.example.game\",\"furl\":\"f\",\"murl\":\"m\","
				+ "\"vcode\":\"12\",\"vname\":\"1.2\",\"force\":\"1\",\"prompt\":\"new\"}").getBytes("UTF-8"));
		List<UpdateInfo> got = new ArrayList<UpdateInfo>();
		new VerifyTask(app, got::add).execute(server.url("update.json")).get();
		// get() only waits for the task; idling delivers anything it posted to the main looper
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		UpdateInfo info = got.get(0);
		assertEquals(Arrays.asList("com.example.game", "f", "m", "12", "1.2", "1", "new"),
				Arrays.asList(info.packageName, info.fUrl, info.mUrl, info.vCode, info.vName, info.force, info.prompt));
	}

	@Test
	public void verifyTaskGivesNoCallbackWithoutAnswerOrWithBadJson() throws Exception {
		Files.write(new File(folder.getRoot(), "bad.json").toPath(), "<html>".getBytes("UTF-8"));
		List<UpdateInfo> got = new ArrayList<UpdateInfo>();
		// A 404 and a non-JSON body must both end without calling back.
		new VerifyTask(app, got::add).execute(server.url("missing.json")).get();
		new VerifyTask(app, got::add).execute(server.url("bad.json")).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
	}

	@Test
	public void apkDownloadShowsProgressOpensInstallerAndIsClearedWhenInstalled() throws Exception {
		downLoad(server.url("com.example.game.apk"));
		assertEquals(R.drawable.download_success, notice().icon);
		assertEquals("下载完成，点击安装", noticeText());
		// The notification's tap intent must point at the saved file.
		assertEquals(Uri.fromFile(saved("com.example.game.apk")), shadowOf(notice().contentIntent).getSavedIntent().getData());
		View shown = notice().contentView.apply(app, new FrameLayout(app));
		assertEquals(View.VISIBLE, shown.findViewById(R.id.task_progress_layout).getVisibility());
		assertTrue(((TextView) shown.findViewById(R.id.progress_loading_txt)).getText().toString().matches("\\d+%"));
		assertInstallerOpened("com.example.game.apk");

		// 已下载完成：直接打开安装器
		NotifiDownLoadManager.getInstance().downLoad(server.url("com.example.game.apk"), "Game", R.string.app_download, R.string.app_downloading, R.string.app_downloaded);
		// No waitFor before this: with the file already complete, the installer must have started
		// inside the downLoad call above.
		assertInstallerOpened("com.example.game.apk");

		// PACKAGE_ADDED for com.example.game, the apk's name without .apk, must clear the
		// notification and delete the file.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notice());
		assertFalse(saved("com.example.game.apk").exists());
	}

	@Test
	public void partlyDownloadedApkIsResumed() throws Exception {
		// 4000 of 4010 bytes already on disk; the full-content check fails if the whole file is
		// appended to them.
		Files.write(saved("com.example.game.apk").toPath(), Arrays.copyOf(apk, apk.length - 10));
		downLoad(server.url("com.example.game.apk"));
		assertInstallerOpened("com.example.game.apk");
	}

	@Test
	public void otherUrlAsksTheUpdateServerFirst() throws Exception {
		// A non-apk name goes through the update server first, and still ends in the installer for
		// res.zip.
		downLoad(server.url("res.zip"));
		assertEquals(R.drawable.download_success, notice().icon);
		assertInstallerOpened("res.zip");
	}

	@Test
	public void missingFileFailsAndNoNetworkIsWaitedFor() throws Exception {
		downLoad(server.url("missing.zip"));
		assertEquals(R.drawable.download_fail, notice().icon);
		assertEquals("更新文件不存在", noticeText());
		// Clears the failure so the loop below sees only the two new notifications.
		nm.cancelAll();

		// 无网络：等待网络恢复后继续下载
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		NotifiDownLoadManager.getInstance().downLoad(server.url("com.example.game.apk"), "Game", R.string.app_download, R.string.app_downloading, R.string.app_downloaded);
		NotifiDownLoadManager.getInstance().downLoad(server.url("res.zip"), "Res", R.string.app_download, R.string.app_downloading, R.string.app_downloaded);
		// After 1 s with no network, every notification must still show the downloading icon.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		for (Notification n : shadowOf(nm).getAllNotifications()) assertEquals(R.drawable.downloading, n.icon);
		shadowOf(cm).setActiveNetworkInfo(net);
		// Restoring the network must finish both queued downloads with success notifications.
		waitFor(() -> shadowOf(nm).getAllNotifications().stream().filter(n -> n.icon == R.drawable.download_success).count() == 2);
		assertArrayEquals(apk, Files.readAllBytes(saved("com.example.game.apk").toPath()));
		assertArrayEquals(apk, Files.readAllBytes(saved("res.zip").toPath()));
	}

	@Test
	public void brokenTransferIsResumedOnRetry() throws Exception {
		// cut.zip first arrives as 2000 bytes; only a retry with Range can complete it.
		downLoad(faultyServer() + "cut.zip");
		assertInstallerOpened("cut.zip");
	}

	@Test
	public void rangeIgnoringOrErrorAnswersNeverBecomeTheFile() throws Exception {
		String faulty = faultyServer();
		// 1500 bytes on disk while whole ignores Range and sends all 4010 from byte 0; the result
		// must equal apk, not 1500 + 4010 bytes.
		Files.write(saved("whole.apk").toPath(), Arrays.copyOf(apk, 1500));
		NotifiDownLoadManager manager = downLoad(faulty + "whole.apk");
		assertInstallerOpened("whole.apk");
		Files.write(saved("whole.zip").toPath(), Arrays.copyOf(apk, 1000));
		// Calls NetWorkClient.download directly with an UpdateDataPK, this time over 1000 existing
		// bytes of a zip.
		NetWorkClient.download(faulty + "whole.zip", manager.new UpdateDataPK(faulty + "whole.zip", 0), app);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertInstallerOpened("whole.zip");

		for (String gone : Arrays.asList("gone.apk", "gone.zip")) {
			nm.cancelAll();
			// A 404 for either kind must give 下载失败 and no installer.
			downLoad(faulty + gone);
			assertEquals(R.drawable.download_fail, notice().icon);
			assertEquals("下载失败", noticeText());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void canceledDownloadsAreNotReported() throws Exception {
		NotifiDownLoadManager manager = downLoad(server.url("missing.zip"));
		// Iscanceled always returns true, so both downloads below run as canceled.
		NotifiDownLoadManager.UpdateDataPK canceled = manager.new UpdateDataPK("", 0) {
			@Override
			public boolean Iscanceled() {
				return true;
			}
		};
		NetWorkClient.DirectDownLoadAPK2(server.url("com.example.game.apk"), canceled, app);
		NetWorkClient.download(server.url("res.zip"), canceled, app);
		// Canceled downloads still write bytes; the extra 500 ms below lets any late completion
		// post before the check.
		waitFor(() -> saved("com.example.game.apk").length() > 0 && saved("res.zip").length() > 0);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void failedRequestsAreRepeatedOnlyAfterAPause() throws Exception {
		String faulty = faultyServer();
		for (String name : Arrays.asList("busy.zip", "garbled.zip", "latest.zip", "drop.zip", "drop.apk")) {
			NotifiDownLoadManager.getInstance().downLoad(faulty + name, name, R.string.app_download, R.string.app_downloading, R.string.app_downloaded);
		}
		// Six keys are expected: POSTs for the four zip names plus GETs of drop.zip, from the url
		// in its ok answer, and drop.apk; busy, garbled and latest give no url. At most 4 hits per
		// key within 1.5 s means one try plus the client's retries and no faster repeat.
		Thread.sleep(1500);
		// drop 的 GET 由 HttpClient 自身重试 3 次
		assertTrue(hits.toString(), hits.size() == 6 && Collections.max(hits.values()) <= 4);
	}

	@Test
	public void updatePackageDownloadResumesAndTellsLua() throws Exception {
		// Starts runrunbear3, which sets S_INSTANCE, so the finished update can be reported to
		// Lua.
		Robolectric.setupActivity(runrunbear3.class);
		NotifiDownLoadManager manager = downLoad(server.url("missing.zip"));
		Files.write(saved("res.zip").toPath(), Arrays.copyOf(apk, 1000));
		NetWorkClient.download(server.url("res.zip"), manager.new UpdateDataPK(server.url("res.zip"), 0), app);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(R.drawable.download_success, notice().icon);
		assertInstallerOpened("res.zip");
		// ToLua_setUpdateFinish passes an empty string, recorded as empty parentheses.
		assertEquals(Arrays.asList("FromJava_setUpdateFinish()"), Logs.luaCalls());
		View shown = notice().contentView.apply(app, new FrameLayout(app));
		assertEquals("100%", ((TextView) shown.findViewById(R.id.progress_loading_txt)).getText().toString());
	}

	@Test
	public void networkHelpers() throws Exception {
		// Values are UTF-8 URL-encoded: 熊 becomes %E7%86%8A, the space +, and & %26, with pairs
		// joined by &.
		assertEquals("name=%E7%86%8A+3&q=a%26b", NetWorkClient.MakeParam(new String[] {"name", "q"}, new String[] {"熊 3", "a&b"}));
		assertNull(NetWorkClient.ReadXmlElement("<respond>"));
		assertEquals("url", NetWorkClient.ReadXmlElement("<r><url>x</url></r>").getElementsByTagName("url").item(0).getNodeName());

		assertTrue(NetWorkClient.GetStringEntity(NetWorkClient.Makerequest(new HttpPost(server.url("res.zip")))).contains("<url>"));
		assertNotNull(NetWorkClient.Makerequest(new HttpGet(server.url("res.zip"))));
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		plain.createContext("/", ex -> {
			// Length -1 sends a 200 with no body, which Makerequest must turn into null.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		plain.start();
		assertNull(NetWorkClient.Makerequest(new HttpGet("http://127.0.0.1:" + plain.getAddress().getPort() + "/")));
		plain.stop(0);

		Files.write(saved("a.apk").toPath(), apk);
		NotifiDownLoadManager.removeDownloadFile();
		assertEquals(0, saved("a.apk").getParentFile().list().length);
	}
}
