/*
 * Gathers the raw numbers of one speed test run and turns them into database column values. These
 * are per-server latency samples, cumulative download and upload byte counts with their elapsed
 * times, peak values and endpoint details. Callers feed it through the package-private record
 * methods, each of which appends a size or a time to paired lists. speedSamples turns those pairs
 * into per-interval rates, percentile reduces a list to a median or trimmed mean, and valueOf maps
 * each StatKey column to a value that fillValues writes in enum order. monitorType decides whether
 * upload figures come from the OS traffic lists or the buffer lists.
 */
package com.raltatia.datacollection.measurements.throughput;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementCallback;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.FieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

@SuppressWarnings("PMD.TooManyMethods")
public final class SpeedTestResult implements Measurement, MeasurementCallback
{
	/**
	 * Largest values passed to recordPeak for each TestType; they start at 0, so a negative peak
	 * is never kept.
	 */
	private int maxLatency;
	int downloadThreads;
	int uploadThreads;
	private int maxDownloadUnreliable;
	private int maxUploadUnreliable;
	String downloadIp = "";
	String uploadIp = "";
	String downloadHost = "";
	String cdnUrl = "";
	String uploadCdnUrl = "";
	String uploadHost = "";
	long downloadDuration;
	long downloadTts;
	long uploadDuration;
	long uploadBuffDuration;
	long uploadTts;
	/**
	 * Latency targets read by index 0 to 4 through the SP_HTTP_LAT_n columns; entries past index 4
	 * are never written, and a null list makes those columns null and bestLatency return -1.
	 */
	List<ServerSample> servers;
	/**
	 * Source of the SP_HTTP_LAT_C columns; while it is null every one of them is written as null.
	 */
	ServerSample currentServer;
	private long downloadedBytes;
	private long uploadedBytes;
	private long uploadedBuffBytes;
	int connectionCount;
	int threadLimit;
	/**
	 * Chooses which upload lists feed uploadSpeed and the SP_UL_SPEED, SP_UL_SPEED_TRIMMED,
	 * SP_UL_FILESIZES and SP_UL_TIMES columns; its code is stored as SP_UL_MONITOR_TYPE.
	 */
	MonitorType monitorType = MonitorType.OS_TRAFFIC;
	private final ArrayList<Float> latencySamples = new ArrayList<>();
	/**
	 * Each size list is paired index by index with its time list; speedSamples reads element i of
	 * both as one point, so sizes and times must be recorded in the same order and count.
	 */
	private final List<Long> downloadFileSizes = new ArrayList<>();
	private final List<Long> downloadTimes = new ArrayList<>();
	private final List<Long> uploadFileSizes = new ArrayList<>();
	private final List<Long> uploadTimes = new ArrayList<>();
	private final List<Long> uploadBuffFileSizes = new ArrayList<>();
	private final List<Long> uploadBuffTimes = new ArrayList<>();

	public boolean ready = false;
	/**
	 * Only ever cleared in this class: the upload time recorders reset speedStale and
	 * recordDownloadTime resets timeStale.
	 */
	public boolean speedStale = false;
	public boolean timeStale = false;

	public SpeedTestResult()
	{
		// -1 stays until the field is set elsewhere and is written out as SP_DL_TTS or SP_UL_TTS;
		// the two-argument constructor gets it by calling this().
		downloadTts = -1;
		uploadTts = -1;
	}

	public SpeedTestResult(int threadLimit, int connectionCount)
	{
		this();
		this.threadLimit = threadLimit;
		this.connectionCount = connectionCount;
	}

	enum MonitorType
	{
		SENT_TO_BUFFER_OR_REC_FROM_BUFFER(0), OS_TRAFFIC(1);
		final int code;

		MonitorType(int code)
		{
			this.code = code;
		}
	}

	// percentile 50 gives the median, any other value a mean trimmed by that percentage at both ends
	private static synchronized float percentile(List<Float> measurement, int percentile)
	{
		// An empty list gives 0 in either mode.
		float bestMetric = 0;
		if (measurement.isEmpty())
			return bestMetric;
		Object[] samples = measurement.toArray();
		int sampleSize = samples.length;
		// Sorting the array copy leaves the caller's list in its order; the Float elements sort
		// numerically.
		Arrays.sort(samples);
		if (percentile == 50)
		{
			// Example: 4 samples give medianIndex 2, so the median is the mean of sorted elements
			// 1 and 2; 5 samples take element 2 alone.
			int medianIndex = (int) Math.floor((float) sampleSize / 2);
			if (sampleSize % 2 == 0)
			{
				bestMetric = ((Float) samples[medianIndex - 1] + (Float) samples[medianIndex]) / 2;
			}
			else
			{
				bestMetric = (Float) samples[medianIndex];
			}
		}
		else
		{
			// Example with percentile 10: 20 samples give upper 2 and lower 18, so sorted elements
			// 2 to 17 (16 values) are averaged; with fewer than 10 samples upper is 0 and every
			// sample is averaged.
			int upper = (int) Math.floor((float) sampleSize * percentile / 100);
			int lower = sampleSize - upper;
			float trimmedAvg = 0;
			int counter = 0;
			for (int i = upper; i < lower; i++)
			{
				trimmedAvg += (Float) samples[i];
				counter++;
			}
			// counter stays 0 only when the trim removes every sample, which happens for a
			// percentile above 50.
			if (counter == 0)
			{
				bestMetric = 0;
			}
			else
			{
				bestMetric = trimmedAvg / counter;
			}
		}
		return bestMetric;
	}

	enum TestType
	{
		LATENCY, DOWNLOAD, UPLOAD
	}

	/**
	 * Keeps a running maximum per TestType; a value at or below the current peak leaves it
	 * unchanged.
	 */
	final void recordPeak(final int value, final TestType type)
	{
		switch (type)
		{
			case LATENCY:
				maxLatency = Math.max(maxLatency, value);
				break;
			case DOWNLOAD:
				maxDownloadUnreliable = Math.max(maxDownloadUnreliable, value);
				break;
			case UPLOAD:
				maxUploadUnreliable = Math.max(maxUploadUnreliable, value);
				break;
			default:
				break;
		}
	}

	/**
	 * Converts cumulative byte counts and their elapsed times into rates in bytes per time unit. A
	 * null element or an empty size list gives an empty result, and lists of unequal length are
	 * read only up to the shorter one.
	 */
	private static List<Float> speedSamples(final List<Long> bytes, final List<Long> timings)
	{
		final List<Float> result = new ArrayList<>();
		int length = bytes.size();
		if (bytes.contains(null) || timings.contains(null) || length == 0)
		{
			return result;
		}
		int timingsSize = timings.size();
		if (length != timingsSize)
		{
			length = Math.min(length, timingsSize);
		}
		if (length == 0)
		{
			return result;
		}
		// The first rate is measured from zero; a first time of 0 or less is skipped so nothing is
		// divided by zero.
		if (timings.get(0) > 0)
		{
			result.add((float) bytes.get(0) / timings.get(0));
		}
		if (length == 1)
		{
			return result;
		}

		// Baseline point for each interval rate, moved forward only when the time has advanced.
		long lastTimeRead = 0;
		long lastBytesRead = 0;
		float newBps;
		for (int i = 1; i < length; i++)
		{
			// check for double update
			if (timings.get(i) - timings.get(i - 1) > 0)
			{
				lastTimeRead = timings.get(i - 1);
				lastBytesRead = bytes.get(i - 1);
			}
			// Example: bytes [100, 300, 300] and times [10, 20, 20] give 10 first, then 200/10 =
			// 20 at i=1; at i=2 the time did not move, so the baseline stays at (10, 100) and the
			// rate is again 200/10 = 20 instead of a division by zero.
			newBps = ((float) (bytes.get(i) - lastBytesRead) / (timings.get(i) - lastTimeRead));
			result.add(newBps);
		}
		return result;
	}

	/**
	 * Maps a few exact URLs, and any URL containing one host, to a short CDN label; any other
	 * input, including the empty default of cdnUrl and uploadCdnUrl, gives "unknown".
	 */
	static String cdnName(String url)
	{
		if (url.equals("http://upload-bucket.storage.example"))
		{
			return "S3";
		}
		else if (url.equals("http://cdn-a.example"))
		{
			return "cloudfront";
		}
		else if (url.equals("http://google.com"))
		{
			return "google";
		}
		else if (url.equals("https://facebook.com"))
		{
			return "fb";
		}
		else if (url.equals("https://www.facebook.com"))
		{
			return "fb";
		}
		else if (url.equals("www.youtube.com"))
		{
			return "youtube";
		}
		else if (url.equals("http://cdn-b.example/data.zip"))
		{
			return "akamai";
		}
		else if (url.equals("http://cdn-c.example/data.zip"))
		{
			return "ggc";
		}
		else if (url.equals("http://cdn-d.example/data.zip"))
		{
			return "cloudfront";
		}
		else if (url.equals("http://cdn-e.example/100mb.bin"))
		{ return "akamai"; }
		else if (url.contains("cdn-f.example"))
		{ return "akamai"; }
		return "unknown";
	}

	/**
	 * Trimmed mean of the download interval rates with 10% dropped at each end, times 8 to turn
	 * bytes into bits, then rounded.
	 */
	public final long downloadSpeedTrimmed()
	{
		return Math.round(percentile(speedSamples(downloadFileSizes, downloadTimes), 10) * 8);
	}

	/**
	 * Returns -1 unless the latest duration for the chosen monitor type exceeds 50 and at least 4
	 * sizes were recorded; 10 or more sizes use the trimmed mean of interval rates, 4 to 9 the
	 * overall rate.
	 */
	public final long uploadSpeed()
	{
		long res;
		res = -1;
		if (monitorType == MonitorType.OS_TRAFFIC)
		{
			if (uploadDuration > 50)
			{
				// Reliable
				if (uploadFileSizes.size() >= 10)
				{
					res = uploadSpeedTrimmed();
				}
				else if (uploadFileSizes.size() > 3)
				{
					// Example: 1000 bytes over a duration of 100 give 8000 / 100 = 80; integer
					// division drops any remainder.
					res = (uploadedBytes * 8) / uploadDuration;
				}
			}
		}
		else
		{
			// Buffer branch applies the same thresholds to the buffer lists, totals and duration.
			if (uploadBuffDuration > 50)
			{
				// Reliable
				if (uploadBuffFileSizes.size() >= 10)
				{
					res = uploadSpeedTrimmedBuff();
				}
				else if (uploadBuffFileSizes.size() > 3)
				{
					res = (uploadedBuffBytes * 8) / uploadBuffDuration;
				}
			}
		}
		return res;
	}

	private long uploadSpeedTrimmed()
	{
		return Math.round(percentile(speedSamples(uploadFileSizes, uploadTimes), 10) * 8);
	}

	private long uploadSpeedTrimmedBuff()
	{
		return Math.round(percentile(speedSamples(uploadBuffFileSizes, uploadBuffTimes), 10) * 8);
	}

	/**
	 * The field holds the newest value while the list keeps every call; the latest duration and
	 * byte count are what SP_DL_SPEED divides.
	 */
	final synchronized void recordDownloadTime(long downloadDuration)
	{
		timeStale = false;
		this.downloadDuration = downloadDuration;
		downloadTimes.add(downloadDuration);
	}

	final synchronized void recordDownloadSize(long bytesRead)
	{
		downloadedBytes = bytesRead;
		downloadFileSizes.add(bytesRead);
	}

	final synchronized void recordUploadSize(long bytesSent)
	{
		uploadedBytes = bytesSent;
		uploadFileSizes.add(bytesSent);
	}

	final synchronized void recordUploadSizeBuff(long bytesSentBuff)
	{
		uploadedBuffBytes = bytesSentBuff;
		uploadBuffFileSizes.add(bytesSentBuff);
	}

	/**
	 * The duration set here is what uploadSpeed compares with 50 and what SP_UL_SPEED divides by.
	 */
	final synchronized void recordUploadTime(long uploadDuration)
	{
		this.uploadDuration = uploadDuration;
		uploadTimes.add(uploadDuration);
		speedStale = false;
	}

	final synchronized void recordUploadTimeBuff(long uploadBuffDuration)
	{
		this.uploadBuffDuration = uploadBuffDuration;
		uploadBuffTimes.add(uploadBuffDuration);
		speedStale = false;
	}

	/**
	 * Smallest positive median latency across all servers, rounded; -1 when there is no server
	 * list or no server has a positive median, and a server without samples has median 0 and is
	 * skipped.
	 */
	public final int bestLatency()
	{
		if (servers == null || servers.size() == 0)
		{
			return -1;
		}
		Float[] medians = new Float[servers.size()];
		for (int i = 0; i < servers.size(); i++)
		{
			medians[i] = percentile(servers.get(i).samples, 50);
		}
		float result = Float.MAX_VALUE;
		for (Float median : medians)
		{
			if (median != null && median < result && median > 0)
			{
				result = median;
			}
		}
		if (result == Float.MAX_VALUE)
		{
			result = -1;
		}
		return Math.round(result);
	}

	/**
	 * Iterating values() fixes the order in which columns are written. Each key carries the schema
	 * version returned by getMinVersion and the value class of its column.
	 */
	public enum StatKey implements ColumnSource
	{
		SP_HTTP_LAT_0_NAME(3001000, String.class), SP_HTTP_LAT_0_URL(3001000, String.class), SP_HTTP_LAT_0_MEAN(
				3001000,
				Float.class),
		SP_HTTP_LAT_0_MEDIAN(
				3006000,
				Float.class),
		SP_HTTP_LAT_0_SUCC(
				3001000,
				Float.class),
		SP_HTTP_LAT_0_MAX(3001000, Integer.class), SP_HTTP_LAT_0_MIN(3001000, Integer.class), SP_HTTP_LAT_0_FULL(
				3001000,
				JSONArray.class),
		SP_HTTP_LAT_0_NR(
				3001000,
				Integer.class), SP_HTTP_LAT_0_IP(3001000, String.class), SP_HTTP_LAT_0_HOST(
				3001000, String.class), SP_HTTP_LAT_1_NAME(3001000, String.class), SP_HTTP_LAT_1_URL(
				3001000,
				String.class),
		SP_HTTP_LAT_1_MEAN(
				3001000,
				Float.class),
		SP_HTTP_LAT_1_MEDIAN(
				3006000,
				Float.class),
		SP_HTTP_LAT_1_SUCC(
				3001000,
				Float.class),
		SP_HTTP_LAT_1_MAX(3001000, Integer.class), SP_HTTP_LAT_1_MIN(3001000, Integer.class), SP_HTTP_LAT_1_FULL(
				3001000,
				JSONArray.class),
		SP_HTTP_LAT_1_NR(
				3001000,
				Integer.class), SP_HTTP_LAT_1_IP(3001000, String.class), SP_HTTP_LAT_1_HOST(
				3001000, String.class), SP_HTTP_LAT_2_NAME(3001000, String.class), SP_HTTP_LAT_2_URL(
				3001000,
				String.class),
		SP_HTTP_LAT_2_MEAN(
				3001000,
				Float.class),
		SP_HTTP_LAT_2_MEDIAN(
				3006000,
				Float.class),
		SP_HTTP_LAT_2_SUCC(
				3001000,
				Float.class),
		SP_HTTP_LAT_2_MAX(3001000, Integer.class), SP_HTTP_LAT_2_MIN(3001000, Integer.class), SP_HTTP_LAT_2_FULL(
				3001000,
				JSONArray.class),
		SP_HTTP_LAT_2_NR(
				3001000,
				Integer.class), SP_HTTP_LAT_2_IP(3001000, String.class), SP_HTTP_LAT_2_HOST(
				3001000, String.class), SP_HTTP_LAT_3_NAME(3001000, String.class), SP_HTTP_LAT_3_URL(
				3001000,
				String.class),
		SP_HTTP_LAT_3_MEAN(
				3001000,
				Float.class),
		SP_HTTP_LAT_3_MEDIAN(
				3006000,
				Float.class),
		SP_HTTP_LAT_3_SUCC(
				3001000,
				Float.class),
		SP_HTTP_LAT_3_MAX(3001000, Integer.class), SP_HTTP_LAT_3_MIN(3001000, Integer.class), SP_HTTP_LAT_3_FULL(
				3001000,
				JSONArray.class),
		SP_HTTP_LAT_3_NR(
				3001000,
				Integer.class), SP_HTTP_LAT_3_IP(3001000, String.class), SP_HTTP_LAT_3_HOST(
				3001000, String.class), SP_HTTP_LAT_4_NAME(3001000, String.class), SP_HTTP_LAT_4_URL(
				3001000,
				String.class),
		SP_HTTP_LAT_4_MEAN(
				3001000,
				Float.class),
		SP_HTTP_LAT_4_MEDIAN(
				3006000,
				Float.class),
		SP_HTTP_LAT_4_SUCC(
				3001000,
				Float.class),
		SP_HTTP_LAT_4_MAX(3001000, Integer.class), SP_HTTP_LAT_4_MIN(3001000, Integer.class), SP_HTTP_LAT_4_FULL(
				3001000,
				JSONArray.class),
		SP_HTTP_LAT_4_NR(
				3001000,
				Integer.class), SP_HTTP_LAT_4_IP(3001000, String.class), SP_HTTP_LAT_4_HOST(
				3001000, String.class), SP_HTTP_LAT_C_NAME(3001000, String.class), SP_HTTP_LAT_C_URL(
				3001000,
				String.class),
		SP_HTTP_LAT_C_MEAN(
				3001000,
				Float.class),
		SP_HTTP_LAT_C_MEDIAN(
				3006000,
				Float.class),
		SP_HTTP_LAT_C_SUCC(
				3001000,
				Float.class),
		SP_HTTP_LAT_C_MAX(3001000, Integer.class), SP_HTTP_LAT_C_MIN(3001000, Integer.class), SP_HTTP_LAT_C_FULL(
				3001000,
				JSONArray.class),
		SP_HTTP_LAT_C_NR(
				3001000,
				Integer.class), SP_HTTP_LAT_C_IP(3001000, String.class), SP_HTTP_LAT_C_HOST(
				3001000,
				String.class),
		SP_LAT_UNRELIABLE(3002000,
				Integer.class), SP_DL_TTS(3002000, Integer.class), SP_DL_SPEED(
				3000000, Double.class), SP_DL_SPEED_TRIMMED(
				3000000,
				Double.class),
		SP_DL_SIZE(3000000,
				Integer.class), SP_DL_TIME(3000000, Integer.class), SP_DL_FILESIZES(
				3001000,
				JSONArray.class), SP_DL_TIMES(3001000, JSONArray.class), SP_DL_THREADS(3000000,
				String.class),
		SP_DL_IP(3000000,
				String.class), SP_DL_HOST(3000000, String.class), SP_CDN(3000000,
				String.class), SP_DL_UNRELIABLE(
				3002000,
				Integer.class),
		SP_UL_TTS(3002000, Integer.class), SP_UL_SPEED(3000000, Double.class), SP_UL_SPEED_TRIMMED(3000000, Double.class),
		SP_UL_SPEED_BUFF(3018000,
				Double.class), SP_UL_SPEED_TRIMMED_BUFF(3018000, Double.class), SP_UL_SIZE(3000000, Integer.class),
		SP_UL_TIME(
				3000000,
				Integer.class), SP_UL_FILESIZES(3001000, JSONArray.class), SP_UL_TIMES(3001000, JSONArray.class),
		SP_UL_THREADS(
				3000000,
				String.class),
		SP_UL_IP(3000000, String.class), SP_UL_HOST(3000000, String.class), SP_UL_CDN(3010000,
				String.class),
		SP_UL_UNRELIABLE(
				3002000,
				Integer.class),
		SP_UL_MONITOR_TYPE(3017000, Integer.class);
		final Class valueType;
		final int code;

		@Override
		public final Class getValueType()
		{
			return valueType;
		}

		StatKey(int code, Class valueType)
		{
			this.valueType = valueType;
			this.code = code;
		}

		@Override
		public final String getName()
		{
			return name();
		}

		@Override
		public final int getMinVersion()
		{
			return code;
		}
	}

	@Override
	public final ScheduleCondition.ConditionType getEmptySchedule()
	{
		return ScheduleCondition.ConditionType.EMPTY;
	}

	@SuppressWarnings({ "FeatureEnvy", "MethodWithMultipleReturnPoints", "OverlyComplexBooleanExpression",
			"BooleanExpressionComplexity" })
	private Object valueOf(ColumnSource column)
	{
		// Columns are resolved by their enum name: SP_HTTP_LAT_ keys are split into a server
		// selector and a suffix, and every other key goes to the switch below.
		String key = column.toString();
		if (key.startsWith("SP_HTTP_LAT_"))
		{
			ServerSample requestedServer = null;
			// _C_ selects currentServer instead of an indexed entry of servers.
			if (key.contains("_C_"))
			{
				requestedServer = currentServer;
			}
			else
			{
				// The index is the single digit between underscores, so SP_HTTP_LAT_3_MEAN selects
				// servers.get(3).
				Matcher matcher = Pattern.compile("_[0-9]_").matcher(key);
				Integer index = null;
				if (matcher.find())
				{
					index = Integer.parseInt(matcher.group(0).replace("_", ""));
				}
				// A missing or out-of-range index, or no server list, gives null for that column.
				if (index != null && servers != null && servers.size() > index)
				{
					requestedServer = servers.get(index);
				}
			}
			if (requestedServer == null)
			{
				return null;
			}
			else if (key.endsWith("NAME"))
			{
				return requestedServer.name;
			}
			else if (key.endsWith("URL"))
			{
				return requestedServer.url;
			}
			else if (key.endsWith("MEAN"))
			{
				return requestedServer.getMeanLatency();
			}
			else if (key.endsWith("MEDIAN"))
			{
				List<Float> myLatencies = requestedServer.samples;
				// Rounded to a whole number but returned as a Float to match the column type; -1
				// when there are no samples.
				float resultLatency = -1;
				if (!(myLatencies == null || myLatencies.size() == 0))
				{
					resultLatency = percentile(myLatencies, 50);
				}
				return (float) Math.round(resultLatency);
			}
			else if (key.endsWith("SUCC"))
			{
				// Share of samples above 0: for example [10, -1, 20, 0] gives 2 / 4 = 0.5, and an
				// empty list gives -1.
				float res = -1;
				List<Float> latencies = requestedServer.samples;
				if (latencies != null && !latencies.isEmpty())
				{
					float succ = 0;
					for (float nextLat : latencies)
					{
						succ = nextLat > 0 ? succ + 1 : succ;
					}
					res = succ / latencies.size();
				}
				return res;
			}
			else if (key.endsWith("MAX"))
			{
				// Largest sample rounded to an int, or -1 with no samples.
				return Math.round(requestedServer.samples == null || requestedServer.samples.size() == 0 ? -1
						: Collections
								.max(requestedServer.samples));
			}
			else if (key.endsWith("MIN"))
			{
				float min = -1;
				List<Float> latencies = requestedServer.samples;
				if (!(latencies == null || latencies.size() == 0))
				{
					// Starts at Float.MAX_VALUE so that any non-negative sample replaces it.
					// Negative samples are never taken; with none left, -1 is stored.
					min = Float.MAX_VALUE;
					for (float nextLat : latencies)
					{
						min = nextLat >= 0 && nextLat < min ? nextLat : min;
					}
				}
				return Math.round(min == Float.MAX_VALUE ? -1 : min);
			}
			else if (key.endsWith("FULL"))
			{
				return toJsonString(requestedServer.samples);
			}
			else if (key.endsWith("NR"))
			{
				// Counts every sample, including the non-positive ones that MEAN and SUCC treat as
				// failures.
				return requestedServer.samples.size();
			}
			else if (key.endsWith("IP"))
			{
				return requestedServer.ip;
			}
			else if (key.endsWith("HOST"))
			{
				return requestedServer.host;
			}
		}

		// The cast holds because both fill methods pass only StatKey values.
		switch ((StatKey) column)
		{
			case SP_LAT_UNRELIABLE:
				return maxLatency;
			case SP_DL_TTS:
				return downloadTts;
			case SP_DL_SPEED:
				// Overall download rate from the latest byte count and duration in bits per time
				// unit: for example 5000 bytes over 400 give 40000 / 400 = 100; a zero duration
				// gives -1.
				return downloadDuration == 0 ? -1 : (long) Math.round((downloadedBytes * 8) / (float) downloadDuration);
			case SP_DL_SPEED_TRIMMED:
				return downloadSpeedTrimmed();
			case SP_DL_SIZE:
				return downloadedBytes;
			case SP_DL_TIME:
				// Latest recorded download time, or null when none was recorded.
				return downloadTimes == null || downloadTimes.size() == 0
						? null : downloadTimes.get(downloadTimes.size() - 1);
			case SP_DL_FILESIZES:
				return toJsonString(downloadFileSizes);
			case SP_DL_TIMES:
				return toJsonString(downloadTimes);
			case SP_CDN:
				return cdnName(cdnUrl);
			case SP_DL_IP:
				return downloadIp;
			case SP_DL_HOST:
				return downloadHost;
			case SP_DL_THREADS:
				return downloadThreads;
			case SP_DL_UNRELIABLE:
				return maxDownloadUnreliable;
			case SP_UL_TTS:
				return uploadTts;
			case SP_UL_SPEED:
				// -1 when buffer monitoring is selected or the duration is 0, so only OS traffic
				// figures fill this column.
				return monitorType == MonitorType.OS_TRAFFIC && uploadDuration != 0 ? (long) Math
						.round((uploadedBytes * 8) / (float) uploadDuration)
						: -1;
			case SP_UL_SPEED_TRIMMED:
				return monitorType == MonitorType.OS_TRAFFIC ? uploadSpeedTrimmed() : -1;
			case SP_UL_SPEED_BUFF:
				// Unlike SP_UL_SPEED, the buffer rate is written whichever monitorType is chosen.
				return uploadBuffDuration != 0 ? (long) Math.round((uploadedBuffBytes * 8) / (float) uploadBuffDuration)
						: -1;
			case SP_UL_SPEED_TRIMMED_BUFF:
				return uploadSpeedTrimmedBuff();
			case SP_UL_SIZE:
				return uploadedBytes;
			case SP_UL_TIME:
				return uploadTimes == null || uploadTimes.size() == 0
						? null : uploadTimes.get(uploadTimes.size() - 1);
			case SP_UL_FILESIZES:
				// The lists follow monitorType, the same choice uploadSpeed makes.
				return toJsonString(monitorType == MonitorType.OS_TRAFFIC ? uploadFileSizes : uploadBuffFileSizes);
			case SP_UL_TIMES:
				return toJsonString(monitorType == MonitorType.OS_TRAFFIC ? uploadTimes : uploadBuffTimes);
			case SP_UL_IP:
				return uploadIp;
			case SP_UL_HOST:
				return uploadHost;
			case SP_UL_THREADS:
				return uploadThreads;
			case SP_UL_CDN:
				return cdnName(uploadCdnUrl);
			case SP_UL_UNRELIABLE:
				return maxUploadUnreliable;
			case SP_UL_MONITOR_TYPE:
				return monitorType.code;
			default:
				return null;
		}
	}

	/**
	 * Serializes a list as a JSON array string; if the list changes while JSONArray copies it, the
	 * ConcurrentModificationException is swallowed and an empty string is returned.
	 */
	private static String toJsonString(List list)
	{
		String jsonString = "";
		try
		{
			JSONArray arr = new JSONArray(list);
			jsonString = arr.toString();
		}
		catch (ConcurrentModificationException ignored)
		{
		}
		return jsonString;
	}

	@Override
	public final ContentValues fillValues(ContentValues values)
	{
		// One column per StatKey, named exactly after the constant, in declaration order.
		for (StatKey key : StatKey.values())
		{
			FieldUtil.putValue(values, key.getName(), valueOf(key));
		}
		return values;
	}

	@Override
	public final ContentValues fillValuesWithPrefix(ContentValues values, MeasurementType.ColumnSuffix suffix)
	{
		for (StatKey key : StatKey.values())
		{
			// Same columns as fillValues with the suffix text appended to each name, which keeps
			// differently suffixed results apart in one ContentValues.
			FieldUtil.putValue(values, key.getName() + suffix.suffix, valueOf(key));
		}
		return values;
	}

	static final class ServerSample
	{
		String url;
		String ip;
		String host;
		String name;
		/**
		 * A copy-on-write list lets valueOf and bestLatency iterate over a snapshot without a
		 * ConcurrentModificationException even if samples are appended meanwhile.
		 */
		final List<Float> samples = new CopyOnWriteArrayList<>();

		// mean of the positive samples, summed as whole numbers; -1 if there are none
		final float getMeanLatency()
		{
			long total = 0;
			long succ = 0;
			for (float i : samples)
			{
				if (i > 0)
				{
					// Example: samples [10.6, 20.7, -1] give total (long) 10.6 = 10, then (long)
					// (20.7 + 10) = 30, over 2 positives, so 15.0.
					total = (long) (i + total);
					succ++;
				}
			}
			return succ == 0 ? -1 : (float) total / succ;
		}
	}
}
