/*
 * Builds a dialog with a line chart of recent daily stats from DayStatsTracker: answered counts
 * (labelled Helped), thanks received and gifts received. onCreateDialog only inflates the layout
 * and adds an OK button. The chart is filled in onStart, once the dialog's view exists, so each
 * start rebuilds the data. Days sit on the x axis relative to the latest one, which is at 0 and is
 * labelled Now.
 */
package co.ralvovel.ralvovel.ui.questions.answer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.R;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.cache.DayStatsTracker;

import app.data.Stat;

import java.util.ArrayList;
import java.util.List;

public class DialogQuestionStats extends DialogFragment {

    @Keep
    public DialogQuestionStats() {}

    /**
     * Shared by the three data sets so that point labels show whole numbers, e.g. 3.0 is drawn as
     * 3.
     */
    private ValueFormatter createValueFormatter() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) Math.floor(value));
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_question_stats, null);
        builder.setView(view)
                .setNegativeButton(R.string.ok, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        int midTextColor = getContext().getColor(R.color.midTextColor);
        int accentColor = getContext().getColor(R.color.colorAccent);
        // Found through getDialog(), which onCreateDialog has built by the time onStart runs.
        LineChart mChart = getDialog().findViewById(R.id.chart);
        mChart.getDescription().setEnabled(false);

        // Touch is off and both y axes are hidden, so the chart is read-only and values appear
        // only as point labels.
        mChart.setTouchEnabled(false);
        mChart.setDrawGridBackground(false);

        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);

        mChart.getLegend().setTextColor(midTextColor);
        mChart.getLegend().setTextSize(12);
        mChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        mChart.getLegend().setXEntrySpace(22);

        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setTextColor(midTextColor);
        mChart.getXAxis().setTextSize(12);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Only the latest day's x, exactly 0, reads Now; earlier days show their negative
                // offset, e.g. -2 for two days back.
                if (value == 0f) {
                    return "Now";
                }
                return String.valueOf((int) Math.floor(value));
            }
        });

        List<Stat> stats = DayStatsTracker.getInstance().getRecentStats();

        List<Entry> answers = new ArrayList<>();
        for (int i = 0; i < stats.size(); i++) {
            // x = i - size + 1 puts the oldest of, e.g., 7 stats at -6 and the newest at 0. The
            // other two sets reuse the same positions, so their points line up per day.
            answers.add(new Entry(i - stats.size() + 1, stats.get(i).answered));
        }
        LineDataSet answerSet = new LineDataSet(answers, "Helped");
        answerSet.setColor(midTextColor);
        answerSet.setValueTextColor(midTextColor);
        answerSet.setValueTextSize(12);
        answerSet.setCircleColor(midTextColor);
        answerSet.setDrawCircleHole(false);
        answerSet.setCircleRadius(4f);
        answerSet.setValueFormatter(createValueFormatter());
        answerSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        List<Entry> thanks = new ArrayList<>();
        for (int i = 0; i < stats.size(); i++) {
            thanks.add(new Entry(i - stats.size() + 1, stats.get(i).thumbUps));
        }
        LineDataSet thankSet = new LineDataSet(thanks, "Thanks Received");
        thankSet.setColor(accentColor);
        thankSet.setValueTextColor(accentColor);
        thankSet.setValueTextSize(12);
        thankSet.setCircleColor(accentColor);
        thankSet.setDrawCircleHole(false);
        thankSet.setCircleRadius(4f);
        thankSet.setValueFormatter(createValueFormatter());
        thankSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        List<Entry> gifts = new ArrayList<>();
        for (int i = 0; i < stats.size(); i++) {
            gifts.add(new Entry(i - stats.size() + 1, stats.get(i).gifts));
        }
        LineDataSet giftSet = new LineDataSet(gifts, "Gifts Received");
        // The gift line uses a fixed ARGB literal instead of a theme colour resource.
        giftSet.setColor(0xFFFF00FF);
        giftSet.setValueTextColor(0xFFFF00FF);
        giftSet.setValueTextSize(12);
        giftSet.setCircleColor(0xFFFF00FF);
        giftSet.setDrawCircleHole(false);
        giftSet.setCircleRadius(4f);
        giftSet.setValueFormatter(createValueFormatter());
        giftSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(answerSet);
        dataSets.add(thankSet);
        dataSets.add(giftSet);

        LineData data = new LineData(dataSets);
        mChart.setData(data);

        // The bounds match the entry positions, e.g. -6 to 0 for 7 stats, and forcing a label
        // count equal to the size puts one label on each day.
        mChart.getXAxis().setAxisMinimum(stats.size() * -1 + 1);
        mChart.getXAxis().setAxisMaximum(0);
        mChart.getXAxis().setLabelCount(stats.size(), true);

        mChart.invalidate();
        // invalidate redraws with the new data, then both axes animate in over 1000 ms.
        mChart.animateXY(1000, 1000, Easing.EaseOutQuad);
    }
}
