/*
 * Tests start-up and the tab screen. MainActivity creates the storage folders, registers a uid
 * once into the "user" preferences, checks the server version, and opens MyTabActivity after the
 * splash. A newer version shows an upgrade dialog: its positive button starts UpdateService, and
 * its negative button goes on to the tabs. Each test waits for the splash to finish and then
 * checks the next started activity.
 */
package com.rentenia.life1818;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.rentenia.life1818.ui.MainActivity;
import com.rentenia.life1818.ui.MyTabActivity;
import com.rentenia.life1818.ui.PersonalActivity;
import com.rentenia.life1818.ui.RecommendTabActivity;
import com.rentenia.life1818.ui.RenteniaAppActivity;
import com.rentenia.life1818.ui.SearchActivity;
import com.rentenia.update.UpdateService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalStub;

public class LaunchTest extends AppTest {

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private int storedUid() {
		// 0 is the default, so it means no uid has been stored yet.
		return app().getSharedPreferences("user", Context.MODE_PRIVATE).getInt("uid", 0);
	}

	private void storeUid(int uid) {
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("uid", uid).commit();
	}

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The splash opens the tabs about 2 s after going on, and finishes. */
	private void awaitTabs(MainActivity main) throws Exception {
		// The splash finishes itself after starting the tabs, so waiting for isFinishing is enough
		// before checking the intent.
		waitFor(main::isFinishing);
		assertEquals(MyTabActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launchMakesFoldersRegistersOnceAndOpensTheTabs() throws Exception {
		long start = System.currentTimeMillis();
		MainActivity main = launch();
		for (String dir : new String[] { "rentenia_life1818/bitmap", "rentenia_apk" }) {
			assertTrue(dir, new File(Environment.getExternalStorageDirectory(), dir).isDirectory());
		}
		waitFor(() -> storedUid() != 0);
		// The portal hands out uids in order: the first registration gives 1001, and the one after
		// clearing the preferences gives 1002.
		assertEquals(1001, storedUid());
		awaitTabs(main);
		// The tabs open no sooner than two seconds after launch.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A second device, launched in the same minute, registers as itself.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
		// The preferences were cleared just before, so this launch registers again.
		awaitTabs(launch());
		assertEquals(1002, storedUid());
	}

	@Test
	public void screensKeepingTheUidOpenWhereWorldReadableFilesAreRefused() throws Exception {
		// From target SDK 24 the platform rejects world-readable file modes with a
		// SecurityException, so these screens must build without one.
		app().getApplicationInfo().targetSdkVersion = 24;
		Robolectric.buildActivity(MyTabActivity.class).setup();
		Robolectric.buildActivity(SearchActivity.class).setup();
		Robolectric.buildActivity(PersonalActivity.class).setup();
		awaitTabs(launch());
	}

	@Test
	public void newerVersionPromptsAndUpdateInstallsTheDownloadedApk() throws Exception {
		// Version 2 makes the portal report a newer version, which brings up the upgrade dialog.
		stub.setVersion(2);
		MainActivity main = launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Idling runs the click handler that starts the service.
		shadowOf(main.getMainLooper()).idle();
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals("life1818", service.getStringExtra("app_name"));
		// Robolectric only records started services, so the test builds UpdateService and runs
		// startCommand itself.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// The assignment inside the lambda keeps the intent that made the condition true.
		waitFor(() -> (install[0] = shadowOf(app()).getNextStartedActivity()) != null);
		File apk = new File(Environment.getExternalStorageDirectory(), "rentenia_apk/life1818.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(apk.getPath(), install[0].getData().getPath());
		assertArrayEquals(PortalStub.apkBytes(), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void cancelGoesOnToTheTabs() throws Exception {
		stub.setVersion(2);
		MainActivity main = launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		awaitTabs(main);
		// Cancelling must not start UpdateService.
		assertNull(shadowOf(main).getNextStartedService());
	}

	@Test
	public void storedUidSkipsRegistration() throws Exception {
		storeUid(5);
		awaitTabs(launch());
		assertEquals(5, storedUid());
	}

	@Test
	public void noAnswerFromThePortalStillReachesTheTabs() throws Exception {
		// With the portal stopped, neither the version check nor registration gets an answer, yet
		// the tabs still open and no uid is stored.
		stub.stop();
		awaitTabs(launch());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, storedUid());
	}

	@Test
	public void eachTabButtonSwitchesItsTabAndReportsTheVisit() throws Exception {
		storeUid(7);
		MyTabActivity tabs = Robolectric.buildActivity(MyTabActivity.class).setup().get();
		assertTrue(tabs.getCurrentActivity() instanceof RecommendTabActivity);
		tabs.findViewById(R.id.tab_item_4).performClick();
		assertTrue(tabs.getCurrentActivity() instanceof RenteniaAppActivity);
		Activity find = tabs.getCurrentActivity();
		assertTrue(find.findViewById(R.id.lv_app).isShown());
		// The visit strings carry the stored uid 7 in ext; the index visit comes from the first
		// tab and the find visit from the fourth button.
		waitFor(() -> stub.visits().contains("siteid=6 bcode=find ext=0_0_0_0_0_7_ refurl=find"));
		assertTrue(stub.visits().contains("siteid=6 bcode=index ext=0_0_0_0_0_7_ refurl=index"));
	}
}
