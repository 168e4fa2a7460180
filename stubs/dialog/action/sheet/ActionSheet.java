// Stand-in for the action-sheet dialog library (not served here; the app calls it under six names,
// among them the R8 name d.c.a.d): a list of options under a title, with a cancel button, shown as
// an android.app.AlertDialog. Choosing an option calls the listener with its text and index; cancel
// calls nothing.
package dialog.action.sheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import dialog.action.sheet.listener.OnItemSelectedListener;

public class ActionSheet {

    private final Context context;
    private final List<String> items;
    private String title, cancelText;
    private int titleColor, cancelColor, itemColor;
    private int titleFont, itemFont, cancelFont;

    public ActionSheet(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public ActionSheet setTitle(String title) {
        this.title = title;
        return this;
    }

    public ActionSheet setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public ActionSheet setTitleColor(int color) {
        titleColor = color;
        return this;
    }

    public ActionSheet setCancelColor(int color) {
        cancelColor = color;
        return this;
    }

    public ActionSheet setItemColor(int color) {
        itemColor = color;
        return this;
    }

    public ActionSheet setTitleFont(int fontRes) {
        titleFont = fontRes;
        return this;
    }

    public ActionSheet setItemFont(int fontRes) {
        itemFont = fontRes;
        return this;
    }

    public ActionSheet setCancelFont(int fontRes) {
        cancelFont = fontRes;
        return this;
    }

    public void show(final OnItemSelectedListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            TextView titleView = new TextView(context);
            int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(title);
            style(titleView, titleColor, font(titleFont));
            builder.setCustomTitle(titleView);
        }
        final Typeface itemTypeface = font(itemFont);
        builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                style(view, itemColor, itemTypeface);
                return view;
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onItemSelected(items.get(which), which);
            }
        });
        if (cancelText != null) builder.setNegativeButton(cancelText, null);
        AlertDialog dialog = builder.show();
        if (cancelText != null) style(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), cancelColor, font(cancelFont));
    }

    private Typeface font(int fontRes) {
        return fontRes != 0 ? ResourcesCompat.getFont(context, fontRes) : null;
    }

    private static void style(TextView view, int color, Typeface typeface) {
        if (color != 0) view.setTextColor(color);
        if (typeface != null) view.setTypeface(typeface);
    }
}
