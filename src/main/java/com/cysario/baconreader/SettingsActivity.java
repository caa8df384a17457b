/*
 * Shows settings as a section menu plus a section fragment: side by side on tablets, with sections
 * pushed onto the back stack on phones. openedSection records the open section, is saved to the
 * bundle under "menu", and is reopened by createUI. The starting intent is reused as the result,
 * and sections add boolean flags to it through addResultExtra. Picker results are written to
 * Preferences, and the open section is then refreshed.
 */
package com.cysario.baconreader;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.Utils;

public class SettingsActivity extends ToolbarActivity {

	public static final String TAG = "Settings";
	private SettingsFragment currentFragment;
	// only used for tablets
	private SettingsMenuFragment menuFragment;
	/**
	 * -1 means no section is open; tablets treat it as section 0.
	 */
	private int openedSection = -1;
	private static boolean tabletUI;
	private Intent resultIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null skips fragment restoration, so createUI can rebuild the fragments from
		// openedSection alone.
		super.onCreate(null);
		
		// init variables that we don't want reset on recreation
		if (savedInstanceState != null)
			openedSection = savedInstanceState.getInt("menu");
		
		createUI();
		
		if (getIntent() != null)
			resultIntent = getIntent();
		else
			resultIntent = new Intent();
		
		// Extras added later by addResultExtra go onto this same intent object.
		setResult(RESULT_OK, resultIntent);
	}
	
	public void createUI() {
		tabletUI = Utils.showTabletDesign(this);
		
		final FragmentManager fragmentManager = getSupportFragmentManager();
		
		// in case the user rotated the screen while in a subsetting
		int backCount = fragmentManager.getBackStackEntryCount();
		// Pops the entries left by the previous configuration so the rebuilt layout starts from an
		// empty back stack.
		for(int i = 0; i < backCount; i++) {
		    int backId = getSupportFragmentManager().getBackStackEntryAt(i).getId();
		    fragmentManager.popBackStack(backId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		currentFragment = tabletUI ? SettingsFragment.newInstance(0, tabletUI) : null;
		
		if (tabletUI) {
			setContentView(R.layout.activity_settings_tablet);
			openedSection = openedSection == -1 ? 0 : openedSection;
			// Only the tablet branch sets the menuFragment field; the phone branch uses a local
			// variable, so clearViews acts only on tablets.
			menuFragment = SettingsMenuFragment.newInstance(tabletUI, openedSection);
			fragmentManager.beginTransaction().replace(R.id.settings_menu_fragment_container, menuFragment)
			.replace(R.id.settings_fragment_container, currentFragment).commit();
		} else {
			setContentView(R.layout.activity_settings);
			SettingsMenuFragment menuFragment = SettingsMenuFragment.newInstance(tabletUI, openedSection);
			fragmentManager.beginTransaction().replace(R.id.settings_fragment_container, menuFragment).commit();
		}
		
		fragmentManager.addOnBackStackChangedListener(
			new FragmentManager.OnBackStackChangedListener() {
				public void onBackStackChanged() {
					// When a phone pops its last section, onBackStackEmpty resets the title and
					// clears currentFragment.
					if (fragmentManager.getBackStackEntryCount() == 0) onBackStackEmpty();
				}
			}
		);
		
		createToolbar();
		
		// reopen the last opened section
		if (openedSection >= 0)
			openFragment(openedSection);
			
		if (currentFragment == null || tabletUI)
			setToolbarTitle("Settings");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("menu", openedSection);
	}
	
	public void openFragment(int fragmentTag) {
		openedSection = fragmentTag;
		// fragmentTag indexes SettingsFragment.sectionTitles, so it must be a valid section index.
		currentFragment = SettingsFragment.newInstance(fragmentTag, tabletUI);
		if (!tabletUI)
			setToolbarTitle(SettingsFragment.sectionTitles[fragmentTag]);
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// only addToBackStack on phones
		if (!tabletUI)
			fragmentTransaction.addToBackStack(null);
		
		fragmentTransaction.replace(R.id.settings_fragment_container, currentFragment);
		fragmentTransaction.commit();
	}
	
	public void onBackStackEmpty() {
		if (!tabletUI)
			setToolbarTitle("Settings");
		
		currentFragment = null;
	}
	
	public void addResultExtra(String extraName, boolean result) {
		resultIntent.putExtra(extraName, result);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 10213 && resultCode == RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A picked "silent" choice arrives as a null URI and is stored as null.
			Preferences.setRingtone(uri == null ? null : uri.toString());
		}
		// 10227 is the image storage folder picker: keep the grant and remember the folder.
		if (requestCode == 10227 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Preferences.setStorageUri(data.getData());
			Preferences.setStorageImage(ExtensionHelperKt.getDisplayStorageLocation(data.getData()));
		}
		
		// Runs after any result so the open section shows the new values.
		if (currentFragment != null)
			currentFragment.update();
	}
	
	@Override
	protected boolean onReturnButton() {
		// Returns true when it popped a phone section, and false when there is nothing to pop or
		// on tablets.
		if (!tabletUI && getSupportFragmentManager().getBackStackEntryCount() != 0) {
			getSupportFragmentManager().popBackStackImmediate();
			return true;
		}
		
		return false;
	}
	
	public void clearViews() {
		if (menuFragment != null)
			menuFragment.initAdapter();
	}
}
