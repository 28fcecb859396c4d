/*
 * Fragment that inflates a layout holding a progress bar and exposes that bar through a public
 * field for its host to show or update; the field stays null until onCreateView has run.
 */
package com.solrotix.radio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solrotix.radio.R;

public class ProgressFragment extends Fragment
{
	private static final String TAG = "ProgressFragment";
	
	public ProgressBar mProgressIndicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_progress_indicator, container, false);
		mProgressIndicator = (ProgressBar)view.findViewById(R.id.progress_indicator);
		
		return view;
	}
	
	
}
