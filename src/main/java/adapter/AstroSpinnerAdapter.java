package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.ZodiacSign;

/**
 * Spinner of the zodiac signs: row i is ZodiacSign.values()[i], shown by name with its date range
 * (the given item text) underneath; the blank NONE row shows nothing.
 */
public class AstroSpinnerAdapter extends ArrayAdapter<String> {

    public AstroSpinnerAdapter(Context context, int resource, String[] dateRanges) {
        super(context, resource, dateRanges);
    }

    private View bind(int position, View view) {
        TextView text = (TextView) view;
        ZodiacSign sign = ZodiacSign.values()[position];
        text.setText(sign == ZodiacSign.NONE ? "" : sign + "\n" + getItem(position));
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }
}
