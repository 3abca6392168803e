/*
 * Exercises Logger through its public calls and checks what reaches the console and the files
 * under the shared log directory. The directory is emptied once before any test. Before each test,
 * System.out and System.err are swapped for in-memory buffers, and afterwards the earlier streams
 * are restored, so assertions see only what the logger printed during that test. Expected lines
 * are built as regular expressions by line, and file contents are read back by read.
 */
package ca.quavivex.epm.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test uses loggers of its own from src/test/resources/app.properties, whose files go under
 * target/test-logs.
 */
public class LoggerTest
{
	private static final File LOG_DIRECTORY = new File("target/test-logs");

	/**
	 * Taken when JUnit builds the instance for a test, before captureConsole swaps the streams, so
	 * restoreConsole puts back the streams that were in place.
	 */
	private PrintStream original_out = System.out;
	private PrintStream original_err = System.err;
	/**
	 * JUnit makes a new instance for each test, so every test starts with empty buffers.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ByteArrayOutputStream err = new ByteArrayOutputStream();

	@BeforeClass
	public static void removeEarlierLogs()
	throws IOException
	{
		if(LOG_DIRECTORY.exists())
		{
			// Reverse order puts deeper paths first, so files and subfolders are deleted before
			// their parents; File.delete fails on a folder that still has entries.
			Files.walk(LOG_DIRECTORY.toPath())
				.sorted(Comparator.reverseOrder())
				.forEach(path -> path.toFile().delete());
		}
		// Recreates the empty root, so tests can create files in it directly.
		LOG_DIRECTORY.mkdirs();
	}

	@Before
	public void captureConsole()
	{
		// Autoflush pushes each println into the buffer at once.
		System.setOut(new PrintStream(this.out, true));
		System.setErr(new PrintStream(this.err, true));
	}

	@After
	public void restoreConsole()
	{
		System.setOut(this.original_out);
		System.setErr(this.original_err);
	}

	private static String line(String name, String message)
	{
		// Builds a regular expression, not a literal: brackets are escaped and the timestamp is
		// matched by digit shape only. The message is inserted unescaped, so the messages used
		// here must hold no regex metacharacters.
		return new StringBuffer()
			.append("\\[").append(name).append("\\] ")
			.append("\\[\\d{4}-\\d{2}-\\d{2} - \\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\] - ")
			.append(message).append(System.lineSeparator())
			.toString();
	}

	private static String read(String file_name)
	throws IOException
	{
		return Files.readString(new File(LOG_DIRECTORY, file_name).toPath());
	}

	@Test
	public void getInstanceKeepsOneLoggerPerNameAndCreatesItsFolders()
	{
		assertSame(Logger.getInstance("created"), Logger.getInstance("created"));
		assertTrue(new File(LOG_DIRECTORY, "created/sub").isDirectory());
	}

	@Test
	public void getInstanceGivesThreadsThatAskAtOnceOneLogger()
	throws Exception
	{
		ExecutorService executor = Executors.newFixedThreadPool(8);
		// Eight parties match the eight pool threads, so all tasks start getInstance together;
		// with fewer threads, await would block forever. The barrier resets itself for each round.
		CyclicBarrier barrier = new CyclicBarrier(8);
		for(int round = 0; round < 20; round++)
		{
			// A new name each round makes every round race to create a logger that does not exist
			// yet.
			String name = "concurrent" + round;
			Callable<Logger> request = () -> { barrier.await(); return Logger.getInstance(name); };
			Set<Logger> loggers = new HashSet<>();
			for(Future<Logger> future : executor.invokeAll(Collections.nCopies(8, request)))
			{
				loggers.add(future.get());
			}
			// A set size of 1 means every thread received the same logger.
			assertEquals(name, 1, loggers.size());
		}
		executor.shutdown();
	}

	@Test
	public void logStringWritesTheLineToTheConsoleAndAppendsItToTheFile()
	throws IOException
	{
		Logger logger = Logger.getInstance("lines");
		logger.log("first message");
		logger.log("second message");

		String expected = line("lines", "first message") + line("lines", "second message");
		// matches needs the whole output to be exactly these two lines, in this order.
		assertTrue(this.out.toString(), this.out.toString().matches(expected));
		assertTrue(read("lines.log").matches(expected));
	}

	@Test
	public void logThrowableWritesTheStackTraceToTheConsoleAndTheFile()
	throws IOException
	{
		Exception exception = new IllegalStateException("broken job");
		StringWriter expected = new StringWriter();
		// Printing the same exception gives the exact text the logger is expected to produce.
		exception.printStackTrace(new PrintWriter(expected, true));

		Logger.getInstance("traces").log(exception);

		assertEquals(expected.toString(), this.out.toString());
		assertEquals(expected.toString(), read("traces.log"));
	}

	@Test
	public void rollingShiftsTheArchivesAndKeepsOnlyTheHistory()
	throws IOException
	{
		// A limit of 10 bytes: every message after the first rolls the file.
		Logger logger = Logger.getInstance("rolling");
		logger.log("one");
		logger.log("two");
		logger.log("three");
		logger.log("four");

		// Each message rolls the file: after four messages it holds four, .1 holds three and .2
		// holds two. One has been shifted out, since no .3 is kept.
		assertTrue(read("rolling.log").matches(line("rolling", "four")));
		assertTrue(read("rolling.log.1").matches(line("rolling", "three")));
		assertTrue(read("rolling.log.2").matches(line("rolling", "two")));
		assertFalse(new File(LOG_DIRECTORY, "rolling.log.3").exists());
	}

	@Test
	public void missingUnreadableOrTooSmallSettingsFallBackToTheDefaultsWithAWarning()
	{
		// "unconfigured" has no keys, "bad" has words, "small" has values below one byte or archive.
		String[] names = { "unconfigured", "bad", "small" };
		for(String name : names)
		{
			Logger logger = Logger.getInstance(name);
			// The defaults are 5 MiB (5242880 bytes) and one archive.
			assertEquals(name, 5 * 1024 * 1024, logger.getMaxSize());
			assertEquals(name, 1, logger.getHistorySize());
			// The warning quotes the full key, such as "bad.limit".
			assertTrue(this.err.toString().contains('"' + name + ".limit\""));
			assertTrue(this.err.toString().contains('"' + name + ".history\""));
		}
	}

	@Test
	public void aFolderThatCannotBeCreatedLeavesTheLoggerOnTheConsole()
	throws IOException
	{
		// A plain file where the folder of the log file's folder should be: mkdirs fails even as root.
		assertTrue(new File(LOG_DIRECTORY, "blocker").createNewFile());

		Logger logger = Logger.getInstance("blocked");
		logger.log("console only");

		// A null log file means only the console receives messages.
		assertNull(logger.getLogFile());
		assertTrue(this.out.toString().matches(line("blocked", "console only")));
		assertTrue(this.err.toString().contains("Could not create directory"));
	}

	@Test
	public void withoutAppPropertiesEveryLoggerWarnsAndLogsToTheConsoleOnly()
	throws Exception
	{
		// A fresh copy of the class, loaded from the library's classes alone, as a caller without
		// /app.properties would load it.
		URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
		// A platform-loader parent skips the application class path, so only the library's own
		// classes location is searched.
		try(URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader()))
		{
			// Initialising here runs a separate static setup, apart from the Logger the other
			// tests share.
			Class<?> logger_class = Class.forName(Logger.class.getName(), true, loader);
			Object logger = logger_class.getMethod("getInstance", String.class).invoke(null, "isolated");
			logger_class.getMethod("log", String.class).invoke(logger, "console only");
		}

		assertTrue(this.err.toString().contains("/app.properties is missing"));
		assertTrue(this.out.toString().matches(line("isolated", "console only")));
		assertFalse(new File(LOG_DIRECTORY, "isolated.log").exists());
	}
}
