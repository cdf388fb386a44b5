/*
 * Checks GcmIntentService through Hosts.push, which delivers a bundle as the device would and
 * returns the posted notification or null. Texts are picked by the stored language's key suffix
 * and URL-decoded, and an image URL switches the style. After every push, whether posted or not,
 * the wake lock taken for the handoff must be released.
 */
package com.lorviza.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * missing value.
	 */
	private static Bundle message(String... keysAndValues) {
		Bundle extras = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			extras.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return extras;
	}

	private static void assertWakeLockReleased() {
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pushShowsTheStoredLanguagesTextDecoded() {
		Hosts.startGame();
		NativePlugin.SetLanguage(1);
		// Language 1 is stored, so only the _1 keys count; in them + decodes to a space and %25 to
		// %, giving 100% off.
		Notification shown = Hosts.push(message("title_0", "English", "description_0", "Text",
				"title_1", "%EC%95%88%EB%85%95+Hi", "description_1", "100%25%20off"));

		assertEquals("안녕 Hi", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("100% off", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("100% off", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("android.app.Notification$BigTextStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
		int icon = Hosts.app().getResources().getIdentifier("app_icon", "drawable", Hosts.app().getPackageName());
		assertNotEquals(0, icon);
		assertEquals(icon, shown.getSmallIcon().getResId());
		assertEquals(UnityPlayerNativeActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertWakeLockReleased();
	}

	@Test
	public void anImageUrlGivesTheBigPictureStyle() {
		// A file URI to the icon in the source tree, so the image loads from disk; the relative
		// path assumes the module directory is the working directory.
		String image = new File("src/main/res/drawable/app_icon.png").toURI().toString();
		Notification shown = Hosts.push(message("title_0", "Sale", "description_0", "Now", "image_url_0", image));

		assertEquals("android.app.Notification$BigPictureStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Now", shown.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
		assertWakeLockReleased();
	}

	@Test
	public void incompleteAndErrorMessagesPostNothing() {
		assertNull(Hosts.push(message("title_0", "No description")));
		assertWakeLockReleased();
		// Complete texts are still dropped when message_type marks a send error or deleted
		// messages.
		assertNull(Hosts.push(message("message_type", "send_error", "title_0", "A", "description_0", "B")));
		assertWakeLockReleased();
		assertNull(Hosts.push(message("message_type", "deleted_messages", "title_0", "A", "description_0", "B")));
		assertWakeLockReleased();
	}
}
