/*
 * Robolectric tests of the download flow. The queue service's DownloadLinker is reached through
 * the application's download binder. installIntent drives the queue until an install intent is
 * started, and the test compares the file it points at with the stub APK. The server's request
 * counters show which paths were taken: the getappbyid download, the file already on disk, or a
 * mirror page. The tests also cover cancel, launch and uninstall, and the My downloads page's
 * update-all button.
 */
package com.android.BlackMarketApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.BlackMarketApp.services.DownloadLinker;
import com.android.BlackMarketApp.services.DownloadQueue;

import java.io.File;
import java.nio.file.Files;

import market.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends MarketTestCase {

	static DownloadLinker linker() throws Exception {
		// The binder is the queue service's own Stub, so this call returns its linker directly.
		return MainApplication.getInstance().getDownloadAPI().getDownloadLinker();
	}

	static byte[] apk(String packagename) throws Exception {
		// The stub server serves these APK files, so they are the expected bytes.
		return Files.readAllBytes(new File("stubs/market/apk/" + packagename + "/app.apk").toPath());
	}

	/** Runs the queue as the system would until the app asks to install an APK; returns that intent. */
	static Intent installIntent(DownloadQueue queue) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> {
			// The queue's start commands are delivered on each poll, since only that lets it move
			// on to the next step.
			deliverStartCommands(queue);
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		// Taking the intent removes it, so a later installIntent call waits for the next install.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		return install;
	}

	static byte[] bytes(Intent install) throws Exception {
		return Files.readAllBytes(new File(install.getData().getPath()).toPath());
	}

	static APKInfoPage fileBox() throws Exception {
		// App id 7 is a paid app served from a mirror page rather than by getappbyid.
		return APKInfoPageTest.open(7, "com.example.filebox", "File Box", "$2.49", "$2.49", 9, "Crate Software");
	}

	@Test
	public void installRunsThroughTheQueueToTheInstallIntent() throws Exception {
		DownloadQueue queue = startDownloadQueue();
		APKInfoPage page = APKInfoPageTest.open("FREE");
		page.findViewById(R.id.installbutton).performClick();
		// The cancel button shows as soon as the download is queued.
		assertEquals(View.VISIBLE, page.findViewById(R.id.canceldownloadbutton).getVisibility());
		assertArrayEquals(apk("com.example.quicknotes"), bytes(installIntent(queue)));
		// Exactly one getappbyid request fetches the APK.
		assertEquals(1, server.requests("getappbyid"));
		waitFor(() -> linker().getDownloadTasksCount() == 0);
		NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> {
			// The notification id equals the app id, here 1; the failure test below reads id 5 for
			// app 5.
			Notification done = shadowOf(notifications).getNotification(1);
			return done != null && "Download finished".equals(String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
	}

	@Test
	public void aFailedDownloadShowsTheErrorAndIsNotInstalled() throws Exception {
		File dir = Files.createTempDirectory("market").toFile();
		Files.copy(new File("stubs/market/catalogue.json").toPath(), new File(dir, "catalogue.json").toPath());
		server.stop();
		// The server is restarted on the same port, so the app needs no new address.
		server = new MarketServer(dir); // the catalogue without its APKs: getmd5 and getappbyid fail
		server.start(port);
		DownloadQueue queue = startDownloadQueue();
		// Queues app id 5 directly on the linker, without any page.
		linker().makeDownloadTask(5, "com.example.mindmap", "Mind Map", "FREE", "FREE", "", 1, 0f, "");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> {
			deliverStartCommands(queue);
			Notification error = shadowOf(notifications).getNotification(5);
			return error != null && "Download unsuccessful".equals(String.valueOf(error.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		// One attempt is made and not repeated after the failure.
		assertEquals(1, server.requests("getappbyid"));
		// The failed download starts no install.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anApkAlreadyOnDiskWithTheServersMd5IsNotFetchedAgain() throws Exception {
		DownloadQueue queue = startDownloadQueue();
		linker().makeDownloadTask(5, "com.example.mindmap", "Mind Map", "FREE", "FREE", "", 1, 0f, "");
		assertArrayEquals(apk("com.example.mindmap"), bytes(installIntent(queue)));
		waitFor(() -> linker().getDownloadTasksCount() == 0);
		// The same app is queued again once the first task has finished.
		linker().makeDownloadTask(5, "com.example.mindmap", "Mind Map", "FREE", "FREE", "", 1, 0f, "");
		assertArrayEquals(apk("com.example.mindmap"), bytes(installIntent(queue)));
		// The second install comes from the file already on disk, so getappbyid stays at one.
		assertEquals(1, server.requests("getappbyid"));
	}

	@Test
	public void aMirroredAppComesFromTheMirrorPage() throws Exception {
		DownloadQueue queue = startDownloadQueue();
		fileBox().findViewById(R.id.installbutton).performClick();
		assertArrayEquals(apk("com.example.filebox"), bytes(installIntent(queue)));
		assertEquals(1, server.requests("mirror"));
		// The mirror is asked once, and getappbyid never.
		assertEquals(0, server.requests("getappbyid"));
	}

	@Test
	public void cancelRemovesTheQueuedDownload() throws Exception {
		startDownloadQueue();
		APKInfoPage page = fileBox();
		page.findViewById(R.id.installbutton).performClick();
		// Tasks are found by app id, here 7.
		assertNotNull(linker().getDownloadTask(7));
		page.findViewById(R.id.canceldownloadbutton).performClick();
		assertNull(linker().getDownloadTask(7));
		assertEquals(View.VISIBLE, page.findViewById(R.id.installbutton).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.canceldownloadbutton).getVisibility());
	}

	@Test
	public void anInstalledAppLaunchesAndUninstalls() throws Exception {
		PackageInfo chatter = new PackageInfo();
		chatter.packageName = "com.example.chatter";
		chatter.versionCode = 12;
		ActivityInfo main = new ActivityInfo();
		main.packageName = chatter.packageName;
		main.name = "com.example.chatter.Main";
		// A main activity is declared so the launch button has an activity to start.
		chatter.activities = new ActivityInfo[] { main };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chatter);
		APKInfoPage page = APKInfoPageTest.open(8, "com.example.chatter", "Chatter", "FREE", "Installed", 12, "Parley Inc");
		// For an installed app the install button is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.installbutton).getVisibility());

		page.findViewById(R.id.launchbutton).performClick();
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertEquals("com.example.chatter.Main", launch.getComponent().getClassName());
		page.findViewById(R.id.uninstallbutton).performClick();
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// Uninstall asks for deletion through a package: uri.
		assertEquals("package:com.example.chatter", uninstall.getDataString());
	}

	@Test
	public void myDownloadsListsInstalledAppsAndUpdateAllQueuesTheUpgradableOnly() throws Exception {
		startDownloadQueue();
		install("com.example.chatter", 12);
		install("com.example.blockdrop", 5);
		install("com.example.quicknotes", 3);
		// A package the catalogue does not list is not shown in the list below.
		install("org.example.elsewhere", 1);
		DownloadsPage page = Robolectric.buildActivity(DownloadsPage.class).setup().get();
		ListView list = (ListView) page.findViewById(R.id.list_view);
		waitFor(() -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		// The page lists this application's own package first, then the installed catalogue apps.
		assertEquals("[Market|Market team|Installed, Block Drop|Pixel Forge|Update, Chatter|Parley Inc|Installed, Quick Notes|Nimbus Labs|Installed]",
				BlackMarketAppTest.rows(list).toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_bar).getVisibility());

		page.findViewById(R.id.update_all_button).performClick();
		// Only Block Drop has a newer version on the server, so one task is queued.
		waitFor(() -> linker().getDownloadTasksCount() == 1);
		assertNotNull(linker().getDownloadTask(10));
		// The task is cancelled so it does not keep running after the test.
		linker().getDownloadTask(10).cancelDownloading();
	}
}
