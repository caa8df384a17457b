/*
 * Holds the text view of one help menu row, styled at construction; setHelpItem must be called
 * before bindView.
 */
package com.cysario.baconreader.adapters;

import android.view.View;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;

public class HelpHolder {

	private HelpSupportAdapter.HelpSupport item;
	private TextView textView;
	
	public HelpHolder(View v) {
		textView = (TextView)v.findViewById(R.id.textView);
		ThemeHelper.applyRobotoMedium(textView);
		ThemeHelper.applyFontSize(textView);
	}
	
	public void setHelpItem(HelpSupportAdapter.HelpSupport item) {
		this.item = item;
	}
	
	public void bindView() {
		textView.setText(item.name);
	}
	
	
}
