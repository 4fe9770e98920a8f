/*
 * Forwards fetched stream info to audio.showTrackInfo; on failure, error types -3 and -1 save the
 * link in audio.lastBadHtml, and other types are ignored.
 */
package com.lorvedex.maherzain;

final class Audio526204MetadataListener implements MetadataFetchTask.AudioItemListener {
	final Audio526204 audio;
	final AudioItem item;

	Audio526204MetadataListener(Audio526204 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onFailure(String htmlLink, int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			audio.lastBadHtml = htmlLink;
			break;
		}
	}
}
