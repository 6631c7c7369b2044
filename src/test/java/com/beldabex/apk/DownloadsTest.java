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
import java.util.List;
import java.util.Random;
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
	private final byte[] apk = new byte[4010];

	@Before
	public void startServer() throws Exception {
		new Random(3).nextBytes(apk);
		Files.write(new File(folder.getRoot(), "com.example.game.apk").toPath(), apk);
		Files.write(new File(folder.getRoot(), "res.zip").toPath(), apk);
		server = new UpdateServer(folder.getRoot(), 0);
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotifiDownLoadManager.getInstance().init(app);
	}

	@After
	public void stopServer() {
		NotifiDownLoadManager.removeDownloadFile();
		server.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private Notification notice() {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	private NotifiDownLoadManager downLoad(String name) throws InterruptedException {
		NotifiDownLoadManager manager = NotifiDownLoadManager.getInstance();
		manager.downLoad(server.url(name), "Game", R.string.app_download, R.string.app_downloading, R.string.app_downloaded);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || notice() != null
				&& notice().icon == R.drawable.download_fail && notice().extras.containsKey(Notification.EXTRA_TEXT));
		return manager;
	}

	private File saved(String name) {
		return new File(DownLoadApkUtil.getFilePath(name, app));
	}

	private void assertInstallerOpened(String name) throws Exception {
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(saved(name)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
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
		shadowOf(Looper.getMainLooper()).idle();
		UpdateInfo info = got.get(0);
		assertEquals(Arrays.asList("com.example.game", "f", "m", "12", "1.2", "1", "new"),
				Arrays.asList(info.packageName, info.fUrl, info.mUrl, info.vCode, info.vName, info.force, info.prompt));
	}

	@Test
	public void verifyTaskGivesNoCallbackWithoutAnswerOrWithBadJson() throws Exception {
		Files.write(new File(folder.getRoot(), "bad.json").toPath(), "<html>".getBytes("UTF-8"));
		List<UpdateInfo> got = new ArrayList<UpdateInfo>();
		new VerifyTask(app, got::add).execute(server.url("missing.json")).get();
		new VerifyTask(app, got::add).execute(server.url("bad.json")).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
	}

	@Test
	public void apkDownloadShowsProgressOpensInstallerAndIsClearedWhenInstalled() throws Exception {
		downLoad("com.example.game.apk");
		assertEquals(R.drawable.download_success, notice().icon);
		assertEquals("下载完成，点击安装", noticeText());
		assertEquals(Uri.fromFile(saved("com.example.game.apk")), shadowOf(notice().contentIntent).getSavedIntent().getData());
		View shown = notice().contentView.apply(app, new FrameLayout(app));
		assertEquals(View.VISIBLE, shown.findViewById(R.id.task_progress_layout).getVisibility());
		assertTrue(((TextView) shown.findViewById(R.id.progress_loading_txt)).getText().toString().matches("\\d+%"));
		assertInstallerOpened("com.example.game.apk");

		// 已下载完成：直接打开安装器
		NotifiDownLoadManager.getInstance().downLoad(server.url("com.example.game.apk"), "Game", R.string.app_download, R.string.app_downloading, R.string.app_downloaded);
		assertInstallerOpened("com.example.game.apk");

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notice());
		assertFalse(saved("com.example.game.apk").exists());
	}

	@Test
	public void partlyDownloadedApkIsResumed() throws Exception {
		Files.write(saved("com.example.game.apk").toPath(), Arrays.copyOf(apk, 1500));
		downLoad("com.example.game.apk");
		assertInstallerOpened("com.example.game.apk");
	}

	@Test
	public void otherUrlAsksTheUpdateServerFirst() throws Exception {
		downLoad("res.zip");
		assertEquals(R.drawable.download_success, notice().icon);
		assertInstallerOpened("res.zip");
	}

	@Test
	public void missingFileAndNoNetworkGiveFailureNotices() throws Exception {
		downLoad("missing.zip");
		assertEquals(R.drawable.download_fail, notice().icon);
		assertEquals("更新文件不存在", noticeText());
		nm.cancelAll();

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		downLoad("com.example.game.apk");
		assertEquals(R.drawable.download_fail, notice().icon);
		assertEquals("下载失败", noticeText());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void updatePackageDownloadResumesAndTellsLua() throws Exception {
		Robolectric.setupActivity(runrunbear3.class);
		NotifiDownLoadManager manager = downLoad("missing.zip");
		Files.write(saved("res.zip").toPath(), Arrays.copyOf(apk, 1000));
		NetWorkClient.download(server.url("res.zip"), manager.new UpdateDataPK(server.url("res.zip"), 0), app);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(R.drawable.download_success, notice().icon);
		assertInstallerOpened("res.zip");
		assertEquals(Arrays.asList("FromJava_setUpdateFinish()"), Logs.luaCalls());
		View shown = notice().contentView.apply(app, new FrameLayout(app));
		assertEquals("100%", ((TextView) shown.findViewById(R.id.progress_loading_txt)).getText().toString());
	}

	@Test
	public void networkHelpers() throws Exception {
		assertEquals("name=%E7%86%8A+3&q=a%26b", NetWorkClient.MakeParam(new String[] {"name", "q"}, new String[] {"熊 3", "a&b"}));
		assertNull(NetWorkClient.ReadXmlElement("<respond>"));
		assertEquals("url", NetWorkClient.ReadXmlElement("<r><url>x</url></r>").getElementsByTagName("url").item(0).getNodeName());

		assertTrue(NetWorkClient.GetStringEntity(NetWorkClient.Makerequest(new HttpPost(server.url("res.zip")))).contains("<url>"));
		assertNotNull(NetWorkClient.Makerequest(new HttpGet(server.url("res.zip"))));
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		plain.createContext("/", ex -> {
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
