/*
 * Passes a metadata fetch result for one item to the activity's showTrackInfo; failures of type -3
 * or -1 store the html in the activity.
 */
package com.lorvedex.maherzain;

final class TrackItemListener implements MetadataFetchTask.AudioItemListener {

	final AudioItem item;
	final Audio526200 activity;
	
	TrackItemListener(Audio526200 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onFailure(String html, int failType) {
		// Any other fail type is ignored, so lastBadHtml keeps its earlier value.
		switch (failType) {
		case -3 :
		case -1 :
			// Keep the html that could not be handled
			activity.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onResult(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

}
