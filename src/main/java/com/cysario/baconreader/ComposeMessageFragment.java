/*
 * Fragment with only an empty public constructor and no behavior of its own.
 */
package com.cysario.baconreader;

import androidx.fragment.app.Fragment;

public class ComposeMessageFragment extends Fragment {
	public ComposeMessageFragment() {}
}
