/*
 * Binds one rule to a checkbox and reports checking as that rule and unchecking as null to the
 * adapter's listener.
 */
package com.cysario.baconreader.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cysario.baconreader.R;
import com.cysario.baconreader.reddit.Rule;

public class ReportReasonHolder {
	private CheckBox checkbox;
	private ReportReasonAdapter.OnSelectReasonListener onSelectReasonListener;
	
	public ReportReasonHolder(View parent, final ReportReasonAdapter.OnSelectReasonListener onSelectReasonListener) {
		this.onSelectReasonListener = onSelectReasonListener;
		checkbox = (CheckBox) parent.findViewById(R.id.checkbox);
	}
	
	public void updateView(Object item, boolean isSelected) {
		final Rule rule = (Rule) item;
		
		// Detached first so setting the checked state for a recycled row does not fire onSelect
		// with the old rule.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(isSelected);
		checkbox.setText(rule.shortName);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// null tells the listener that no reason is chosen.
				onSelectReasonListener.onSelect(isChecked ? rule : null);
			}
		});
		
	}
	
	public static int getResourceId() {
		return R.layout.item_report_reason;
	}
}
