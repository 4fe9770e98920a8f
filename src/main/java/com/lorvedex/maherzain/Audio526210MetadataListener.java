package com.lorvedex.maherzain;

/**
 * Forwards metadata results for one item to its owner screen.
 */
final class Audio526210MetadataListener implements MetadataFetchTask.AudioItemListener {
	final Audio526210 owner;
	final AudioItem item;

	Audio526210MetadataListener(Audio526210 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onFailure(String html, int errorCode) {
		switch (errorCode) {
			// Only these two failure types keep the returned HTML; any other error code is
			// ignored.
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
