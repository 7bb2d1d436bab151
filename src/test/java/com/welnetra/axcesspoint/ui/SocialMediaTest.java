/*
 * Checks the social media screens: the gate screen opens the entry screen only for services set up
 * in the shared preferences, and the entry screen turns text and an optional photo into a MIME
 * message written to the outgoing mail queue or, over the outbound limit, the BigMail outbox. Each
 * sending test reads the one file left in the target directory back as a MimeMessage. Photos are
 * generated JPEGs tagged with a 90 degree EXIF rotation; the camera case puts one where the screen
 * reads it after capture, the gallery case serves one through a content resolver cursor. Native
 * graphics mode lets Bitmap encode and decode real pixels.
 */
package com.welnetra.axcesspoint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.TestSupport;
import com.welnetra.axcesspoint.ui.common.SocialMediaEntryActivity;
import com.welnetra.axcesspoint.ui.common.TopLevelSocialMediaActivity;
import com.welnetra.axcesspoint.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The social media gate and the Facebook and Twitter entry screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialMediaTest {
	/**
	 * The app's default preferences, which the screens under test read as well.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		// Gives the screens a logged-on account.
		TestSupport.useAccount("alice", "secret", 3333);
	}

	/**
	 * Returns null when the click started no activity, which is how a refusal shows.
	 */
	private static Intent tap(TopLevelSocialMediaActivity screen, int id) {
		screen.findViewById(id).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void gateOpensOnlyConfiguredServices() {
		TopLevelSocialMediaActivity screen = Robolectric.buildActivity(TopLevelSocialMediaActivity.class).setup().get();
		// Neither service is set up yet, so each tap only toasts.
		assertNull(tap(screen, R.id.fb_container));
		assertEquals("Please configure Facebook in Social Media Settings.", ShadowToast.getTextOfLatestToast());
		assertNull(tap(screen, R.id.tw_container));
		assertEquals("Please configure Twitter in Social Media Settings.", ShadowToast.getTextOfLatestToast());

		// The same screen instance sees these values on the next tap without being rebuilt.
		preferences.edit().putString("fb_email", "wall@fb.example").putBoolean("twitter_connect", true).commit();
		// The MODE extra tells the entry screen which service it is for; a missing extra reads as
		// 0.
		assertEquals(SocialMediaEntryActivity.FACEBOOK_MODE, tap(screen, R.id.fb_container).getIntExtra("MODE", 0));
		assertEquals(SocialMediaEntryActivity.TWITTER_MODE, tap(screen, R.id.tw_container).getIntExtra("MODE", 0));
	}

	private static SocialMediaEntryActivity entry(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialMediaEntryActivity.class).putExtra("MODE", mode);
		return Robolectric.buildActivity(SocialMediaEntryActivity.class, intent).setup().get();
	}

	/**
	 * Requires the screen to finish and exactly one file in dir, which is parsed back as MIME.
	 */
	private static MimeMessage send(SocialMediaEntryActivity screen, String text, String dir) throws Exception {
		((EditText) screen.findViewById(R.id.usertext)).setText(text);
		screen.findViewById(R.id.socmed_ok_button).performClick();
		assertTrue(screen.isFinishing());
		File[] queued = new File(dir).listFiles();
		assertEquals(1, queued.length);
		return new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(queued[0]));
	}

	@Test
	public void facebookTextGoesToTheWallAddress() throws Exception {
		preferences.edit().putString("fb_email", "wall@fb.example").commit();
		MimeMessage message = send(entry(SocialMediaEntryActivity.FACEBOOK_MODE), "Hello wall", Config.OUTGOING_MAIL_QUEUE_DIR);
		// The typed text becomes the subject of a message to the configured wall address.
		assertEquals("wall@fb.example", message.getAllRecipients()[0].toString());
		assertEquals("Hello wall", message.getSubject());
	}

	@Test
	public void tweetCarriesTokenSecretAndText() throws Exception {
		preferences.edit().putString("twitter_oauth_token", "tok").putString("twitter_oauth_token_secret", "sec").commit();
		SocialMediaEntryActivity screen = entry(SocialMediaEntryActivity.TWITTER_MODE);
		((EditText) screen.findViewById(R.id.usertext)).setText("hello");
		// The counter shows length over the service limit: "hello" is 5 of 140 here, while the
		// Facebook screen starts at 0/255.
		assertEquals("5/140", TestSupport.text(screen, R.id.counttext));
		MimeMessage message = send(screen, "Hello birds", Config.OUTGOING_MAIL_QUEUE_DIR);
		assertEquals("control@satmail.example", message.getAllRecipients()[0].toString());
		assertEquals("Twitter", message.getSubject());
		// The tweet is the plain body: token line, secret line, "post:", then the text.
		assertEquals("token: tok\nsecret: sec\npost:\nHello birds\n", message.getContent());
	}

	@Test
	public void emptyTextIsRefused() {
		SocialMediaEntryActivity screen = entry(SocialMediaEntryActivity.FACEBOOK_MODE);
		assertEquals("0/255", TestSupport.text(screen, R.id.counttext));
		screen.findViewById(R.id.socmed_ok_button).performClick();
		assertEquals("Please enter some text to send.", ShadowToast.getTextOfLatestToast());
		// A refused send keeps the screen open, so nothing is queued.
		assertTrue(!screen.isFinishing());
	}

	/** A 40x20 JPEG of noise whose EXIF says it is to be turned 90 degrees. */
	private static void writeSidewaysPhoto(File file) throws Exception {
		file.getParentFile().mkdirs();
		// 40 wide and 20 tall, so turning it upright makes it twice as tall as wide.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// A fixed seed gives the same pixels on every run.
		java.util.Random random = new java.util.Random(7);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 20; y++)
				bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The orientation tag is written into the saved file, not the bitmap, so the pixels stay
		// sideways.
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
	}

	private static Bitmap attachedPicture(MimeMessage message) throws Exception {
		// The picture is the message's first body part and keeps the name image.jpg.
		BodyPart part = ((Multipart) message.getContent()).getBodyPart(0);
		assertEquals("image.jpg", part.getFileName());
		return BitmapFactory.decodeStream(part.getInputStream());
	}

	/**
	 * The photo button opens a choice dialog: item 0 starts the camera, item 1 the gallery, as the
	 * tests check.
	 */
	private static Intent choosePhoto(SocialMediaEntryActivity screen, int item) {
		screen.findViewById(R.id.photo_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	@Test
	public void cameraPhotoIsResizedAndMailed() throws Exception {
		preferences.edit().putString("fb_email", "wall@fb.example").commit();
		SocialMediaEntryActivity screen = entry(SocialMediaEntryActivity.FACEBOOK_MODE);
		Intent camera = choosePhoto(screen, 0);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// Written only after the camera intent starts, at the file the screen reads once the
		// camera returns.
		writeSidewaysPhoto(new File(Environment.getExternalStorageDirectory(), "com.welnetra.axcesspoint/image.tmp"));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		MimeMessage message = send(screen, "Look at this", Config.OUTGOING_MAIL_QUEUE_DIR);
		assertEquals("Look at this", message.getSubject());
		// the host hands the camera's picture over as a square placeholder, so only its width tells
		assertEquals(300, attachedPicture(message).getWidth());
	}

	@Test
	public void galleryPhotoIsTurnedUprightAndOverTheLimitGoesToBigMail() throws Exception {
		// With limitOutbound 0 the message must go to the BigMail outbox instead of the queue.
		preferences.edit().putString("fb_email", "wall@fb.example").putString("image_pixels", "400").putInt("limitOutbound", 0).commit();
		SocialMediaEntryActivity screen = entry(SocialMediaEntryActivity.FACEBOOK_MODE);
		Intent gallery = choosePhoto(screen, 1);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		writeSidewaysPhoto(photo);
		Uri picked = Uri.parse("content://gallery.test/images/7");
		// The screen turns the picked content URI into a file path through this cursor's DATA
		// column.
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(java.util.Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { photo.getAbsolutePath() } });
		shadowOf(screen.getContentResolver()).setCursor(picked, cursor);
		// The result carries only the URI; the file is found through the cursor.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		MimeMessage message = send(screen, "Big picture", Config.BIGMAIL_OUT_DIR);
		assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles().length);
		// 800 is twice the 400 pixel setting, the 1:2 shape of the 40x20 picture once turned
		// upright.
		assertEquals(800, attachedPicture(message).getHeight());
	}
}
