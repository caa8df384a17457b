/*
 * Supplies the rows of the help and support menu as fixed entries, each with a type code and a
 * label. refresh rebuilds the list and is run by the constructor: "Send Logs" leads only when
 * diagnostics are on, and "Ad Choices" is added only for users without pro. Each row is shown
 * through a HelpHolder kept in the view's tag.
 */
package com.cysario.baconreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.R;
import com.cysario.baconreader.ads.billing.PurchaseHandler;

import java.util.ArrayList;

public class HelpSupportAdapter extends BaseAdapter {

	public static final int TYPE_HELP = 			1;
	public static final int TYPE_ABOUT_CYSARIO = 	4;
	public static final int TYPE_PRIVACY_POLICY = 	5;
	public static final int TYPE_TERMS_OF_SERVICE = 6;
	public static final int TYPE_SEND_LOGS = 		7;
	public static final int TYPE_AD_CHOICE =		8;
	public static final int TYPE_DEVICE_IDENTIFIER = 9;
	
	private Context context;
	
	private ArrayList<HelpSupport> list = new ArrayList<HelpSupport>();
	/**
	 * Starts from the app's diagnostics flag; setSendLogs changes it but the list only shows the
	 * change after the next refresh.
	 */
	private boolean sendLogs = false;
	
	public HelpSupportAdapter(Context context) {
		this.context = context;
		this.sendLogs = BaconReader.diagnostics;
		refresh();
	}
	
	public void refresh() {
		list.clear();
		
		if (sendLogs) list.add(new HelpSupport(TYPE_SEND_LOGS, "Send Logs" ));
		
		list.add(new HelpSupport(TYPE_HELP, "BaconReader FAQs"));
		list.add(new HelpSupport(TYPE_ABOUT_CYSARIO, "About CysaRio"));
		list.add(new HelpSupport(TYPE_PRIVACY_POLICY, "Privacy policy"));
		list.add(new HelpSupport(TYPE_TERMS_OF_SERVICE, "Terms of service"));
		list.add(new HelpSupport(TYPE_DEVICE_IDENTIFIER, "Device Identifier"));
		if (!PurchaseHandler.getInstance(context).isPro()) list.add(new HelpSupport(TYPE_AD_CHOICE, "Ad Choices"));
		
		
		notifyDataSetChanged();
	}
		
	public void setSendLogs(boolean enabled) {
		sendLogs = enabled;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HelpSupport getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; callers tell rows apart by position or by the item's type.
		return 0;
	}

	@Override 
	public View getView(int position, View v, ViewGroup parent) {
		
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_holder, null);
			HelpHolder h = new HelpHolder(v);			
			v.setTag(h);
		}
		
		HelpHolder h = (HelpHolder) v.getTag();
		h.setHelpItem(getItem(position));
		h.bindView();
				
		return v;
	}
	
	
	/**
	 * A menu entry: type is one of the TYPE_ constants above and name is the label shown.
	 */
	public static class HelpSupport {
		public final int type;
		public final String name;
		
		public HelpSupport(int type, String name) {
			this.type = type;
			this.name = name;
		}
	}

}
