/*
 * Tests NativePlugin's calls as a game makes them, each test starting from a game activity bound
 * by Init. Results are read from the plug-in's preferences, from the package info it reads, and
 * from logs. The Unity stub logs each UnitySendMessage and the GoogleCloudMessaging stub logs each
 * upstream send, so message order and content can be asserted.
 */
package com.lorviza.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
	private Activity game;

	@Before
	public void startGame() {
		game = Hosts.startGame();
	}

	private SharedPreferences prefs() {
		return game.getSharedPreferences(NativePlugin.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private PackageInfo appPackage() {
		// Mutable, so a test can change the versionCode or signatures the plug-in then reads.
		return shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
	}

	private static List<String> unityMessages() {
		return Hosts.logs("Unity");
	}

	@Test
	public void initBindsTheGameActivity() {
		assertTrue(Hosts.logs("NativePlugin").contains("Init"));
		NativePlugin.SetLanguage(3);
		assertEquals(3, prefs().getInt(NativePlugin.PROPERTY_LANGUAGE, -1));
	}

	@Test
	public void isPushFollowsPlayServices() {
		// No Play services package is installed by default, so IsPush is false and an error dialog
		// is left showing.
		assertFalse(NativePlugin.IsPush());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Hosts.installPlayServices();
		assertTrue(NativePlugin.IsPush());
	}

	@Test
	public void registerPushReportsAndStoresTheRegistrationId() throws Exception {
		NativePlugin.RegisterPush("1234", "Game", "OnRegistered");
		Hosts.awaitTasks();

		String regId = prefs().getString(NativePlugin.PROPERTY_REG_ID, "");
		assertTrue(regId.length() > 0);
		// appVersion 1 matches the package's default versionCode;
		// getPushIdIsEmptyOnceTheVersionChanges bumps it to 2.
		assertEquals(1, prefs().getInt("appVersion", 0));
		assertEquals(Collections.singletonList("UnitySendMessage Game.OnRegistered(" + regId + ")"), unityMessages());
		assertEquals(regId, NativePlugin.GetPushID());

		// A stored id for this version is reported without registering again.
		NativePlugin.RegisterPush("1234", "Game", "OnRegistered");
		Hosts.awaitTasks();
		assertEquals("UnitySendMessage Game.OnRegistered(" + regId + ")", unityMessages().get(1));
		// One registration log line proves the second call reused the stored id.
		assertEquals(1, Collections.frequency(Hosts.logs("NativePlugin"), "Device registered, Sender ID=1234"));
	}

	@Test
	public void registerPushWithARefusedSenderSendsFalse() throws Exception {
		// The stub refuses an empty sender with INVALID_SENDER; the plug-in reports FALSE and
		// stores no id.
		NativePlugin.RegisterPush("", "Game", "OnRegistered");
		Hosts.awaitTasks();
		assertEquals(Collections.singletonList("UnitySendMessage Game.OnRegistered(FALSE)"), unityMessages());
		assertEquals("", NativePlugin.GetPushID());
	}

	@Test
	public void getPushIdIsEmptyOnceTheVersionChanges() throws Exception {
		NativePlugin.RegisterPush("1234", "Game", "OnRegistered");
		Hosts.awaitTasks();
		// The stored id is now for an older version, so GetPushID gives an empty string rather
		// than the old id.
		appPackage().versionCode = 2;
		assertEquals("", NativePlugin.GetPushID());
	}

	@Test
	public void sendPushSendsUpstreamWithFreshIds() throws Exception {
		NativePlugin.SendPush("1234", "reg", "Hello", "World", "Game", "OnSent");
		NativePlugin.SendPush("1234", "reg", "Hello", "Again", "Game", "OnSent");
		// abc is not numeric, so the stub refuses the address with INVALID_PARAMETERS: no log line
		// and OnSent gets FALSE.
		NativePlugin.SendPush("abc", "reg", "Hello", "World", "Game", "OnSent");
		Hosts.awaitTasks();

		List<String> sent = Hosts.logs("GoogleCloudMessaging");
		// Group 1 is the message id and group 2 the description; ids 5 then 6 pass, a repeated 5
		// fails.
		Pattern upstream = Pattern.compile("send to 1234@gcm\\.googleapis\\.com id (\\d+): Bundle\\[\\{description=(\\w+), registration_id=reg, title=Hello\\}\\]");
		Matcher first = upstream.matcher(sent.get(0));
		Matcher second = upstream.matcher(sent.get(1));
		assertTrue(sent.get(0), first.matches());
		assertTrue(sent.get(1), second.matches());
		assertEquals("World", first.group(2));
		assertEquals(Integer.parseInt(first.group(1)) + 1, Integer.parseInt(second.group(1)));
		assertEquals(2, sent.size());
		assertEquals(List.of("UnitySendMessage Game.OnSent(TRUE)", "UnitySendMessage Game.OnSent(TRUE)",
				"UnitySendMessage Game.OnSent(FALSE)"), unityMessages());
	}

	@Test
	public void languageIsEnglishUntilSet() {
		assertEquals(NativePlugin.LANGUAGE_ENGLISH, NativePlugin.GetLanguage());
		NativePlugin.SetLanguage(2);
		assertEquals(2, NativePlugin.GetLanguage());
	}

	@Test
	public void signatureSha1OfTheFirstCertificate() {
		appPackage().signatures = new Signature[] {
				new Signature("abc".getBytes(StandardCharsets.US_ASCII)), new Signature(new byte[] {1}) };
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=\n", NativePlugin.GetSignatureSHA1());

		appPackage().signatures = new Signature[0];
		assertNull(NativePlugin.GetSignatureSHA1());
	}

	@Test
	public void aListedSuFileMeansRooted() throws Exception {
		// Any listed path that exists is expected to make the device count as rooted.
		NativePlugin.RootFilesPath = new String[] {File.createTempFile("su-", null).getPath()};
		assertTrue(NativePlugin.IsRootingDevice());
	}
}
