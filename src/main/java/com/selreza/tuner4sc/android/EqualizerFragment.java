/*
 * Runs a full-screen equalizer dialog with up to seven band sliders, a bass boost bar, a preset
 * spinner and an on/off switch, all backed by the private "settings" SharedPreferences and by the
 * host Tuner activity. onAttach takes the Tuner, onCreate opens the prefs and the editor, and
 * onCreateView binds the views, restores state and attaches the listeners. Each later change
 * writes prefs first and then asks the Tuner to reapply the equalizer. Band levels are stored as
 * lvl_i and the user's own curve as user_lvl_i, alongside BB_level, equalizer_on_off and
 * last_preset. Analytics hits are sent only when Allowing_Usage was set.
 */
package com.selreza.tuner4sc.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Equalizer Fragment Class
 */
public class EqualizerFragment extends DialogFragment {
	/**
	 * Host activity, cast in onAttach; it supplies band data, receives every change and is cleared
	 * on detach.
	 */
	Tuner tuner;
	Spinner spnr_preset;
	ArrayList<String> presets;
	private CompoundButton TB_equaliser_on_off;
	Horizontal_Seek[] HS_levels;
	private SeekBar SB_BaseBoost;
	/**
	 * Band count reported by the Tuner; if the call throws, the previous value stays.
	 */
	int num_sliders;
	/**
	 * Size of the view arrays, so every loop over bands is also capped here.
	 */
	static final int MAX_SLIDERS = 7;
	private RelativeLayout[] RL_levels_holder;
	private TextView[] TV_levels;
	private TextView min_level;
	private TextView max_level;
	private Button close;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	private boolean usage_allowed = false;
	
	
	
	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host activity is not a Tuner.
		tuner = (Tuner)activity;
		super.onAttach(activity);
	}	

	@Override
	public void onDetach() {
		// Saves the spinner position so onCreateView can restore it next time; this needs the view
		// to have been created so that spnr_preset and editor are set.
		int last_pos = spnr_preset.getSelectedItemPosition();
		editor.putInt("last_preset", last_pos);
		editor.commit();
		
		tuner = null;
		super.onDetach();
	}
	
	@Override
	public void onStart() {
		// The screen view is sent only when the Allowing_Usage preference read in onCreate is
		// true.
		if(usage_allowed) {
			Tracker tracker = ((MyApplication)this.getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName(getClass().getSimpleName());
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
		super.onStart();
	}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_equalizer, null);
		
		RL_levels_holder = new RelativeLayout[MAX_SLIDERS];
		TV_levels = new TextView[MAX_SLIDERS];
		HS_levels = new Horizontal_Seek[MAX_SLIDERS];
	
		close = (Button) view.findViewById(R.id.btn_close);
		
		TB_equaliser_on_off = (CompoundButton) view.findViewById(R.id.sw_buttom_eq_settings);
		// The switch has one of two ids; the bottom id is tried first and the top id is used when
		// the bottom one is absent.
		if(TB_equaliser_on_off == null)
			TB_equaliser_on_off = (CompoundButton) view.findViewById(R.id.sw_top_eq_settings);
		
		SB_BaseBoost = (SeekBar) view.findViewById(R.id.sb_eq_fragment_base_Boost_level);
		
		RL_levels_holder[0] = (RelativeLayout) view.findViewById(R.id.rl_eq_fragment_level_holder1);
		HS_levels[0] = (Horizontal_Seek) view.findViewById(R.id.hseek_eq_fragment_level1);
		TV_levels[0] = (TextView) view.findViewById(R.id.tv_eq_fragment_level1_hz);

		RL_levels_holder[1] = (RelativeLayout) view.findViewById(R.id.rl_eq_fragment_level_holder2);
		HS_levels[1] = (Horizontal_Seek) view.findViewById(R.id.hseek_eq_fragment_level2);
		TV_levels[1] = (TextView) view.findViewById(R.id.tv_eq_fragment_level2_hz);

		RL_levels_holder[2] = (RelativeLayout) view.findViewById(R.id.rl_eq_fragment_level_holder3);
		HS_levels[2] = (Horizontal_Seek) view.findViewById(R.id.hseek_eq_fragment_level3);
		TV_levels[2] = (TextView) view.findViewById(R.id.tv_eq_fragment_level3_hz);

		RL_levels_holder[3] = (RelativeLayout) view.findViewById(R.id.rl_eq_fragment_level_holder4);
		HS_levels[3] = (Horizontal_Seek) view.findViewById(R.id.hseek_eq_fragment_level4);
		TV_levels[3] = (TextView) view.findViewById(R.id.tv_eq_fragment_level4_hz);

		RL_levels_holder[4] = (RelativeLayout) view.findViewById(R.id.rl_eq_fragment_level_holder5);
		HS_levels[4] = (Horizontal_Seek) view.findViewById(R.id.hseek_eq_fragment_level5);
		TV_levels[4] = (TextView) view.findViewById(R.id.tv_eq_fragment_level5_hz);

		RL_levels_holder[5] = (RelativeLayout) view.findViewById(R.id.rl_eq_fragment_level_holder6);
		HS_levels[5] = (Horizontal_Seek) view.findViewById(R.id.hseek_eq_fragment_level6);
		TV_levels[5] = (TextView) view.findViewById(R.id.tv_eq_fragment_level6_hz);
		
		RL_levels_holder[6] = (RelativeLayout) view.findViewById(R.id.rl_eq_fragment_level_holder7);
		HS_levels[6] = (Horizontal_Seek) view.findViewById(R.id.hseek_eq_fragment_level7);
		TV_levels[6] = (TextView) view.findViewById(R.id.tv_eq_fragment_level7_hz);

		min_level = (TextView) view.findViewById(R.id.tv_eq_fragment_min_db_label);
		max_level = (TextView) view.findViewById(R.id.tv_eq_fragment_max_db_label);
		
		
		
		
		spnr_preset = (Spinner) view.findViewById(R.id.sp_eq_fragment_equalizer_presets);
		
		presets = tuner.get_presets();
		// User preset is kept as the last entry, and both spinner_selector and the slider listener
		// rely on that last index.
		if(!presets.contains("User preset")) presets.add("User preset");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, presets);
		
		spnr_preset.setAdapter(dataAdapter);
		spnr_preset.setOnItemSelectedListener(spinner_selector);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tuner.onEqualizerClosed();
			}
		});

		
		
		
		// Decides below whether the controls start enabled or disabled.
		equalizer_state = tuner.get_equalizer_state();

		// The default 0 selects the first preset, and passing false sets the selection without
		// animation.
		int last_pos = prefs.getInt("last_preset", 0);
		spnr_preset.setSelection(last_pos, false);

		update_levels();
		update_BaseBooster();
		
		// Both branches re-run the updates after toggling. equalizer_off forces the bass bar to 1,
		// and update_BaseBooster restores a stored BB_level only while the switch is on.
		if(equalizer_state) {
			equalizer_on();
			update_BaseBooster();
			update_levels();
		} else {
			equalizer_off();
			update_BaseBooster();
			update_levels();
		}

		SB_BaseBoost.setOnSeekBarChangeListener(BaseBooster_levels_changed);
		// The switch is also forced on from prefs, and its listener is attached only after this,
		// so none of the setChecked calls above write prefs or send events.
		if(prefs!=null && prefs.contains("equalizer_on_off") && prefs.getBoolean("equalizer_on_off", false)) {
			TB_equaliser_on_off.setChecked(true);
		}
		TB_equaliser_on_off.setOnCheckedChangeListener(equalizer_state_changed);
		
		return view;
	}

	
	
	
	//==== Updates ====
	CompoundButton.OnCheckedChangeListener equalizer_state_changed = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				equalizer_on();
				editor.putBoolean("equalizer_on_off", true);
				editor.commit();
				send_ga("Equalizer","Equalizer On","");
			} else {
				equalizer_off();
				editor.putBoolean("equalizer_on_off", false);
				editor.commit();
				send_ga("Equalizer","Equalizer Off","");
			}
			// Both branches refresh the sliders and the bass bar, then the Tuner applies the new
			// state; a failure there is only logged.
			update_levels();
			update_BaseBooster();
			try {
				tuner.update_equalizer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Acts on release only; progress changes while dragging are ignored.
	 */
	SeekBar.OnSeekBarChangeListener equalizer_levels_changed = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// update current listening equalizer
			int lmin = tuner.get_min_level();
			// Maps progress 0..100 onto the Tuner's level range: with min -1500 and max 1500,
			// progress 75 gives 3000*75/100-1500 = 750.
			int level = (tuner.get_max_level() - tuner.get_min_level()) * seekBar.getProgress() / 100 + lmin;
			String details = "";
			for(int i=0; i<num_sliders && i<MAX_SLIDERS; i++) {
				// Only the dragged slider, matched by view id, gets its lvl_i written, but the
				// loop saves every slider's position as user_lvl_i, so the whole curve becomes the
				// user preset.
				if(HS_levels[i].getId() == seekBar.getId()) {
					editor.putInt("lvl_"+i, level);
					editor.commit();
					details += ", lvl_"+i+"="+level;
				}
				int pos = HS_levels[i].getProgress();
				int save_pos = tuner.get_min_level() + (tuner.get_max_level() - tuner.get_min_level()) * pos / 100;
				editor.putInt("user_lvl_"+i, save_pos);
				editor.commit();
			}
			// The listener is detached while the spinner moves to the last entry, User preset, so
			// the move does not run spinner_selector and reload lvl_i from user_lvl_i.
			spnr_preset.setOnItemSelectedListener(null);
			spnr_preset.setSelection(presets.size()-1, false);
			update_levels();
			try {
				tuner.update_equalizer();
			} catch (Exception e) {
				e.printStackTrace();
			}
			spnr_preset.setOnItemSelectedListener(spinner_selector);
			// Drops the leading ", " added before each entry; with no slider matched there is none.
			if(details.length() > 0) details=details.substring(2);
			send_ga("Equalizer values",details,"");
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	SeekBar.OnSeekBarChangeListener BaseBooster_levels_changed = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// update current listening equalizer
			editor.putInt("BB_level", seekBar.getProgress());
			editor.commit();
			update_BaseBooster();
			try {
				tuner.update_equalizer();
			} catch (Exception e) {
				e.printStackTrace();
			}
			send_ga("Equalizer BaseBooster","BB_level="+seekBar.getProgress(),"");
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	private boolean equalizer_state = false;
	/**
	 * Does nothing while the equalizer_on_off pref is off or missing.
	 */
	AdapterView.OnItemSelectedListener spinner_selector = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
			if(prefs!=null && prefs.contains("equalizer_on_off") && prefs.getBoolean("equalizer_on_off", false)) {
				// equalizer on
				if(position >= presets.size()-1) {
					for(int i=0; i<num_sliders; i++) {
						int save_pos = prefs.getInt("user_lvl_"+i, 0);
						editor.putInt("lvl_"+i, save_pos);
						editor.commit();
					}
					update_levels();
					try {
						tuner.update_equalizer();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					tuner.set_preset(position);
					update_levels();
				}
				send_ga("Equalizer Preset","Selected="+presets.get(position),"");
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	//===================
	
	final void update_levels() {
		try {
			num_sliders = tuner.get_num_sliders();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Holders past the band count are hidden; with a count of 0 nothing is hidden.
		if(num_sliders > 0) {
			for(int i=num_sliders; i<MAX_SLIDERS; i++) {
				RL_levels_holder[i].setVisibility(View.GONE);
			}
		}
	
		// Levels are in hundredths of a dB, so -1500 shows as -15dB; integer division drops any
		// fraction.
		min_level.setText(tuner.get_min_level()/100+"dB");
		max_level.setText(tuner.get_max_level()/100+"dB");
		int[] freqs = tuner.get_freqs();
		// Null when no lvl_0 is stored, in which case the sliders keep their current positions.
		ArrayList<Integer> levels = get_levels();
		for(int i=0; i<num_sliders && i<MAX_SLIDERS; i++) {

			TV_levels[i].setText(String.valueOf(freqs[i]));
			if(levels!=null && i<levels.size()) {
				int lvl = levels.get(i);
				// Reverses the slider mapping, centred on 50: with range -1500..1500, a level of
				// 750 gives 100*750/3000 = 25, plus 50 = 75.
				lvl = 100 * lvl / (tuner.get_max_level()-tuner.get_min_level());
				lvl += 50; 
				HS_levels[i].setMax(0);
				HS_levels[i].setMax(100);
				HS_levels[i].setProgress(lvl);
				HS_levels[i].updateThumb();
				// The listener is attached here only to sliders that got a stored level;
				// equalizer_on attaches it to all of them.
				HS_levels[i].setOnSeekBarChangeListener(equalizer_levels_changed);
			}
		}
		
	}
	
	final void update_BaseBooster() {
		// With no stored level, or with the switch off, the bar shows 1 and its enabled state is
		// left unchanged.
		if(prefs.contains("BB_level") && TB_equaliser_on_off.isChecked()) {
			int lvl = prefs.getInt("BB_level", 0);
			SB_BaseBoost.setEnabled(true);
			SB_BaseBoost.setMax(100);
			SB_BaseBoost.setProgress(lvl);
		} else {
			SB_BaseBoost.setMax(100);
			SB_BaseBoost.setProgress(1);
		}
	}
	
	/**
	 * Disables all seven sliders regardless of band count, pins the bass bar to 1 and locks the
	 * spinner; stored values are not touched.
	 */
	final void equalizer_off() {
		TB_equaliser_on_off.setChecked(false);
		SB_BaseBoost.setMax(100);
		SB_BaseBoost.setProgress(1);
		SB_BaseBoost.setEnabled(false);
		
		for(int i=0; i<MAX_SLIDERS; i++) {
			HS_levels[i].setMax(100);
			HS_levels[i].setEnabled(false);
			RL_levels_holder[i].setEnabled(false);
		}

		spnr_preset.setEnabled(false);
		
	}
	
	/**
	 * Re-enables the controls but leaves the bass progress to update_BaseBooster, which callers
	 * run next.
	 */
	final void equalizer_on() {
		TB_equaliser_on_off.setChecked(true);
		SB_BaseBoost.setEnabled(true);
		for(int i=0; i<MAX_SLIDERS; i++) {
			RL_levels_holder[i].setEnabled(true);
			HS_levels[i].setEnabled(true);
			HS_levels[i].setOnSeekBarChangeListener(equalizer_levels_changed);
		}
		
		spnr_preset.setEnabled(true);
		
	}	

    /**
     * Callback interface for equalizer closed
     */
    public interface onEqualizerClose {
    	public void onEqualizerClosed();
    }	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so it is in place when the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    	super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		usage_allowed = prefs.getBoolean("Allowing_Usage", false);

		try {
			// tuner is already set here because onAttach runs before onCreate.
			num_sliders = tuner.get_num_sliders();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	private ArrayList<Integer> get_levels() {
		ArrayList<Integer> ret = null;
		// A missing lvl_0 means no levels were ever stored; later missing keys are skipped, so the
		// list can be shorter than num_sliders.
		if(prefs.contains("lvl_0")) {
			ret = new ArrayList<Integer>();
			try {
				num_sliders = tuner.get_num_sliders();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(int i=0; i<num_sliders && i<MAX_SLIDERS; i++) {
				if(prefs.contains("lvl_"+i)) ret.add(prefs.getInt("lvl_"+i, 0));
			}
		}
		return ret;
	}
	
	final void send_ga(String cat, String act, String lab) {
		// Events are sent only when usage was allowed; every call in this class passes an empty
		// label.
		if(usage_allowed) {
			Tracker tracker = ((MyApplication)this.getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
			tracker.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(act).setLabel(lab).build());
		}
	}
	
}
