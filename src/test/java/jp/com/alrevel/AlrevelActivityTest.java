/*
 * Robolectric tests that drive the card screen through taps on the device image, the card dialog's
 * buttons and one direct onSelectCard call, then check drawables, visibility, clickability and
 * media players. Each player the screen creates is appended to players in creation order, so the
 * helpers read the newest one at the end of the list. Each sound lasts 100 ms, so endSound
 * finishes the current sound and runs what the screen does on completion. Tests call it once per
 * sound, in order.
 */
package jp.com.alrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The card screen as Robolectric hosts it, driven through its own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h1178dp-mdpi")
public class AlrevelActivityTest
{
	/** Every player the screen creates, in order. */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private AlrevelActivity activity;
	private ImageView imgAlrevel;
	private ImageView imgCards;

	@Before
	public void setUp() {
		// The host plays nothing by itself: each sound lasts 100 ms of the main looper's clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Registered before buildActivity so that players created during setup are captured as
		// well.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		activity = Robolectric.buildActivity(AlrevelActivity.class).setup().get();
		imgAlrevel = activity.findViewById(R.id.alrevel);
		imgCards = activity.findViewById(R.id.cards);
	}

	@Test
	public void launchShowsTheClosedDeviceFullScreenWithTheCardAreaHidden() {
		// FLAG_FULLSCREEN is one bit of the flags word, so it is masked rather than compared for
		// equality.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(R.drawable.alrevel_close, shown(imgAlrevel));
		// 1178 px high: twice the 589 px that the card area's 123 x 180 is given for
		assertEquals(246, imgCards.getLayoutParams().width);
		assertEquals(360, imgCards.getLayoutParams().height);
		assertEquals(View.INVISIBLE, imgCards.getVisibility());
	}

	@Test
	public void tapOpensTheDeviceWithTheCardDialog() {
		imgAlrevel.performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("カードを選択", shadowOf(dialog).getTitle());
		assertEquals(R.drawable.alrevel_open, shown(imgAlrevel));
		assertPlaying(R.raw.gacha);

		endSound();
		// The gacha player is the last one created, and once its 100 ms pass it must have reached
		// END.
		assertReleased(players.size() - 1);
	}

	@Test
	public void cardButtonChoosesTheCard() {
		choose(R.id.card307);

		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(R.drawable.card307, shown(imgCards));
		assertEquals(View.VISIBLE, imgCards.getVisibility());
		assertEquals(R.drawable.alrevel_open2, shown(imgAlrevel));
	}

	@Test
	public void nextTapClosesThenPlaysTheCardsSoundAndAnimation() {
		choose(R.id.card307);
		imgAlrevel.performClick();

		assertEquals(R.drawable.alrevel_close, shown(imgAlrevel));
		assertEquals(View.INVISIBLE, imgCards.getVisibility());
		assertFalse(imgAlrevel.isClickable());
		assertPlaying(R.raw.read);

		endSound();
		// The test expects two players here: size-2 is the read sound that just ended and size-1
		// is the card307 sound its completion started.
		assertReleased(players.size() - 2);
		assertAnimation(R.drawable.card307i);
		assertPlaying(R.raw.card307);
		assertFalse(imgAlrevel.isClickable());

		endSound();
		assertReleased(players.size() - 1);
		// The screen stays unclickable for the whole read-then-card sequence and accepts taps
		// again only after the card sound ends.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(imgAlrevel.isClickable());
	}

	@Test
	public void dialogDismissedWithoutAChoiceThenATapOnlyCloses() {
		imgAlrevel.performClick();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Counting players here lets the check below show that the closing tap started no sound.
		int sounds = players.size();

		imgAlrevel.performClick();

		assertEquals(R.drawable.alrevel_close, shown(imgAlrevel));
		assertEquals(sounds, players.size());
		assertTrue(imgAlrevel.isClickable());
	}

	@Test
	public void selectionWithAViewThatIsNoCardClosesWithTheReadSound() {
		imgAlrevel.performClick();

		// imgAlrevel is passed as a view that is no card button, to reach the screen's no-card
		// branch.
		activity.onSelectCard(imgAlrevel);

		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(R.drawable.alrevel_close, shown(imgAlrevel));
		assertEquals(View.INVISIBLE, imgCards.getVisibility());
		assertPlaying(R.raw.read);
		// closed: the next tap opens again
		imgAlrevel.performClick();
		assertEquals(R.drawable.alrevel_open, shown(imgAlrevel));
	}

	@Test
	public void superReadCardPlaysSuperReadAndTheNextCardReadAgain() {
		choose(R.id.card312);
		imgAlrevel.performClick();
		assertPlaying(R.raw.super_read);
		// The two calls finish super_read and then the card312 sound, so the device takes taps
		// again before the next choice.
		endSound();
		endSound();

		choose(R.id.card101);
		imgAlrevel.performClick();
		assertPlaying(R.raw.read);
	}

	@Test
	public void cardWithASharedSoundKeepsItsOwnAnimation() {
		choose(R.id.card102);
		imgAlrevel.performClick();
		endSound();

		// card102 shows its own animation but plays the card101 sound, so animation and sound are
		// chosen separately.
		assertAnimation(R.drawable.card102i);
		assertPlaying(R.raw.card101);
	}

	/** Opens the device and presses the card's button in the card dialog. */
	private void choose(int cardId) {
		imgAlrevel.performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(cardId).performClick();
	}

	private void endSound() {
		// The shadow reports playback complete from a task on the main looper, and idleFor runs
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void assertPlaying(int rawId) {
		// Only the newest player is checked, so call this right after the step that should start
		// the sound.
		ShadowMediaPlayer last = players.get(players.size() - 1);
		assertEquals(rawId, last.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
	}

	private void assertReleased(int index) {
		assertEquals(ShadowMediaPlayer.State.END, players.get(index).getState());
	}

	private void assertAnimation(int drawableId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The first child of the animation dialog's content frame is taken as its ImageView.
		ViewGroup content = dialog.findViewById(android.R.id.content);
		assertEquals(drawableId, shown((ImageView) content.getChildAt(0)));
	}

	private static int shown(ImageView view) {
		// Compares resource ids, not drawable objects, via the id each drawable was loaded from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
