/*
 * The test plays a local track, opens the equalizer dialog and checks that the switch, the band
 * sliders, the bass boost bar and the preset spinner each reach both the saved "settings" values
 * and the service's audio effects. It reads those effects from the service's private fields
 * through reflection. Slider moves are made as a synthetic down-and-up touch at a chosen share of
 * the slider's track.
 */
package com.selreza.tuner4sc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import java.lang.reflect.Field;

/**
 * The equalizer: presets, the switch, the bands and the bass boost, applied by the service
 */
@SuppressWarnings("unchecked")
public class EqualizerTest extends AppTest {

	EqualizerFragment open_equalizer() {
		// Taps the equalizer button and waits so that the dialog is shown and equalizer_fragment
		// is set.
		host.tuner.findViewById(R.id.IB_equalizer).performClick();
		host.idle(100);
		return host.tuner.equalizer_fragment;
	}

	/** The service's effect in this field */
	<T> T effect(String field) throws Exception {
		// The effects are private fields of the service, so they are read by name, which is why
		// the class suppresses unchecked-cast warnings.
		Field effect = Floating_service_2.class.getDeclaredField(field);
		effect.setAccessible(true);
		return (T) effect.get(host.service);
	}

	/** A finger put down and lifted at this share of the slider's width */
	static void touch(View slider, float share) {
		// The track runs inside the padding; with a width of 300, 10 padding on each side and
		// share 0.75, x is 10 + 280 × 0.75 = 220.
		float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * share;
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
	}

	@Test
	public void the_switch_bands_bass_boost_and_presets_reach_the_service_and_the_switch_is_kept() throws Exception {
		play_local(0);
		// Waits for playback to start before opening the equalizer.
		assertTrue(host.idle_until(() -> host.service.isPlaying(), 3000));
		EqualizerFragment equalizer = open_equalizer();
		View view = equalizer.getView();
		CompoundButton on_off = (CompoundButton) view.findViewById(R.id.sw_buttom_eq_settings);
		// With the switch off, the band sliders start out disabled.
		assertFalse(view.findViewById(R.id.hseek_eq_fragment_level1).isEnabled());
		on_off.performClick();
		assertTrue(view.findViewById(R.id.hseek_eq_fragment_level1).isEnabled());
		assertTrue(((Equalizer) effect("eq")).getEnabled());
		assertEquals("290", text(view, R.id.tv_eq_fragment_level2_hz));
		// a band moved to three quarters: 750 of -1500..1500
		touch(view.findViewById(R.id.hseek_eq_fragment_level1), 0.75f);
		SharedPreferences prefs = host.tuner.getSharedPreferences("settings", 0);
		// The same level is stored under "lvl_0" and applied to band 0 of the effect.
		assertEquals(750, prefs.getInt("lvl_0", 0));
		assertEquals(750, ((Equalizer) effect("eq")).getBandLevel((short) 0));
		// Moving a band by hand switches the spinner to "User preset".
		assertEquals("User preset", equalizer.spnr_preset.getSelectedItem());
		View bass = view.findViewById(R.id.sb_eq_fragment_base_Boost_level);
		touch(bass, 0.5f);
		assertEquals(50, prefs.getInt("BB_level", 0));
		// Half of the bass bar is saved as 50 and shows up as a strength of 500 in the effect.
		assertEquals(500, ((BassBoost) effect("bb")).getRoundedStrength());
		// bass boost at 0 is off; with the switch off the bass bar and the bass boost are off too
		touch(bass, 0f);
		assertFalse(((BassBoost) effect("bb")).getEnabled());
		touch(bass, 0.5f);
		on_off.performClick();
		assertFalse(bass.isEnabled());
		assertFalse(((BassBoost) effect("bb")).getEnabled());
		on_off.performClick();
		assertTrue(bass.isEnabled());
		assertTrue(((BassBoost) effect("bb")).getEnabled());
		// Choosing preset 2 puts 600 on band 0 in the effect and in the saved level.
		equalizer.spnr_preset.setSelection(2);
		host.idle(100);
		assertEquals(600, ((Equalizer) effect("eq")).getBandLevel((short) 0));
		assertEquals(600, prefs.getInt("lvl_0", 0));
		view.findViewById(R.id.btn_close).performClick();
		host.idle(100);
		// After closing, a new dialog gets the switch state and the preset position back from what
		// was saved.
		view = open_equalizer().getView();
		assertTrue(((CompoundButton) view.findViewById(R.id.sw_buttom_eq_settings)).isChecked());
		assertEquals(2, host.tuner.equalizer_fragment.spnr_preset.getSelectedItemPosition());
	}
}
