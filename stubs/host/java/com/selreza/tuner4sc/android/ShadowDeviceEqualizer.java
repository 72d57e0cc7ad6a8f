/*
 * Stand-in for a device's equalizer, used by the tests and the start: the host's Equalizer has 5
 * bands, no presets and a 0..0 level range. This shadow answers like a device: -15..15 dB, the
 * band frequency ranges, the usual presets, each setting its band levels, and the properties
 * (current preset and band levels) from what was last set.
 */
package com.selreza.tuner4sc.android;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {

	static final short MIN_LEVEL = -1500, MAX_LEVEL = 1500, BANDS = 5;
	/** The band ranges in milliHertz */
	static final int[][] BAND_RANGES = { { 30000, 120000 }, { 120001, 460000 }, { 460001, 1800000 },
			{ 1800001, 7000000 }, { 7000001, 20000000 } };
	static final String[] PRESETS = { "Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock" };
	static final short[][] PRESET_LEVELS = { { 300, 0, 0, 0, 300 }, { 500, 300, -200, 400, 400 }, { 600, 0, 200, 400, 100 },
			{ 0, 0, 0, 0, 0 }, { 300, 0, 0, 200, -100 }, { 400, 100, 900, 300, 0 }, { 500, 300, 0, 100, 300 },
			{ 400, 200, -200, 200, 500 }, { -100, 200, 500, 100, -200 }, { 500, 300, -100, 300, 500 } };

	// the effect's parameters, as android.media.audiofx.Equalizer numbers them
	static final int NUM_BANDS = 0, LEVEL_RANGE = 1, BAND_LEVEL = 2, CENTER_FREQ = 3, BAND_FREQ_RANGE = 4,
			CURRENT_PRESET = 6, NUM_OF_PRESETS = 7, PRESET_NAME = 8, PROPERTIES = 9;

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
	}

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
		key = key.duplicate().order(ByteOrder.nativeOrder());
		int param = key.getInt(0), arg = key.limit() >= 8 ? key.getInt(4) : 0;
		ByteBuffer value;
		switch (param) {
		case NUM_BANDS:
			value = buffer(2).putShort(BANDS);
			break;
		case LEVEL_RANGE:
			value = buffer(4).putShort(MIN_LEVEL).putShort(MAX_LEVEL);
			break;
		case BAND_LEVEL:
			value = buffer(2).putShort((short) 0);
			break;
		case CENTER_FREQ:
			value = buffer(4).putInt((BAND_RANGES[arg][0] + BAND_RANGES[arg][1]) / 2);
			break;
		case BAND_FREQ_RANGE:
			value = buffer(8).putInt(BAND_RANGES[arg][0]).putInt(BAND_RANGES[arg][1]);
			break;
		case CURRENT_PRESET:
			value = buffer(2).putShort((short) 3);
			break;
		case NUM_OF_PRESETS:
			value = buffer(2).putShort((short) PRESETS.length);
			break;
		case PRESET_NAME:
			value = buffer(PRESETS[arg].length() + 1).put(PRESETS[arg].getBytes()).put((byte) 0);
			break;
		case PROPERTIES:
			value = buffer(4 + 2 * BANDS).putShort(get_short(CURRENT_PRESET, -1)).putShort(BANDS);
			for (int band = 0; band < BANDS; band++)
				value.putShort(get_short(BAND_LEVEL, band));
			break;
		default:
			return super.getDefaultParameter(key);
		}
		value.rewind();
		return Optional.of(value);
	}

	/** A preset sets its band levels too */
	@Implementation
	@Override
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		int status = super.native_setParameter(psize, param, vsize, value);
		ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
		if (key.getInt(0) == CURRENT_PRESET) {
			int preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
			for (int band = 0; band < BANDS; band++)
				super.native_setParameter(8, buffer(8).putInt(BAND_LEVEL).putInt(band).array(), 2,
						buffer(2).putShort(PRESET_LEVELS[preset][band]).array());
		}
		return status;
	}

	/** A short parameter as it now stands, set or default */
	private short get_short(int param, int arg) {
		byte[] key = arg < 0 ? buffer(4).putInt(param).array() : buffer(8).putInt(param).putInt(arg).array();
		byte[] value = new byte[2];
		native_getParameter(key.length, key, value.length, value);
		return ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
	}
}
