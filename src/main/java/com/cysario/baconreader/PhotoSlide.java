/*
 * A dialog fragment that shows a post's media over a translucent black backdrop and hands loading
 * and display to PostMediaHandler. The Link comes from the "post" argument set by newInstance.
 * onCreateView starts the handler, and the pause, resume and destroy callbacks are forwarded to
 * it. A display error dismisses the dialog and passes the post to LinkHelper.onLink, while a tap
 * on the photo or outside a gif dismisses it. canShow accepts only URLs that ImageHelper can
 * resolve and that are not video.
 */
package com.cysario.baconreader;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cysario.baconreader.adapters.LinkHelper;
import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.reddit.Link;

public class PhotoSlide extends DialogFragment {
	
	private Link post;
	private LinkHelper linkHelper;
	private View view;
	
	PostMediaHandler mediaHandler;
	
	/**
	 * Turns handler events into dismissal; tap-driven closes allow state loss.
	 */
	PostMediaHandler.PostMediaListener postMediaListener = new PostMediaHandler.PostMediaListener() {

		@Override
		public void onDisplayedError() {
			// On a display error, the dialog closes and the post falls back to LinkHelper's normal
			// link handling.
			dismiss();
			if( linkHelper != null )
				linkHelper.onLink(post);
		}
		@Override
		public void onPhotoViewTap() {
			dismissAllowingStateLoss();
		}
		@Override
		public void onGifViewTapOutside() {
			dismissAllowingStateLoss();
		}
		
	};
	private FrameLayout root;
	private FrameLayout transparentOverlay;
	
	public static boolean canShow(String url){
		return ImageHelper.canResolve(url) && !ImageHelper.isVideo(url);
	}
	
	public static PhotoSlide newInstance(Link link){
		PhotoSlide ps = new PhotoSlide();
		Bundle args = new Bundle();
		args.putParcelable("post", link);
		ps.setArguments(args);
		return ps;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		view = inflater.inflate(R.layout.postmedia_include, container,false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// An alpha of 150 out of 255 makes the black backdrop about 59% opaque.
		ColorDrawable bg = new ColorDrawable(0xff000000);
		bg.setAlpha(150);
		getDialog().getWindow().setBackgroundDrawable(bg);
		post = getArguments().getParcelable("post");
		// Without a post, the bare view is returned and no handler is created.
		if( post == null )
			return view;
		linkHelper = new LinkHelper( getActivity() );
		// If the view is created again, the previous handler is destroyed so only one handler
		// runs.
		if( mediaHandler != null )
			mediaHandler.onDestroy();
		mediaHandler = new PostMediaHandler(getActivity(), post, 0, view, postMediaListener);
		mediaHandler.start();
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try{
			// When no dialog exists, showsDialog is turned off so the base class treats the
			// fragment as a plain view; exceptions from the base call are ignored.
			if (getDialog() == null)
		        setShowsDialog(false);
			super.onActivityCreated(savedInstanceState);
		}catch (Exception e) {
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int theme = Preferences.getTheme();
		// The style is set before super.onCreateDialog so the dialog is built with the theme from
		// Preferences.
		setStyle(DialogFragment.STYLE_NORMAL, theme);
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mediaHandler.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mediaHandler.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mediaHandler.onDestroy();
		if( root != null && transparentOverlay != null )
			root.removeView(transparentOverlay);
	}
	
}
