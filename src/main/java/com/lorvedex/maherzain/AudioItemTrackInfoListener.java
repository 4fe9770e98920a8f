/*
 * Passes a metadata fetch outcome for one AudioItem back to Audio526201: results go to
 * showTrackInfo, and failures may keep their HTML.
 */
package com.lorvedex.maherzain;

/*
 * Listener receiving the stream info or fetched content for an AudioItem.
 */
final class AudioItemTrackInfoListener implements MetadataFetchTask.AudioItemListener
{
	final Audio526201 audio;
	final AudioItem item;

	AudioItemTrackInfoListener(final Audio526201 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFailure(final String html, final int errorCode)
	{
		switch (errorCode)
		{
		// Only error codes -3 and -1 store the HTML in lastHtml; any other code is ignored.
		case -3:
		case -1:
		{
			audio.lastHtml = html;

			break;
		}
		}
	}

	@Override
	public final void onResult(final StreamInfo streamInfo)
	{
		audio.showTrackInfo(item, streamInfo);
	}
}
