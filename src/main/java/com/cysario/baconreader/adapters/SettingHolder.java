/*
 * Caches the child views of one settings row, styles its two text views once, and draws a Setting
 * and its boolean value onto them. A caller sets the setting, value and tablet flag, then calls
 * updateView. updateView only ever makes the checkbox and description visible. reset is what hides
 * them again, so a reused row can show a setting that has neither without keeping the previous
 * row's state.
 */
package com.cysario.baconreader.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;

public class SettingHolder
{
    public final View itemView;
    public final TextView text;
    public final TextView text2;
    public final CheckBox checkbox;
    public final View dividerView;
    public final View textContainer;

    private Setting setting;
    private boolean value;
    private boolean tabletUI;

    public SettingHolder(View itemView)
    {
        this.itemView = itemView;

        // findViewById returns null when the inflated layout lacks an id. text2, checkbox and
        // textContainer are null-checked before each use, so row layouts may leave them out.
        text = (TextView) itemView.findViewById(R.id.text);
        text2 = (TextView) itemView.findViewById(R.id.text2);
        checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        dividerView = itemView.findViewById(R.id.divider);
        textContainer = itemView.findViewById(R.id.textContainer);

        // Font face and size are applied once here rather than in updateView, so rebinding a row
        // does not restyle it.
        if (text != null)
        {
            ThemeHelper.applyRobotoMedium(text);
            ThemeHelper.applyFontSize(text);
        }
        
        if (text2 != null)
        {
            ThemeHelper.applyRobotoMedium(text2);
            ThemeHelper.applyFontSize(text2);
        }
    }

    public Setting getSetting()
    {
        return setting;
    }

    /**
     * Clears only the parts updateView shows conditionally. The title, divider and padding are
     * rewritten on every updateView call.
     */
    public void reset()
    {
        resetTextView(text2);

        if (checkbox != null)
        {
            checkbox.setVisibility(View.GONE);
        }
    }

    private void resetTextView(TextView textView)
    {
        if (textView != null)
        {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }
    }

    public void setSetting(Setting setting)
    {
        this.setting = setting;
    }

    public void setTabletUI(boolean isEnabled)
    {
        tabletUI = isEnabled;
    }

    /**
     * Greys out the whole row as well as each child, so the title, description and checkbox all
     * match the row's enabled state.
     */
    public void setEnabled(boolean enabled)
    {
        itemView.setEnabled(enabled);
        text.setEnabled(enabled);

        if (text2 != null)
        {
            text2.setEnabled(enabled);
        }

        if (checkbox != null)
        {
            checkbox.setEnabled(enabled);
        }
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }

    public void updateView()
    {
        // Shown only when both conditions hold. For example, tabletUI true with hasChildren false
        // gives VISIBLE, and hasChildren true gives GONE.
        dividerView.setVisibility(tabletUI && !setting.hasChildren ? View.VISIBLE : View.GONE); // 'left' divider
        text.setText(setting.title);

        if (textContainer != null)
        {
            // padding for settings sub item.
            int padding = (int) (setting.hasParent ? itemView.getContext().getResources().getDimension(R.dimen.side_offset) : 0);
            textContainer.setPadding(padding, 0, 0, 0);
        }

        // The value is applied before the checkbox is revealed.
        if (setting.checkbox)
        {
            checkbox.setChecked(value);
            checkbox.setVisibility(View.VISIBLE);
        }

        if (setting.description != null)
        {
            if (text2 != null)
            {
                text2.setVisibility(View.VISIBLE);
                text2.setText(setting.description);
            }
        }
    }
}
