/*
 * Shows live progress of the media upgrade run by Scanners and hands off to the vault when it
 * finishes. The fragment registers itself as the upgrade listener in onAttach, onCreateView and
 * onResume. Each callback builds a Runnable and posts it through the time view, so UI work runs on
 * the main thread and only once the view exists. The runnable updates the step text, an
 * estimated-time readout and the activity's action-bar progress, and uses the visible flag to
 * avoid repeating visibility changes on the time container.
 */
package com.zaldavio.vault.welcome.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.vault.welcome.WelcomeActivity;

public class UpgradeProgressFragment extends PageFragment implements Scanners.UpgradeProgressListener
{
	public static final String TAG = "UpgradeProgressFragment";
	private View timeContainer;
	private TextView currentStep;
	private TextView time;
	private TextView timeUnitsLabel;
	/**
	 * Mirrors whether timeContainer is currently shown; only the update runnable, on the main
	 * thread, changes it.
	 */
	private boolean visible = false;

	public static UpgradeProgressFragment newInstance(int totalPages)
	{
		UpgradeProgressFragment instance = new UpgradeProgressFragment();

		Bundle args = PageFragment.buildBundle(R.string.upgrading, totalPages, totalPages - 1, true);
		instance.setArguments(args);

		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Starts indeterminate because no counts are known yet; the first update switches the bar
		// to determinate.
		getActivity().setProgressBarVisibility(true);
		getActivity().setProgressBarIndeterminate(true);

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_upgrade_progress, container, false);

		currentStep = (TextView) view.findViewById(R.id.currentStep);
		time = (TextView) view.findViewById(R.id.time);
		timeUnitsLabel = (TextView) view.findViewById(R.id.timeUnitsLabel);
		timeContainer = view.findViewById(R.id.timeContainer);

		Scanners.registerUpgradeProgressListener(this);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Scanners.registerUpgradeProgressListener(this);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Scanners.registerUpgradeProgressListener(this);
	}

	@Override
	public void onUpdateProgress(final int step, final int totalItems, final int completedItems, final int estimatedSecondsRemaining)
	{
		Runnable updateUi = new Runnable()
		{
			@Override
			public void run()
			{
				final WelcomeActivity activity = (WelcomeActivity) getActivity();
				if (activity != null)
				{
					switch (step)
					{
						case STEP_SCANNING:
							if (visible)
							{
								timeContainer.setVisibility(View.GONE);
								visible = false;
							}
							break;
						case STEP_MOVING:
							currentStep.setText(R.string.version_upgrade_import_step_moving_files);
							break;
						case STEP_IMPORTING:
							currentStep.setText(R.string.importing_old_media);
							// Estimates below one second hide the readout, e.g. 0 while importing
							// begins.
							if (estimatedSecondsRemaining < 1)
							{
								// Not ready yet to display, likely starting to process
								if (visible)
								{
									timeContainer.setVisibility(View.GONE);
									visible = false;
								}
							}
							else
							{
								if (!visible)
								{
									timeContainer.setVisibility(View.VISIBLE);
									visible = true;
								}
								// Under two minutes shows seconds, e.g. 90 gives "90" seconds;
								// otherwise it shows whole minutes, truncated by integer division,
								// e.g. 150 gives "2" minutes.
								if (estimatedSecondsRemaining < 120)
								{
									time.setText("" + estimatedSecondsRemaining);
									timeUnitsLabel.setText(R.string.seconds);
								}
								else
								{
									time.setText("" + (estimatedSecondsRemaining / 60));
									timeUnitsLabel.setText(R.string.minutes);
								}
							}

							break;
						case STEP_COMPLETE:
							// The subtitle and progress updates below still run after this call.
							activity.openVaulty();
							break;
						default:
							break;
					}

					activity.setSupportProgressBarIndeterminate(false);
					activity.getSupportActionBar().setSubtitle(completedItems + "/" + totalItems);
					// Scales the completed fraction to the bar's 0 to 10000 range, e.g. 3 of 12
					// items gives 2500.
					activity.setSupportProgress((int) (completedItems / (float) totalItems * 10000.0F));
				}
			}
		};

		// time is null until onCreateView inflates the layout, so updates arriving earlier are
		// dropped rather than posted.
		if (time != null)
		{
			time.post(updateUi);
		}
	}
}
