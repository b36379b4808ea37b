/*
 * Provides the agent's config-side helpers: logging through a replaceable delegate, mapping status
 * codes, reading and writing app preferences, gzip round-trips over byte arrays, UTF-8 checking,
 * MD5 hex digests, hex parsing, and turning a config response code into a debug log line plus a
 * toast. The logging methods are the only members that share state: they read the instance's
 * delegate field while holding the instance's own lock, so logging and setDelegate exclude each
 * other. shouldRequestConfig combines two preference files, one with an interval in minutes and
 * one with the time of the last config response, to decide whether another config request is due.
 * compress and decompress put byte arrays into memory streams and pass them to gzip and gunzip,
 * which copy data through a 1024-byte buffer. reportResponseCode reads agent settings, the
 * collection switch and the application context, so it depends on those being set up before it
 * runs.
 */
package com.welvilio.agent.android;

import android.content.Context;

import com.welvilio.logging.AgentLogger;
import com.welvilio.logging.DefaultAgentLogger;
import com.welvilio.context.AppContextHolder;
import com.welvilio.agent.android.harvest.HarvestSwitch;
import com.welvilio.agent.android.util.ToastHelper;
import com.welvilio.data.ByteSequence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Implements AgentLogger by forwarding each call to a delegate logger, and also holds the static
 * helpers below. Every logging method synchronizes on this instance, so two log calls on one
 * instance never run at the same time and a log call never overlaps a setDelegate.
 */
public class ConfigUtils implements AgentLogger
{
	/**
	 * Set to a DefaultAgentLogger by the constructor and replaced only through setDelegate. It is
	 * read and written only inside synchronized blocks on this instance. If it is set to null, the
	 * next logging call throws NullPointerException.
	 */
	private AgentLogger delegate;

	/**
	 * Passes the level through unchanged. What a given level number means is decided by the
	 * delegate.
	 */
	@Override
	public final void setLevel(int level) {
		synchronized (this) {
			delegate.setLevel(level);
		}
	}

	/**
	 * Takes the same monitor as the logging methods, so the swap waits for any log call already
	 * running on this instance. Every call after it returns goes to the new delegate.
	 */
	public final void setDelegate(AgentLogger delegate) {
		synchronized (this) {
			this.delegate = delegate;
		}
	}

	/**
	 * Forwards to the delegate's error method at the same level, with no formatting added.
	 */
	@Override
	public final void error(String str) {
		synchronized (this) {
			delegate.error(str);
		}
	}

	/**
	 * Passes the message and the throwable as they are, so how the stack trace is printed is up to
	 * the delegate.
	 */
	@Override
	public final void error(String str, Throwable th) {
		synchronized (this) {
			delegate.error(str, th);
		}
	}

	/**
	 * Forwards unchanged to the delegate's debug method.
	 */
	@Override
	public final void debug(String str) {
		synchronized (this) {
			delegate.debug(str);
		}
	}

	// Verbose and trace messages are written at debug level.
	@Override
	public final void verbose(String str) {
		synchronized (this) {
			delegate.debug(str);
		}
	}

	/**
	 * Takes the same debug route as verbose, so the delegate cannot tell trace, verbose and debug
	 * messages apart.
	 */
	@Override
	public final void trace(String str) {
		synchronized (this) {
		    delegate.debug(str);
		}
	}

	/**
	 * Forwards to the delegate's warning method with no level mapping, unlike verbose and trace.
	 */
	@Override
	public final void warning(String str) {
		synchronized (this) {
			delegate.warning(str);
		}
	}

	/**
	 * Forwards to the delegate's info method under the same lock as the others.
	 */
	@Override
	public final void info(String str) {
		synchronized (this) {
			delegate.info(str);
		}
	}

	/**
	 * Sets a default delegate so that logging works before anyone calls setDelegate.
	 */
	public ConfigUtils() {
		this.delegate = new DefaultAgentLogger();
	}

	/**
	 * Returns a status code for the input code. Listed codes give a fixed value, and any other
	 * code returns the second argument unchanged, so that argument acts as the fallback. For
	 * example, mapStatusCode(110, 0) gives 615 and mapStatusCode(112, 999) gives 999, because 112
	 * has no case.
	 */
	public static int mapStatusCode(int code, int mapStatusCode) {
		switch (code) {
			case 0:
				// 0 always maps to 0, whatever fallback is passed.
				mapStatusCode = 0;
				break;

			// 102, 103 and 104 map to 612 through 614. 110, 111 and 113 then continue at 615
			// through 617, so the gaps in the inputs (105–109, 112) do not leave gaps in the
			// outputs.
			case 102:
				mapStatusCode = 612;
				break;

			case 103:
				mapStatusCode = 613;
				break;

			case 104:
				mapStatusCode = 614;
				break;

			case 110:
				mapStatusCode = 615;
				break;

			case 111:
				mapStatusCode = 616;
				break;

			case 113:
				mapStatusCode = 617;
				break;

			// 700–704 and 751–765 map to themselves. Listing them matters: without these cases
			// they would return the fallback instead. For example, mapStatusCode(760, 999) gives
			// 760, but mapStatusCode(705, 999) gives 999.
			case 700:
				mapStatusCode = 700;
				break;

			case 701:
				mapStatusCode = 701;
				break;

			case 702:
				mapStatusCode = 702;
				break;

			case 703:
				mapStatusCode = 703;
				break;

			case 704:
				mapStatusCode = 704;
				break;

			case 751:
				mapStatusCode = 751;
				break;

			case 752:
				mapStatusCode = 752;
				break;

			case 753:
				mapStatusCode = 753;
				break;

			case 754:
				mapStatusCode = 754;
				break;

			case 755:
				mapStatusCode = 755;
				break;

			case 756:
				mapStatusCode = 756;
				break;

			case 757:
				mapStatusCode = 757;
				break;

			case 758:
				mapStatusCode = 758;
				break;

			case 759:
				mapStatusCode = 759;
				break;

			case 760:
				mapStatusCode = 760;
				break;

			case 761:
				mapStatusCode = 761;
				break;

			case 762:
				mapStatusCode = 762;
				break;

			case 763:
				mapStatusCode = 763;
				break;

			case 764:
				mapStatusCode = 764;
				break;

			case 765:
				mapStatusCode = 765;
				break;
		}
		// For an unmatched code this still holds the caller's second argument, because no case
		// assigned to it.
		return mapStatusCode;
	}

	/**
	 * Returns -1 when the key is absent. Callers such as shouldRequestConfig treat -1 as "not
	 * set".
	 */
	public static int getPrefInt(Context context, String name, String key) {
		// Opens the named preference file in MODE_PRIVATE. A stored value of -1 cannot be told
		// apart from a missing key.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, -1);
	}

	/**
	 * commit() writes synchronously and returns a success flag, which is discarded here, so a
	 * failed write goes unnoticed by the caller.
	 */
	public static void putPrefInt(Context context, String name, String key, int value) {
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Same synchronous commit pattern as putPrefInt. A null value passed to putString removes the
	 * key rather than storing an empty string.
	 */
	public static void putPrefString(Context context, String name, String key, String value) {
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Same synchronous commit pattern, storing a boolean under the given file and key.
	 */
	public static void putPrefBoolean(Context context, String name, String key, boolean value) {
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Copies `in` into a gzip stream wrapped around `out` until read returns -1. For example, 2500
	 * input bytes are written in chunks of 1024, 1024 and 452. Closing the gzip stream also closes
	 * `out`, but `in` is left open for the caller.
	 */
	public static void gzip(InputStream in, OutputStream out)
		throws IOException
	{
		GZIPOutputStream gos = new GZIPOutputStream(out);
		byte bytesIn[] = new byte[1024];
		// The loop condition both reads a chunk and tests for end of stream. A zero-length read
		// just writes nothing and loops again.
		for (int len = 0; (len = in.read(bytesIn, 0, bytesIn.length)) != -1;)
		{
			gos.write(bytesIn, 0, len);
		}
		// close() writes the gzip trailer. Without it the output would be a truncated stream that
		// gunzip cannot finish reading.
		gos.flush();
		gos.close();
	}

	/**
	 * Returns false only when an interval is stored and less than that many minutes have passed
	 * since the stored response time. In every other case it returns true, meaning a config
	 * request should be made.
	 */
	public static boolean shouldRequestConfig(Context context) {
		int nextConfigInterval = getPrefInt(context, "ConIntervalSP", "nextConInterval");
		// -1 means no interval was ever stored (see getPrefInt), so the method returns true at
		// once without looking at the timestamp.
		if (nextConfigInterval != -1) {
			// A missing timestamp reads as -1L, which makes the elapsed time one millisecond more
			// than the current epoch time. That exceeds any stored interval, so the result is
			// true.
			long oldConfigTime = context.getSharedPreferences("configResponseTimeSP", Context.MODE_PRIVATE).getLong("configResponseTime", -1L);
			// The interval is in minutes and is converted to milliseconds. For example, 30 becomes
			// 1,800,000 ms; a response 10 minutes ago gives 600,000 < 1,800,000, so the request is
			// skipped, while one 45 minutes ago gives 2,700,000 and the request proceeds.
			if (System.currentTimeMillis() - oldConfigTime < nextConfigInterval * 60 * 1000) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks that the bytes form well-formed UTF-8 by walking them one encoded character at a time
	 * and returning at the first bad byte. An empty sequence is valid. Overlong forms, UTF-16
	 * surrogate code points and values above U+10FFFF are rejected.
	 */
	public static boolean isValidUtf8(ByteSequence bytes) {
		int len = bytes.size();
		boolean valid = true;
		int i;
		for (i = 0; i < len;)
		{
			// Masking with 0xff turns the signed Java byte into 0–255, so the range checks below
			// compare unsigned values.
			int b = 0xff & bytes.byteAt(i++);
			// Values 0–127 are single-byte ASCII and need no continuation bytes.
			if (b < 128)
			{
				continue;
			}
			// Leads below 194 cover stray continuation bytes (128–191) and the overlong two-byte
			// leads 192 and 193. Leads above 244 would start code points past U+10FFFF.
			if (b < 194 || b > 244)
			{
				valid = false;
				break;
			}
			// A multi-byte lead at the very end of the input means the character is cut short.
			if (i >= len)
			{
				valid = false;
				break;
			}
			int b2 = 0xff & bytes.byteAt(i++);
			// Every continuation byte must lie in 128–191, that is, the bit pattern 10xxxxxx.
			if (b2 < 128 || b2 > 191)
			{
				valid = false;
				break;
			}
			// Leads 224–244 start sequences of three or four bytes, so a third byte is required.
			// Leads 194–223 are complete after two bytes.
			if (b > 223)
			{
				if (i >= len)
				{
					valid = false;
					break;
				}
				int b3 = 0xff & bytes.byteAt(i++);
				if (b3 < 128 || b3 > 191)
				{
					valid = false;
					break;
				}
				// Leads 240–244 start four-byte sequences. 224–239 fall to the else branch, which
				// has its own second-byte limits.
				if (b > 239)
				{
					if (i >= len)
					{
						valid = false;
						break;
					}
					int b4 = 0xff & bytes.byteAt(i++);
					if (b4 < 128 || b4 > 191)
					{
						valid = false;
						break;
					}
					// After lead 240, a second byte below 144 would be an overlong encoding. After
					// lead 244, a second byte above 143 would encode a value beyond U+10FFFF.
					if (b == 240 && b2 < 144 || b == 244 && b2 > 143)
					{
						valid = false;
						break;
					}
				} else
				if (b == 224 && b2 < 160 || b == 237 && b2 > 159)
				{
					// Reached for a three-byte sequence with lead 224 and a second byte below 160
					// (overlong), or lead 237 and a second byte above 159 (the surrogate range).
					valid = false;
					break;
				}
			}
		}
		// For example, the bytes 226, 130, 172 pass: the lead is above 223, both continuations are
		// in 128–191, the lead is not above 239, and it is neither 224 nor 237, so `valid` stays
		// true.
		return valid;
	}
	
	/**
	 * Gzips a whole byte array in memory. Even an empty input gives a non-empty result, because
	 * the gzip header and trailer are still written.
	 */
	public static byte[] compress(byte in[])
		throws IOException
	{
		ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// gzip closes the output stream, but ByteArrayOutputStream still returns its contents
		// after close, so toByteArray below still sees every byte.
		gzip(inputStream, outputStream);
		byte data[] = outputStream.toByteArray();
		// Flushing and closing the in-memory streams has no effect on `data`, which is already
		// copied out.
		outputStream.flush();
		outputStream.close();
		inputStream.close();
		return data;
	}
	
	/**
	 * Builds a debug log line and a toast for the code returned by the config request. Every
	 * branch builds the toast the same way: a fixed first line; an extra line when collection is
	 * on and only crash collection is active; or, when collection is off, a different line that
	 * replaces the first; then the app key, config URL, agent and class-rewriter versions, and the
	 * code with an English reason.
	 */
	public static void reportResponseCode(int responseCode) {
		// Starts empty in every call, so the text of one toast never carries over into the next.
		String addStr = "";
		switch (responseCode)
		{
		// Code 0 shows the full pattern that every later case repeats. Only the English reason
		// text and the TRUE/FALSE label in the log differ between cases, and that label does not
		// affect the toast.
		case 0:
			// The debug line goes through AgentConfig's shared logger, not through an instance of
			// this class.
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": Not http request)").toString());
			// This fixed first line is added before the collection switch is checked, so every
			// branch starts with it.
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			// When collection is on, the first line stays and may get one more line below.
			if (HarvestSwitch.isCollectEnabled())
			{
				// The crash-only line is added after the fixed first line, so both appear in the
				// toast.
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uff0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				// When collection is off, plain assignment replaces the first line rather than
				// adding to it, so the toast starts with this text instead.
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			// Reads the app key and config URL from the AgentConfig singleton and the two version
			// strings from Agent each time the method is called, so the toast shows the values
			// current at that moment.
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" Not http request)").toString();
			// Shows the toast with the context held by AppContextHolder, so that holder must be
			// set before a response code is reported.
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 1, logged as FALSE, uses the zero-content-length reason. The toast is built exactly
		// as for code 0.
		case 1:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": The content length of Request is zero)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uff0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" The content length of Request is zero)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 2, logged as FALSE, reports that reading the request content failed. The toast is
		// built the same way as for code 0.
		case 2:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": Read the content abnormal)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uff0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" Read the content abnormal)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 3, logged as FALSE, covers channel-read or thread-pool failures. The crash-only
		// line here uses an uppercase hex escape where others use lowercase, which Java reads as
		// the same character.
		case 3:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": The channel reads data or the thread pool is experiencing an exception)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" The channel reads data or the thread pool is experiencing an exception)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 4, logged as FALSE, reports a failure to parse the protocol. Otherwise it matches
		// the other cases.
		case 4:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": Protocol resolution exception)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uff0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" Protocol resolution exception)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 5, logged as FALSE, reports a server-side exception. The toast is built in the same
		// steps as for code 0.
		case 5:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": Server internal exception)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" Server internal exception)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 6, logged as FALSE, reports that the config request was missing required
		// parameters.
		case 6:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": Protocol configRequest is missing required parameters)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" Protocol configRequest is missing required parameters)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Codes 7 through 12 are all logged as FALSE and name, in turn, a missing app, app user,
		// user level, monthly-control user, monthly-control user status and app user status.
		case 7:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App does not exist)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App does not exist)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 8, logged as FALSE, reports a missing app user. The toast follows the shared
		// pattern.
		case 8:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App user does not exist)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App user does not exist)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 9, logged as FALSE, reports a missing user level for the app.
		case 9:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App belongs to the user level does not exist)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App belongs to the user level does not exist)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 10, logged as FALSE, reports a missing monthly-control user for the app.
		case 10:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App belongs to monthly control user does not exist)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App belongs to monthly control user does not exist)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 11, logged as FALSE, reports a missing monthly-control user status.
		case 11:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App Monthly control User status does not exist)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App Monthly control User status does not exist)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 12, logged as FALSE, reports a missing app user status. It is the last of the "does
		// not exist" group.
		case 12:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App user status does not exist)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App user status does not exist)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 13 is labelled TRUE/FALSE in the log. It is the only case whose toast prints the
		// code and reason without parentheses around them.
		case 13:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE/FALSE(").append(responseCode).append(": Return the response to redis cache)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\nconfig\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" Return the response to redis cache").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 14, logged as FALSE, says the client must call another server interface to get its
		// real IP address.
		case 14:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": Need to call the interface (config server return) to obtain a real ip address)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" Need to call the interface (config server return) to obtain a real ip address)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Codes 20–22 are logged as FALSE and cover a monthly-control user that is not enabled,
		// expired or frozen. Code 20 is the not-enabled one.
		case 20:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App Monthly control user is not enabled)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App Monthly control user is not enabled)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 21, logged as FALSE, reports that the monthly-control user has expired.
		case 21:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App Monthly control user has expired)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App Monthly control user has expired)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 22, logged as FALSE, reports that the monthly-control user is frozen.
		case 22:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App Monthly control user has frozen)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App Monthly control user has frozen)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Codes 23–25 repeat the enabled, expired and frozen states for the plain app user. Code
		// 23 is the not-enabled one, logged as FALSE.
		case 23:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App user is not enabled)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App user is not enabled)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 24, logged as FALSE, reports that the app user has expired.
		case 24:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App user has expired)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App user has expired)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 25, logged as FALSE, reports that the app user is frozen.
		case 25:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": App user has been frozen)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" App user has been frozen)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 26, logged as FALSE, reports that the client was filtered out by the app's client
		// blacklist.
		case 26:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": The client in the app client blacklist is filtered)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" The client in the app client blacklist is filtered)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 27, logged as FALSE, reports filtering based on a comparison between the client's
		// SDK version and the configured SDK version.
		case 27:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": The sdk version is less than or equal to the configuration sdk version is filtered)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" The sdk version is less than or equal to the configuration sdk version is filtered)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Codes 30–35 are server-side filter results, all logged as FALSE. Code 30 means the
		// filter conditions were not met, so the server returned at once.
		case 30:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Does not meet the filter conditions directly return)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Does not meet the filter conditions directly return)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 31, logged as FALSE, concerns monthly activity limits. Code 50 below uses exactly
		// the same reason text in both the log and the toast.
		case 31:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 32, logged as FALSE, concerns monthly activity beyond the monthly-control limit. It
		// shares its reason text with code 51.
		case 32:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Not live in the live statistics of the current monthly live control users live more than the monthly living)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Not live in the live statistics of the current monthly live control users live more than the monthly living)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 33, logged as FALSE, concerns monthly activity above the configured level. It
		// shares its reason text with code 52.
		case 33:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 34, logged as FALSE, says the client was already sampled that day, repeat sampling
		// is not allowed, and this is not a retry.
		case 34:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> The day has been sampled and does not allow repeated sampling and is not retry)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> The day has been sampled and does not allow repeated sampling and is not retry)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 35, logged as FALSE, says the client was not sampled that day and the daily
		// activity has reached the user's configured value.
		case 35:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Do not participate in sampling on that day and the number of samples is not all and the current day activity> = user configuration day)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Do not participate in sampling on that day and the number of samples is not all and the current day activity> = user configuration day)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Codes 40–42 are the filter results logged as TRUE. Code 40 means the client was sampled
		// that day and repeat sampling is allowed.
		case 40:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE(").append(responseCode).append(": redis filter\u2014\u2014> The day has been sampled and allowed to repeat sampling)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> The day has been sampled and allowed to repeat sampling)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 41, logged as TRUE, is the retry counterpart of code 34: already sampled and no
		// repeat allowed, but this request is a retry.
		case 41:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE(").append(responseCode).append(": redis filter\u2014\u2014> The day has been sampled and does not allow repeated sampling and is retry)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> The day has been sampled and does not allow repeated sampling and is retry)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 42, logged as TRUE, says the client was not sampled that day and the sample count
		// is set to all.
		case 42:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE(").append(responseCode).append(": redis filter\u2014\u2014> The day is not involved in sampling and the number of samples is all)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> The day is not involved in sampling and the number of samples is all)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Codes 50–55 are logged as FALSE. Codes 50–52 reuse the reason texts of 31–33 word for
		// word, so the toast alone cannot tell those pairs apart except by the printed number.
		case 50:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 51, logged as FALSE, has the same reason text as code 32.
		case 51:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Not live in the live statistics of the current monthly live control users live more than the monthly living)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Not live in the live statistics of the current monthly live control users live more than the monthly living)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 52, logged as FALSE, has the same reason text as code 33.
		case 52:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 53, logged as FALSE, says the client was already sampled, repeat sampling is not
		// allowed, and this is not a retry.
		case 53:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> Has been involved in sampling and does not allow repeated sampling and is not retry)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Has been involved in sampling and does not allow repeated sampling and is not retry)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 54, logged as FALSE, says the configured sample count has been reached. Code 55
		// below prints the identical reason text.
		case 54:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> No sample is sampled and the number of samples is not all and the current number of samples is sampled> = Number of samples configured)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> No sample is sampled and the number of samples is not all and the current number of samples is sampled> = Number of samples configured)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 55 matches code 54 in both log and toast text, so only the printed number separates
		// them.
		case 55:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==FALSE(").append(responseCode).append(": redis filter\u2014\u2014> No sample is sampled and the number of samples is not all and the current number of samples is sampled> = Number of samples configured)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> No sample is sampled and the number of samples is not all and the current number of samples is sampled> = Number of samples configured)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Codes 60–64 are logged as TRUE. Code 60 means the client was already sampled and repeat
		// sampling is allowed.
		case 60:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE(").append(responseCode).append(": redis filter\u2014\u2014> Has been involved in sampling and allowed to repeat sampling)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> Has been involved in sampling and allowed to repeat sampling)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 61, logged as TRUE, is the retry counterpart of code 53. Its reason text has no
		// space after the arrow, unlike its neighbours.
		case 61:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE(").append(responseCode).append(": redis filter\u2014\u2014>Has been involved in sampling and does not allow repeated sampling and is retry)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014>Has been involved in sampling and does not allow repeated sampling and is retry)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 62, logged as TRUE, says a custom split scheme was chosen and the sampled count is
		// still below the configured count.
		case 62:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE(").append(responseCode).append(": redis filter\u2014\u2014> The custom split scheme is selected without sampling and the number of samples is not all and the current sampled number <number of samples configured)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> The custom split scheme is selected without sampling and the number of samples is not all and the current sampled number <number of samples configured)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 63, logged as TRUE, says the client was not sampled and the sampled count is below
		// the configured count. This is the passing counterpart of codes 54 and 55.
		case 63:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE(").append(responseCode).append(": redis filter\u2014\u2014> No sample is sampled and the number of samples is not all and the current sampled number less than number of samples configured)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> No sample is sampled and the number of samples is not all and the current sampled number less than number of samples configured)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Code 64, logged as TRUE, says the client was not sampled and the sample count is set to
		// all.
		case 64:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE(").append(responseCode).append(": redis filter\u2014\u2014> No sample is sampled and the number of samples is all)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" redis filter\u2014\u2014> No sample is sampled and the number of samples is all)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;

		// Any code without its own case lands here, including the gaps 15–19, 28–29, 36–39, 43–49
		// and 56–59 and negative values. The toast is built the same way, with a generic reason.
		default:
			AgentConfig.logger.debug((new StringBuilder()).append("response code==TRUE/FALSE(").append(responseCode).append(": no such resposeCode)").toString());
			addStr = (new StringBuilder()).append(addStr).append("Config\u8FDE\u63A5\u6210\u529F\n").toString();
			if (HarvestSwitch.isCollectEnabled())
			{
				if (AgentConfig.getInstance().isCrashCollectionOnly())
					addStr = (new StringBuilder()).append(addStr).append("\n\u4E0A\u6B21app\u53D1\u751Facme\u5D29\u6E83\uFF0C\u672C\u6B21\u53EA\u542F\u52A8\u5D29\u6E83\u6536\u96C6\u529F\u80FD").toString();
			} else
			{
				addStr = "\u670D\u52A1\u5668\u8FD4\u56DE\u4E0D\u6293\u6570\u636E\n";
			}
			addStr = (new StringBuilder()).append(addStr).append("appkey\u4E3A:").append(AgentConfig.getInstance().getAppKey()).append("\nconfig\u5730\u5740\u4E3A:").append(AgentConfig.getInstance().getConfigUrl()).append("\nsdk\u7248\u672C\u53F7\u4E3A:").append(Agent.getAgentVersion()).append("/").append(Agent.getClassRewriterVersion()).append("\n(config\u8FD4\u56DE\u72B6\u6001\u7801\u4E3A\uFF1A").append(responseCode).append(" no such resposeCode)").toString();
			ToastHelper.showToast(AppContextHolder.getContext(), addStr);
			break;
		}
	}

	/**
	 * Reverse of gzip: decodes `in` through a GZIPInputStream and copies the result into `out` in
	 * 1024-byte chunks. The GZIPInputStream constructor reads the header at once, so input that is
	 * not gzip fails with an IOException before any bytes are written. Closing it also closes
	 * `in`, while `out` stays open.
	 */
	public static void gunzip(InputStream in, OutputStream out)
		throws IOException
	{
		GZIPInputStream ginzip = new GZIPInputStream(in);
		byte bytesIn[] = new byte[1024];
		// A read of -1 marks the end of the decompressed data, including the trailer check. A
		// corrupt trailer shows up as an IOException from read.
		for (int len = 0; (len = ginzip.read(bytesIn, 0, bytesIn.length)) != -1;)
		{
			out.write(bytesIn, 0, len);
		}
		ginzip.close();
	}
	
	/**
	 * Inverse of compress: decompress(compress(x)) returns the same bytes as x. An exception from
	 * gunzip propagates to the caller, and this method then closes none of its streams.
	 */
	public static byte[] decompress(byte in[])
		throws IOException
	{
		ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		gunzip(inputStream, outputStream);
		// The contents are copied out before the in-memory streams are closed, and closing a
		// ByteArrayOutputStream does not discard its buffer anyway.
		byte data[] = outputStream.toByteArray();
		outputStream.flush();
		outputStream.close();
		inputStream.close();
		return data;
	}
		

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes of str, always 32 characters long. If
	 * either checked exception occurs, the input string is returned unchanged instead of a digest.
	 */
	public static String md5(String str)
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// Encoding as UTF-8 explicitly makes the same text give the same digest whatever the
			// platform's default charset.
			messageDigest.update(str.getBytes("UTF-8"));
			byte byteArray[] = messageDigest.digest();
			StringBuffer md5StrBuff = new StringBuffer();
			for (int i = 0; i < byteArray.length; i++)
			{
				// Integer.toHexString drops leading zeros, so one-digit values get a "0" in front.
				// For example, byte 0x0a gives "a", which becomes "0a", keeping each of the 16
				// digest bytes at exactly two characters.
				if (Integer.toHexString(0xff & byteArray[i]).length() == 1)
				{
					md5StrBuff.append("0").append(Integer.toHexString(0xff & byteArray[i]));
				}
				else
				{
					md5StrBuff.append(Integer.toHexString(0xff & byteArray[i]));
				}
			}
			// This is reached only when hashing succeeds. Otherwise str keeps the caller's
			// original value, which is what gets returned.
			str = md5StrBuff.toString();
		}
		catch (IOException ex)
		{
		}
		catch (NoSuchAlgorithmException ex)
		{
		}
		return str;
	}

	// The place multiplier is a long, so up to sixteen hex digits are read.
	public static long hexToLong(String value)
	{
		// Builds the result by reading digits from the rightmost character leftward and adding
		// digit times a place value that grows by a factor of 16 each step. An empty string
		// returns 0.
		long ret = 0;
		long placeValue = 1;
		// The index of each letter plus ten is its digit value. Matching uses equalsIgnoreCase, so
		// "A" and "a" both become 10.
		String hexLetters[] =
		{
			"a", "b", "c", "d", "e", "f"
		};
		String digit;
		// Reading right to left lets the place value start at 1 for the last character and grow
		// from there.
		for (int i = value.length() - 1; i >= 0; i--)
		{
			digit = value.substring(i, i + 1);
			for (int j = 0; j < hexLetters.length; j++)
			{
				if (digit.equalsIgnoreCase(hexLetters[j]))
				{
					// Turns a letter into the decimal text of its value by putting "1" before its
					// index. For example, "c" has index 2 and becomes "12". Non-letter digits stay
					// as they are.
					digit = "1" + String.valueOf(j);
				}
			}
			// Long.parseLong throws NumberFormatException for any character that is neither 0–9
			// nor a–f, such as "g" or "-". For example, "1f" gives 15×1 + 1×16 = 31.
			ret += Long.parseLong(digit) * placeValue;
			// After fifteen shifts the place value is 2^60. A sixteenth leading digit of 8 or more
			// therefore overflows into the sign bit and gives a negative result, and the next
			// shift drops the place value to 0, so any digits further left add nothing.
			placeValue = placeValue << 4;
		}

		// The result is plain two's-complement arithmetic, so "ffffffffffffffff" gives -1.
		return ret;

	}
}
