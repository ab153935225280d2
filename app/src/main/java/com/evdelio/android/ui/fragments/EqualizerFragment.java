/*
 * Lets the user control the shared Player equalizer with an enable switch, a preset picker, one
 * seek bar per band drawn as a line chart, and knobs for bass strength and reverb. onCreateView
 * copies the current settings into the controls, attaches listeners that write changes back
 * through the Equalizer setters, and then calls applySettings. Band levels are shifted by
 * minBandLevel into bandValues, which the seek bars and the chart both use. The constructor sizes
 * presetNames from the equalizer, so Player's equalizer must exist before the fragment is built.
 * onAttach must bind the activity before onCreateView uses it to resolve view ids.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Equalizer;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.ui.views.RotaryKnob;
import com.evdelio.android.util.Log;

public class EqualizerFragment extends Fragment
        implements SingleChoiceListDialogFragment.SingleChoiceListDialogListener {

    /**
     * Set by bindActivity during onAttach. It supplies the package name for id lookups and is the
     * context for the error Toast.
     */
    private BaseActivity activity;

    SwitchMaterial enabledSwitch;
    AppCompatButton presetButton;
    LineChartView chartView;
    /**
     * Entries are filled only for bands whose bandLevelN id resolves; the rest stay null.
     */
    SeekBar[] bandSeekBars = new SeekBar[Equalizer.BAND_COUNT];
    TextView[] bandLabels = new TextView[Equalizer.BAND_COUNT];
    RotaryKnob bassKnob;
    RotaryKnob virtualizerKnob;
    LineSet lineSet;

    String[] presetNames;

    protected AppSession session = AppSession.getInstance();
    /**
     * Band levels minus minBandLevel, so they start at 0. The seek bars and the chart points share
     * these values.
     */
    float[] bandValues;


    public EqualizerFragment(){
        // Slot 0 holds the "none" entry, so there is one more name than the device has presets;
        // this runs at construction and needs Player's equalizer to exist already.
        this.presetNames = new String[this.getEqualizer().getPresetCount() + 1];
        this.bandValues = new float[Equalizer.BAND_COUNT];
    }

    private Equalizer getEqualizer(){
        return Player.getInstance().equalizer;
    }

    /**
     * A failed cast is only logged, and the activity field keeps its previous value.
     */
    protected void bindActivity(Context activity){
        try{
            this.activity = (BaseActivity)activity;
        }
        catch(ClassCastException ex){
            Log.errorWithThrowable("Error casting activity reference", ex);
        }
    }

    private void showPresetDialog(){
        // The dialog starts with item 0 selected. The tag given here is the one onItemSelected
        // checks for.
        SingleChoiceListDialogFragment dialog = SingleChoiceListDialogFragment.createWithItemArray(getString(R.string.select_list), 0, presetNames, this);
        dialog.show(getParentFragmentManager(), "presetDialog");
    }

    @Override
    public void onItemSelected(SingleChoiceListDialogFragment dialog, int index) {
        Log.debug("Item selected: " + index);

        if(dialog.getTag().equals("presetDialog")){
            short preset = (short) index;

            // The stored preset is updated before the index 0 check, so choosing "none" is still
            // recorded.
            this.getEqualizer().preset = preset;
            // Index 0 only records "none"; the bands keep their current levels.
            if (index != 0) {
                try {
                    getEqualizer().setPreset(preset);

                    // Each setProgress call fires the band listener with fromUser false. The
                    // listener writes the level back and redraws without resetting the preset.
                    for (short i = 0; i < Equalizer.BAND_COUNT; i++) {
                        // Seek bars and chart run from 0, so levels are shifted by minBandLevel;
                        // e.g. range -1500..1500 with level 300 gives 1800.
                        bandSeekBars[i]
                                .setProgress(getEqualizer().getBandLevel(i)
                                        - getEqualizer().minBandLevel);
                        bandValues[i] = getEqualizer().getBandLevel(i)
                                - getEqualizer().minBandLevel;
                    }


                    presetButton.setText(presetNames[index]);
                    //refresh the chart
                    lineSet.updateValues(bandValues);
                    chartView.notifyDataUpdate();

                } catch (Exception ex) {
                    // Any failure while applying the preset only shows a toast; bars already moved
                    // keep their new positions.
                    Toast.makeText(activity, "Error while updating Equalizer", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binding happens only in this overload; the deprecated Activity overload just forwards to
        // super.
        bindActivity(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);

        enabledSwitch = view.findViewById(R.id.enabledSwitch);
        chartView = view.findViewById(R.id.chart);
        presetButton = view.findViewById(R.id.presetButton);
        bassKnob = view.findViewById(R.id.bassKnob);
        virtualizerKnob = view.findViewById(R.id.virtKnob);
        Group equalizerGroup = view.findViewById(R.id.equalizerGroup);
        TextView equalizerUnavailableBox = view.findViewById(R.id.textEqualizerUnavailable);

        // Equalizer availability decides whether the switch is usable. It also decides whether the
        // controls group or the unavailable message is shown.
        enabledSwitch.setEnabled(this.getEqualizer().isAvailable());

        equalizerGroup.setVisibility(this.getEqualizer().isAvailable() == true ? View.VISIBLE : View.GONE);
        equalizerUnavailableBox.setVisibility(this.getEqualizer().isAvailable() == false ? View.VISIBLE : View.GONE);


        enabledSwitch.setChecked(this.getEqualizer().isEnabled());

        // Each toggle is written straight to the equalizer, with no confirmation step.
        enabledSwitch.setOnCheckedChangeListener((v, b) -> {
            this.getEqualizer().setEnabled(b);
        });

        presetButton.setOnClickListener((v) -> {
            this.showPresetDialog();
        });

        // Index 0 is "none", matching setPreset where 0 means no device preset.
        presetNames[0] = getString(R.string.none);

        // presetNames is one longer than the preset count, so device presets 0..count-1 fill slots
        // 1..count. For example, 5 presets fill slots 1..5.
        for (short i = 0; i < presetNames.length - 1; i++)
            presetNames[i + 1] = this.getEqualizer().getPresetName((short) i);

        // Stored preset doubles as the index into presetNames, since both reserve slot 0 for
        // "none".
        presetButton.setText(presetNames[this.getEqualizer().preset]);

        bassKnob.setLabel("Bass");
        virtualizerKnob.setLabel("Virtualization");

        // Knob progress 0..19 maps to bass strength 0..1000; 500 becomes 9 by integer division.
        bassKnob.setProgress(this.getEqualizer().bassStrength * 19 / 1000);
        // Reverb preset 0..6 maps to knob 0..19; preset 3 becomes 9.
        virtualizerKnob.setProgress(this.getEqualizer().presetReverb * 19 / 6);

        bassKnob.setOnProgressChangedListener(progress -> {
            // 52.63158 is 1000/19, so progress 19 gives strength 1000.
            this.getEqualizer().setBassStrength((short) (progress * 52.63158f));
        });

        virtualizerKnob.setOnProgressChangedListener(progress -> {
            // Inverse of the mapping above; progress 10 becomes preset 3.
            this.getEqualizer().setPresetReverb((short) (progress * 6 / 19));
        });


        //Initialize Chart
        lineSet = new LineSet();

        for (short i = 0; i < Equalizer.BAND_COUNT; i++) {
            // Views are found by name (bandLevel0..bandLevel4); a missing id skips that band.
            int valueViewId = getResources().getIdentifier("bandLevel" + i, "id", activity.getPackageName());
            if (valueViewId != 0) {
                bandSeekBars[i] = (SeekBar) view.findViewById(valueViewId);

                // The bar's range is the span of the level range, so -1500..1500 gives a max of
                // 3000.
                bandSeekBars[i].setMax(this.getEqualizer().maxBandLevel
                        - this.getEqualizer().minBandLevel);

                bandSeekBars[i].setProgress(this.getEqualizer().bandLevels[i]
                        - this.getEqualizer().minBandLevel);

                // A final copy of the loop index is needed because the anonymous listener captures
                // it.
                final int priority = i;
                bandSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Moving a band by hand turns the preset back to "none" and refreshes its
                        // label; setProgress calls from code only update the level and chart.
                        getEqualizer().setBandLevel((short) priority,
                                (short) (getEqualizer().minBandLevel + progress));
                        if (fromUser) {
                            getEqualizer().setPreset((short) 0);
                            presetButton.setText(presetNames[getEqualizer().preset]);
                        }

                        // Seek bar progress is already in the shifted 0-based form, so it is
                        // stored unchanged.
                        bandValues[(short) priority] = progress;
                        lineSet.updateValues(bandValues);
                        chartView.notifyDataUpdate();
                    }
                });

                // Labels are looked up by name, the same way as the seek bars. Chart points are
                // added only for bands that have a label, in band order.
                int labelId = getResources().getIdentifier("bandLabel" + i, "id", activity.getPackageName());
                if (labelId != 0) {
                    bandLabels[i] = (TextView) view.findViewById(labelId);
                    // Center frequency is in milliHertz, so divide by 1000 for Hz.
                    bandLabels[i].setText((getEqualizer().getCenterFreq(i) / 1000) + " Hz");

                    // This initial shifted value comes from the equalizer's stored bandLevels
                    // array rather than getBandLevel.
                    bandValues[i] = getEqualizer().bandLevels[i] - getEqualizer().minBandLevel;
                    lineSet.addPoint(bandLabels[i].getText().toString(), bandValues[i]);
                }
            }
        }

        // Grid paint is passed to setGrid even though the grid type is NONE.
        Paint grid = new Paint();
        grid.setColor(Color.parseColor("#ffffff"));
        grid.setStrokeWidth(1.1f);

        lineSet.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryDark));
        lineSet.setSmooth(true);
        lineSet.setThickness(5.0f);

        // Axes and labels are hidden, so only the smoothed band curve is drawn.
        this.chartView.setXAxis(false);
        this.chartView.setYAxis(false);
        this.chartView.setXLabels(AxisController.LabelPosition.NONE);
        this.chartView.setYLabels(AxisController.LabelPosition.NONE);
        this.chartView.setGrid(ChartView.GridType.NONE,7, 10, grid);
        // Y range leaves a margin around the shifted band values in the chart.
        this.chartView.setAxisBorderValues(-300, 3300);

        // Clearing first makes lineSet the only data set in the chart.
        this.chartView.getData().clear();
        this.chartView.addData(lineSet);

        // Draws the chart once its data and styling are set.
        this.chartView.show();

        // Reapplies the stored settings after the listeners are in place so the effects match what
        // the controls show.
        this.getEqualizer().applySettings();

        return  view;
    }
}
