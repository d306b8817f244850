/*
 * Holds the state of one transfer: its URL, credentials, authentication type, target folder and
 * name, plus a status code, byte counts and a running speed estimate. A worker sets the length,
 * then sets the bytes downloaded over and over and calls progressUpdated. That call turns the
 * bytes and time since the previous sample into a speed, stored in a 100-slot ring whose positive
 * entries are averaged into bandWidth, and the time-left getters are derived from that average.
 * Setting STATUS_PROGRESS restarts the clock and clears the samples, and setStopped raises the
 * flag a running worker polls.
 */
package com.seldator.httpcommander.download;

import android.util.Log;

import com.seldator.httpcommander.Utils;
import com.seldator.httpcommander.auth.AuthType;
import com.seldator.httpcommander.ui.ConnectionsList;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class DownloadFileItem implements Comparable<DownloadFileItem> {
	
	/**
	 * Size of the speed-sample ring and the point where cnt wraps to 0.
	 */
	private static int BANWIDTH_AVARAGE_COUNT = 100; 

	protected static final String TAG = "DownloadFileItem";

	/**
	 * Status codes double as indexes into ConnectionsList.DOWNLOAD_STATUSES in getStringStatus,
	 * and a code with no entry there shows as entry 0.
	 */
	public static final int STATUS_READY = 0;

	public static final int STATUS_PROGRESS = 1;

	public static final int STATUS_COMPLETE = 2;

	public static final int STATUS_ERROR = 3;	
	
	public static final int STATUS_STOPPED = 4;

	protected int _status = STATUS_READY;

	private boolean _stopped = false;

	/**
	 * _lastByteProgressUpdated is the byte count at the last speed sample, and both
	 * progressUpdated and isProgressChangedEnough measure from it.
	 */
	protected long _length = 0, _bytesDownloaded = 0, _lastByteProgressUpdated;

	protected Date _downloadStartTime = new Date();

	protected boolean _selected = false;

	protected boolean silent = false;
	
	/**
	 * Wall-clock millis of the last speed sample, reset when the status becomes STATUS_PROGRESS.
	 */
	private long lastTime;

	private double readSinseLastTime = 0;
	/**
	 * Next slot of readSinseLastTimeArr to overwrite.
	 */
	private int cnt = 0;
	private String outputPath = null;
	private boolean run = false;
	protected String _type = "download";

	public boolean isDownload() {
		return _type.equalsIgnoreCase("download");
	}
	
	protected String _username, _password, _url, _id, _name;

	protected AuthType _authType;

	/**
	 * Plain concatenation, so any separator must already end outputPath, e.g. "/sdcard/Download/"
	 * plus "a.zip".
	 */
	public String getOutputPath() {
		return outputPath + name();
	}

	public AuthType authType() {
		return _authType;
	}

	public String userName() {
		return (_username != null && _username.indexOf("\\") > 0) ? _username.split("\\\\")[1] : _username;
	}

	public String domain()
	{
		// Text before the backslash, or "" when there is none, it comes first or there is no name.
		return (_username != null && _username.indexOf("\\") > 0) ? _username.split("\\\\")[0] : "";
	}
	
	public String password() {
		return _password;
	}

	public String id() {
		return _id;
	}

	public String name() {
		return _name;
	}

	public String url() {
		return _url;
	}

	public void setLength(long length) {
		_length = length;
	}

	public long length() {
		return _length;
	}

	public void setBytesDownloaded(long length) {
		_bytesDownloaded = length;
	}

	public long bytesDownloaded() {
		return _bytesDownloaded;
	}

	public void setDownloadStartTime(Date date) {
		_downloadStartTime = date;
		// Zeroed samples drop out of the average because only positive entries count. cnt keeps
		// its position.
		for(int i = 0; i < BANWIDTH_AVARAGE_COUNT; i++)
		{
			readSinseLastTimeArr[i] = 0;
		}
	}

	public Date downloadStartTime() {
		return _downloadStartTime;
	}

	public void setStopped(boolean stopped) {
		// Only a running item moves to STATUS_STOPPED, but the flag the download loop polls is set
		// in every case.
		if (status() == STATUS_PROGRESS) {
			setStatus(STATUS_STOPPED);
		}
		_stopped = stopped;
	}

	public boolean stopped() {
		return _stopped;
	}

	public void setSelected(boolean selected) {
		_selected = selected;
	}

	public boolean selected() {
		return _selected;
	}

	public void setStatus(int status) {
		// Entering STATUS_PROGRESS restarts timing, so the first speed sample measures from now.
		if (status == STATUS_PROGRESS) {
			setDownloadStartTime(new Date(System.currentTimeMillis()));
			lastTime = System.currentTimeMillis();
		}
		_status = status;
	}

	public int status() {
		return _status;
	}

	public String getStringStatus() {
		return (status() >= 0 && status() < ConnectionsList.DOWNLOAD_STATUSES.length)
				? ConnectionsList.DOWNLOAD_STATUSES[status()]
				: ConnectionsList.DOWNLOAD_STATUSES[0];
	}

	public boolean inProgress() {
		return status() == STATUS_PROGRESS;
	}

	public int progress() {
		// E.g. 512 of 2048 bytes gives 25. A zero length gives 0.
		return (int) ((_length != 0) ? (((double) _bytesDownloaded) / ((double) _length)) * 100 : 0);
	}

	public void progressUpdated() {
		// A sample needs more than 100 ms since the last one, or any elapsed time for download
		// items. E.g. 50000 bytes in 250 ms stores 200000 bytes per second.
		long readed = _bytesDownloaded - _lastByteProgressUpdated;
		long elapsedTime = System.currentTimeMillis() - lastTime;
		if (elapsedTime > 100 || (isDownload() && elapsedTime > 0))
		{
			Log.v(TAG, "progressUpdated bytes " + readed + "/"+ length() + " with " + elapsedTime);
			setReadSinseLastTime(readed / ((double)elapsedTime/1000));
			lastTime = System.currentTimeMillis();
			// Moving the baseline makes the next sample and the next isProgressChangedEnough check
			// count only new bytes.
			_lastByteProgressUpdated = _bytesDownloaded;

		}
	}

	private double[] readSinseLastTimeArr;
	
	// Stores the latest speed sample and averages all positive samples
	private void setReadSinseLastTime(double countbytes) {
		
		readSinseLastTimeArr[cnt] = countbytes;
		Log.v(TAG, "setReadSinseLastTime " + countbytes + " per second");

		cnt++;

		// After slot 99 the next write goes to slot 0, so the average covers at most the latest
		// 100 samples.
		if (cnt > BANWIDTH_AVARAGE_COUNT - 1)
			cnt = 0;
		this.readSinseLastTime = 0;
		int k = 0;
		for (int i = 0; i < BANWIDTH_AVARAGE_COUNT; i++)
			if (readSinseLastTimeArr[i] > 0) {
				this.readSinseLastTime += readSinseLastTimeArr[i];
				k++;
			}
		if (k != 0)
			this.readSinseLastTime = this.readSinseLastTime / k;
		else
			this.readSinseLastTime = 0;

		Log.v(TAG, "readSinseLastTime is " + this.readSinseLastTime + " per second");
	}

	public double bandWidth() {
		return readSinseLastTime;
	}

	public double getHoursLeft() {
		// Whole hours, because the long cast truncates: 3725 seconds gives 1.
		return (long) getSecondsLeft() / 60 / 60;
	}

	public double getMinLeft() {
		// Minutes left after removing whole hours: 3725 seconds gives (3725 - 3600) / 60 = 2.
		return (long) (getSecondsLeft() - getHoursLeft() * 60 * 60) / 60;
	}

	public double getSecLeft() {
		if (bandWidth() > 0 && length() > 0) {
			// Seconds within the current minute, with bandwidth truncated to a long first: 3725
			// seconds left gives 5.
			return (length() - _bytesDownloaded) / (long) bandWidth() % 60;

		}
		return 0;
	}

	private double getSecondsLeft()
	{
		if (bandWidth() > 0 && length() > 0) {
			// E.g. 1000000 bytes left at 200000 bytes per second gives 5. It gives 0 while speed
			// or length is not positive.
			return (length() - _bytesDownloaded) / (long) bandWidth();
		}
		return 0;
	}

	public boolean isProgressChangedEnough() {
		if (_length > 0) {
			// True once more than 1% of the length has arrived since the last speed sample, e.g.
			// 150 new bytes of 10000 is 1.5%. A length of 0 or -1 always gives false.
			return (((double) _bytesDownloaded - _lastByteProgressUpdated) / ((double) _length)) * 100 > 1d;
		} else {
			return false;
		}
	}

	public boolean isSilent() {
		return silent;
	}

	public boolean isExists() {
		File file = new File(getOutputPath());
		return file.exists();
	}

	public void setRunAfterDownload(boolean run) {
		this.run = run;
	}

	public boolean getRun() {
		return run;
	}

	private String message;

	/**
	 * Each item gets a random UUID as its id, and a null or empty name is taken from the URL. The
	 * sample ring is allocated here, before any status change clears it.
	 */
	public DownloadFileItem(String url, String username, String password, AuthType authType, String outputPath,
			boolean silent, String name) {
		_username = username;
		_password = password;
		_authType = authType;
		_url = url;
		this.outputPath = outputPath;
		this.silent = silent;

		_id = UUID.randomUUID().toString();
		_name = (name == null || name.isEmpty()) ? Utils.getFileNameFromUrl(_url) : name;
		readSinseLastTimeArr = new double[BANWIDTH_AVARAGE_COUNT];
	}

	@Override
	public int compareTo(DownloadFileItem another) {
		// Download items sort before the rest, and items of the same kind compare equal.
		if (this.isDownload() != another.isDownload())
			return this.isDownload() ? -1 : 1;
		else
			return 0;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
