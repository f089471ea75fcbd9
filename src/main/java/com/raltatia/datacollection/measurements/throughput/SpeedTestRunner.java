package com.raltatia.datacollection.measurements.throughput;

import com.raltatia.datacollection.util.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Runs one speed test: latency requests to each server, then a download and an upload over HTTP,
 * recording sizes and times into the SpeedTestResult and reporting each phase to the listener.
 * A server base, such as the SDK preference speed_test_server_url, replaces the servers below
 * with its paths latency, download and upload.
 */
public final class SpeedTestRunner
{
	public enum Phase
	{
		PING_RUNNING, DL_PREPARING, DL_STARTED, DL_RUNNING, UL_PREPARING, UL_STARTED, UL_RUNNING, JUST_COMPLETED;
		/**
		 * Set when this stage failed in the current run.
		 */
		public volatile boolean failed;
	}

	/**
	 * Five servers, one for each set of SP_HTTP_LAT columns.
	 */
	static final String[] LATENCY_SERVERS = { "http://cdn-a.example", "http://cdn-b.example/data.zip",
			"http://cdn-c.example/data.zip", "http://cdn-d.example/data.zip", "http://cdn-e.example/100mb.bin" };
	static final String DOWNLOAD_URL = "http://cdn-b.example/data.zip";
	static final String UPLOAD_URL = "http://upload-bucket.storage.example";
	static final int LATENCY_SAMPLES = 5;
	static final long PHASE_MILLIS = 5000L;
	static final long SAMPLE_MILLIS = 100L;
	static final long START_TIMEOUT_MILLIS = 10000L;
	/**
	 * A small send buffer keeps the bytes counted as sent close to the bytes that left the device.
	 */
	static final int SEND_BUFFER_BYTES = 32768;
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS)
			.socketFactory(new SmallBufferSocketFactory()).build();

	private static volatile SpeedTestRunner current;
	private final SpeedTestResult result;
	private final ResultListener listener;
	private final List<Call> calls = new CopyOnWriteArrayList<>();
	private volatile boolean stopped;

	public SpeedTestRunner(SpeedTestResult result, ResultListener listener)
	{
		this.result = result;
		this.listener = listener;
	}

	/**
	 * Stops the running test, if there is one. Its open requests are cancelled and it reports no
	 * more phases.
	 */
	public static void stop()
	{
		SpeedTestRunner runner = current;
		if (runner != null)
		{
			runner.stopped = true;
			for (Call call : runner.calls)
			{
				call.cancel();
			}
		}
	}

	/**
	 * Runs the whole test on the calling thread against the given server base, or when that is
	 * null the speed_test_server_url preference's, or the usual servers. Returns true when it ran
	 * to its end, false when it was stopped.
	 */
	public boolean run(String serverBase)
	{
		current = this;
		for (Phase phase : Phase.values())
		{
			phase.failed = false;
		}
		String base = serverBase != null ? serverBase : Prefs.getPreferences().getString("speed_test_server_url", null);
		List<SpeedTestResult.ServerSample> servers = new ArrayList<>();
		for (int i = 0; i < LATENCY_SERVERS.length; i++)
		{
			servers.add(server(base != null && !base.isEmpty() ? base + "latency?server=" + i : LATENCY_SERVERS[i]));
		}
		result.servers = servers;
		if (result.connectionCount <= 0)
		{
			result.connectionCount = 2;
		}
		measureLatency();
		if (!stopped)
		{
			transfer(false, base != null && !base.isEmpty() ? base + "download" : DOWNLOAD_URL);
		}
		if (!stopped)
		{
			transfer(true, base != null && !base.isEmpty() ? base + "upload" : UPLOAD_URL);
		}
		if (current == this)
		{
			current = null;
		}
		if (stopped)
		{
			return false;
		}
		report(Phase.JUST_COMPLETED);
		return true;
	}

	private static SpeedTestResult.ServerSample server(String url)
	{
		SpeedTestResult.ServerSample sample = new SpeedTestResult.ServerSample();
		sample.name = SpeedTestResult.cdnName(url);
		sample.url = url;
		HttpUrl httpUrl = HttpUrl.parse(url);
		sample.host = httpUrl != null ? httpUrl.host() : "";
		return sample;
	}

	private void report(Phase phase)
	{
		if (!stopped && listener != null)
		{
			listener.onResult(result, phase);
		}
	}

	/**
	 * Times LATENCY_SAMPLES HEAD requests to each server in milliseconds. A failed request is recorded
	 * as -1. The server with the best mean becomes the current one.
	 */
	private void measureLatency()
	{
		SpeedTestResult.ServerSample best = null;
		float bestMean = Float.MAX_VALUE;
		for (SpeedTestResult.ServerSample server : result.servers)
		{
			for (int i = 0; i < LATENCY_SAMPLES && !stopped; i++)
			{
				float latency = -1f;
				long start = System.nanoTime();
				Call call = CLIENT.newCall(new Request.Builder().url(server.url).head().header("Cache-Control", "no-cache")
						.build());
				calls.add(call);
				try (Response response = call.execute())
				{
					if (response.isSuccessful())
					{
						latency = (System.nanoTime() - start) / 1000000f;
					}
				}
				catch (IOException | IllegalArgumentException ignored)
				{
				}
				calls.remove(call);
				server.samples.add(latency);
				result.recordPeak(Math.round(latency), SpeedTestResult.TestType.LATENCY);
				if (server.ip == null)
				{
					server.ip = ipOf(server.host);
				}
				// A fresh sample is there to be shown.
				result.ready = false;
				report(Phase.PING_RUNNING);
			}
			float mean = server.getMeanLatency();
			if (mean > 0 && mean < bestMean)
			{
				bestMean = mean;
				best = server;
			}
		}
		result.currentServer = best;
		if (best == null && !stopped)
		{
			Phase.PING_RUNNING.failed = true;
			report(Phase.PING_RUNNING);
		}
	}

	private static String ipOf(String host)
	{
		try
		{
			return InetAddress.getByName(host).getHostAddress();
		}
		catch (IOException | SecurityException e)
		{
			return "";
		}
	}

	/**
	 * Moves bytes over result.connectionCount connections for PHASE_MILLIS after the first byte,
	 * sampling the total every SAMPLE_MILLIS. A stage that never starts is marked failed at its
	 * preparing and started phases, one that breaks off at its running phase.
	 */
	private void transfer(final boolean upload, final String url)
	{
		Phase preparing = upload ? Phase.UL_PREPARING : Phase.DL_PREPARING;
		Phase started = upload ? Phase.UL_STARTED : Phase.DL_STARTED;
		Phase running = upload ? Phase.UL_RUNNING : Phase.DL_RUNNING;
		HttpUrl httpUrl = HttpUrl.parse(url);
		String host = httpUrl != null ? httpUrl.host() : "";
		if (upload)
		{
			result.uploadThreads = result.connectionCount;
			result.uploadCdnUrl = url;
			result.uploadHost = host;
			result.uploadIp = ipOf(host);
			result.monitorType = UidTraffic.hasRxBytes() ? SpeedTestResult.MonitorType.OS_TRAFFIC
					: SpeedTestResult.MonitorType.SENT_TO_BUFFER_OR_REC_FROM_BUFFER;
		}
		else
		{
			result.downloadThreads = result.connectionCount;
			result.cdnUrl = url;
			result.downloadHost = host;
			result.downloadIp = ipOf(host);
		}
		final Transfer transfer = new Transfer();
		final long requestStart = System.currentTimeMillis();
		final long txStart = UidTraffic.getTxBytes();
		List<Thread> workers = new ArrayList<>();
		for (int i = 0; i < result.connectionCount; i++)
		{
			Thread worker = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					transfer.run(upload, url);
				}
			}, "speedtest-" + (upload ? "ul-" : "dl-") + i);
			workers.add(worker);
			worker.start();
		}
		transfer.awaitStart(START_TIMEOUT_MILLIS);
		boolean hasStarted = transfer.firstByte > 0;
		if (!hasStarted)
		{
			preparing.failed = true;
			started.failed = true;
		}
		report(preparing);
		if (hasStarted)
		{
			if (upload)
			{
				result.uploadTts = transfer.firstByte - requestStart;
			}
			else
			{
				result.downloadTts = transfer.firstByte - requestStart;
			}
			report(started);
			long lastBytes = 0;
			long lastTime = 0;
			while (!stopped && transfer.active() && System.currentTimeMillis() - transfer.firstByte < PHASE_MILLIS)
			{
				sleep(SAMPLE_MILLIS);
				long elapsed = System.currentTimeMillis() - transfer.firstByte;
				long bytes = transfer.bytes.get();
				if (upload)
				{
					result.recordUploadSizeBuff(bytes);
					result.recordUploadTimeBuff(elapsed);
					if (result.monitorType == SpeedTestResult.MonitorType.OS_TRAFFIC)
					{
						result.recordUploadSize(UidTraffic.getTxBytes() - txStart);
						result.recordUploadTime(elapsed);
					}
				}
				else
				{
					result.recordDownloadSize(bytes);
					result.recordDownloadTime(elapsed);
				}
				if (elapsed > lastTime)
				{
					// kilobits per second over the last step
					result.recordPeak((int) ((bytes - lastBytes) * 8 / (elapsed - lastTime)),
							upload ? SpeedTestResult.TestType.UPLOAD : SpeedTestResult.TestType.DOWNLOAD);
				}
				lastBytes = bytes;
				lastTime = elapsed;
				report(running);
			}
			if (transfer.failed && !stopped)
			{
				running.failed = true;
				report(running);
			}
		}
		else
		{
			report(started);
		}
		transfer.done = true;
		for (Call call : calls)
		{
			call.cancel();
		}
		for (Thread worker : workers)
		{
			try
			{
				worker.join(2000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	static final class SmallBufferSocketFactory extends SocketFactory
	{
		private final SocketFactory factory = SocketFactory.getDefault();

		private static Socket limit(Socket socket) throws IOException
		{
			socket.setSendBufferSize(SEND_BUFFER_BYTES);
			return socket;
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return limit(factory.createSocket());
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException
		{
			return limit(factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
		{
			return limit(factory.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException
		{
			return limit(factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException
		{
			return limit(factory.createSocket(address, port, localAddress, localPort));
		}
	}

	/**
	 * The state that the connections of one stage share.
	 */
	private final class Transfer
	{
		final AtomicLong bytes = new AtomicLong();
		final Object lock = new Object();
		volatile long firstByte;
		volatile boolean failed;
		volatile boolean done;
		private int finished;

		boolean active()
		{
			synchronized (lock)
			{
				return finished < result.connectionCount;
			}
		}

		void awaitStart(long timeout)
		{
			long end = System.currentTimeMillis() + timeout;
			synchronized (lock)
			{
				while (firstByte == 0 && finished < result.connectionCount && !stopped
						&& System.currentTimeMillis() < end)
				{
					try
					{
						lock.wait(50L);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}

		void add(long count)
		{
			bytes.addAndGet(count);
			if (firstByte == 0)
			{
				synchronized (lock)
				{
					if (firstByte == 0)
					{
						firstByte = System.currentTimeMillis();
					}
					lock.notifyAll();
				}
			}
		}

		boolean more()
		{
			return !stopped && !done && (firstByte == 0 || System.currentTimeMillis() - firstByte < PHASE_MILLIS);
		}

		void run(boolean upload, String url)
		{
			Request.Builder request = new Request.Builder().url(url).header("Cache-Control", "no-cache");
			if (upload)
			{
				request.post(new RequestBody()
				{
					@Override
					public MediaType contentType()
					{
						return MediaType.parse("application/octet-stream");
					}

					@Override
					public void writeTo(BufferedSink sink) throws IOException
					{
						byte[] chunk = new byte[16384];
						new Random().nextBytes(chunk);
						while (more())
						{
							sink.write(chunk);
							sink.flush();
							add(chunk.length);
						}
					}
				});
			}
			Call call = CLIENT.newCall(request.build());
			calls.add(call);
			try (Response response = call.execute())
			{
				if (!response.isSuccessful())
				{
					failed = true;
				}
				else if (!upload)
				{
					InputStream in = response.body().byteStream();
					byte[] buffer = new byte[16384];
					int read;
					while (more() && (read = in.read(buffer)) != -1)
					{
						add(read);
					}
				}
			}
			catch (IOException | IllegalArgumentException e)
			{
				// Ending the stage cancels the calls; only an earlier break is a failure.
				if (more())
				{
					failed = true;
				}
			}
			calls.remove(call);
			synchronized (lock)
			{
				finished++;
				lock.notifyAll();
			}
		}
	}
}
