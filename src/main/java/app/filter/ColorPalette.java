/*
 * Keeps the filter colors as a list of hex strings, loaded from the COLORS preference or from the
 * default_colors resource and saved back as one semicolon-joined string. showColorDialog opens an
 * HSV color editor whose OK, Delete and Cancel buttons are handled by separate listener classes;
 * these edit the list, save it and reopen the palette dialog. ColorAdapter draws each color as a
 * tinted circle and puts a checkmark on the selected one. The listeners share the public fields
 * selectedIndex, dialog, adapter and listener, and only listener is null-checked before use.
 */
package app.filter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.altanex.screenfilterpro.R;
import com.altanex.views.ColorPicker;

import java.util.ArrayList;
import java.util.Arrays;

public class ColorPalette {

    public interface ColorListener {

    }

    public ColorListener listener;

    public int selectedIndex;
    public AlertDialog dialog;

    public ArrayList<String> colors;
    public ColorAdapter adapter;

    public Context context;
    public SharedPreferences prefs;

    public ColorPalette(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("FILTER_PREFS", Context.MODE_PRIVATE);
        if (prefs.contains("COLORS")) {
            colors = new ArrayList<>(32);
            for (String s : prefs.getString("COLORS", "").split(";")) {
                colors.add(s);
            }
        } else {
            colors = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.default_colors)));
        }
    }

    public static void showColorDialog(ColorPalette manager, boolean isNewColor) {
        View contentView = LayoutInflater.from(manager.context).inflate(R.layout.dialog_custom_color_picker, null);
        ColorPicker picker = contentView.findViewById(R.id.customColorPicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
        // Non-pro users still get the editor, but the title carries the pro tag, and
        // ColorPickerOkListener and DeleteColorClickListener refuse to save.
        String title = manager.prefs.getBoolean("PRO", false) || manager.prefs.getBoolean("TRY_PRO", false)
                ? manager.context.getString(R.string.custom_color_title)
                : (manager.context.getString(R.string.custom_color_title) + manager.context.getString(R.string.pro_tag));
        builder.setTitle(title);
        builder.setView(contentView);

        builder.setPositiveButton(R.string.ok, new ColorPickerOkListener(manager, isNewColor, picker));

        builder.setNeutralButton(R.string.delete, new DeleteColorClickListener(manager));

        builder.setNegativeButton(R.string.cancel, new CancelClickListener(manager));

        float[] hsv = new float[3];
        // A new color starts as opaque white; an existing one starts from the stored string at
        // selectedIndex.
        String colorStr = isNewColor ? "#ffffffff" : manager.colors.get(manager.selectedIndex);
        Color.colorToHSV(Color.parseColor(colorStr), hsv);
        picker.hsv = hsv;

        // Dialog buttons exist only once the dialog is shown, so the delete button is enabled or
        // disabled after show().
        AlertDialog dialog = builder.create();
        dialog.show();

        // The last remaining color and a new color cannot be deleted
        if (isNewColor || manager.colors.size() == 1) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        } else {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        }
    }

    /**
     * Joins with ';' so the constructor's split restores the same list; the colors a, b, c become
     * "a;b;c". An empty list stores an empty string.
     */
    public static void saveColors(ColorPalette manager) {
        String colorsStr = "";
        if (!manager.colors.isEmpty()) {
            colorsStr = manager.colors.get(0);
            for (int i = 1; i < manager.colors.size(); i++) {
                colorsStr += (";" + manager.colors.get(i));
            }
        }
        manager.prefs.edit().putString("COLORS", colorsStr).apply();
    }

    /**
     * Reads the enclosing palette's colors, context and prefs directly, so the list must be
     * changed on the palette before notifyDataSetChanged is called.
     */
    public class ColorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ColorViewHolder holder;
            // Recycled views reuse the holder kept in their tag; only new views are inflated and
            // have their image views looked up.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.color_picker_item, parent, false);
                holder = new ColorViewHolder();
                holder.colorCircle = convertView.findViewById(R.id.color_circle);
                holder.checkmark = convertView.findViewById(R.id.color_checkmark);
                convertView.setTag(holder);
            } else {
                holder = (ColorViewHolder) convertView.getTag();
            }

            holder.colorCircle.setColorFilter(Color.parseColor(colors.get(position)));
            // SELECTED_COLOR is stored 1-based, so the default 10 puts the checkmark on position
            // 9.
            holder.checkmark.setVisibility(position == prefs
                    .getInt("SELECTED_COLOR", 10) - 1 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    public static class ColorViewHolder {

        public ImageView colorCircle;
        public ImageView checkmark;

    }

}
