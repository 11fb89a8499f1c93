/*
 * Counts down the ad data's timeout one step per second by reposting itself on the ad view's
 * handler. Each unpaused step decrements the count and refreshes the top bar, and reaching zero or
 * below calls onTimedOut without reposting. While paused it keeps ticking without counting, and
 * stop makes the next pending run return at once.
 */
package ru.raltevio.android;

class RalteVioTimer implements Runnable {
	private static final String TAG = "RalteVioTimer";
	private static final boolean LOCAL_LOGV = false;
	private final RalteVioData mAdsData;
	private final RalteVioView mAdView;
	private boolean mIsStopped;
	private int mTimeLeft = -1;
	private boolean isPaused;

	public RalteVioTimer(RalteVioView view, RalteVioData data) {
		mAdView = view;
		mAdsData = data;
		mTimeLeft = mAdsData.getTimeOut();
	}

	void start() {
		tick();
	}

	private void tick() {
		mAdView.postDelayed(this, 1000);
	}

	void stop() {
		mIsStopped = true;
	}

	public void setPaused(boolean paused) {
		this.isPaused = paused;		
	}

	public int getTimeLeft() {
		return mTimeLeft;
	}

	@Override
	public void run() {
		if (mIsStopped)
			return;

		if (!isPaused) {
			--mTimeLeft;
			mAdView.updateTopBar();
		}

		if (mTimeLeft > 0) {
			tick();
		} else {
			mAdView.onTimedOut();
		}
	}
}
