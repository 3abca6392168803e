/*
 * Loggers, cached one per name, write each message or stack trace to standard output and, when a
 * file path is configured, append it to a file that rolls over once it reaches a size limit. The
 * static initializer loads /app.properties once into a shared Properties object, and newLogger
 * reads a logger's path, ".limit" (megabytes) and ".history" (archive count) keys from it. Each
 * log call writes to the console first, then rolls the file if needed, then reopens the file in
 * append mode, writes and closes it, all while holding the instance's lock.
 */
package ca.quavivex.epm.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Logger
{
	/**
	 * Cache of loggers by name, filled only by getInstance, which is why the same name always
	 * yields the same instance.
	 */
	private static Map loggers = new HashMap();
	/**
	 * Stays empty when the resource is missing, so every path lookup returns null and loggers
	 * write to the console only.
	 */
	private static Properties configuration = new Properties();

	/**
	 * Argument 0 is the logger name, 1 is the current Date printed twice (as date and as time with
	 * milliseconds), 2 is the message.
	 */
	public static final String ONE_LINE_MESSAGE_PATTERN =
		"[{0}] [{1,date,yyyy-MM-dd} - {1,time,HH:mm:ss.SSS}] - {2}";
	public static final String LIMIT_SUFFIX = ".limit";
	public static final String HISTORY_SUFFIX = ".history";
	/**
	 * Megabytes, parsed as a double and scaled by 1024 * 1024, giving 5242880 bytes.
	 */
	public static final String DEFAULT_LIMIT = "5.0";
	public static final String DEFAULT_HISTORY = "1";

	static
	{
		InputStream stream = null;

		try
		{
			stream = Logger.class.getResourceAsStream("/app.properties");
			if(null != stream)
			{
				configuration.load(stream);
			}
			else
			{
				System.err.println(
					"ca.quavivex.epm.Logger::<clinit> - " +
    				"The property file /app.properties is missing, " +
    				"all logger will only log on the console");
			}
		}
		catch(IOException e)
		{
			// A read failure makes the class unusable: any later use of Logger fails to
			// initialize.
			throw new ExceptionInInitializerError(e);
		}
		finally
		{
			if(null != stream)
			{
				try
				{
					stream.close();
				}
				catch(IOException e)
				{
					// If it does not close, there is nothing we can do about it anyway.
				}
			}
		}
	}

	private String name;
	private File log;
	private long max_size;
	private int history_size;
	/**
	 * MessageFormat is not thread-safe; each instance has its own and uses it only from log, which
	 * holds the instance lock.
	 */
	private MessageFormat message_format = new MessageFormat(ONE_LINE_MESSAGE_PATTERN);

	protected Logger(String name, File file, long max_size, int history_size)
	{
		this.setName(name);
		this.setLogFile(file);
		this.setMaxSize(max_size);
		this.setHistorySize(history_size);
	}
	
	protected String getName()
	{
		return name;
	}
	
	protected void setName(String name)
	{
		this.name = name;
	}

	protected File getLogFile()
	{
		return log;
	}

	protected void setLogFile(File log)
	{
		this.log = log;
	}

	protected long getMaxSize()
	{
		return max_size;
	}

	protected void setMaxSize(long max_size)
	{
		this.max_size = max_size;
	}

	protected int getHistorySize()
	{
		return history_size;
	}

	protected void setHistorySize(int history_size)
	{
		this.history_size = history_size;
	}

	protected MessageFormat getMessageFormat()
	{
		return message_format;
	}

	protected PrintStream getConsoleStream()
	{
		return System.out;
	}

	protected PrintStream getFileStream()
	throws IOException
	{
		PrintStream stream = null;
		File logfile = this.getLogFile();
		if(null != logfile)
		{
			// Opens in append mode with autoflush; it returns null when no path was configured,
			// which writeTo treats as nothing to do.
			stream = new PrintStream(
				new FileOutputStream(logfile, true),
				true);
		}
		return stream;
	}

	protected Date getNow()
	{
		return new Date();
	}

	protected String format(String message)
	{
		Object[] args = { this.getName(), this.getNow(), message };
		return this.getMessageFormat().format(args);
	}
	
	protected void writeTo(PrintStream stream, String message)
	throws IOException
	{
		if(null == stream)
		{
			return;
		}
		
		stream.println(this.format(message));
		stream.flush();
		// PrintStream swallows its own IOExceptions, so checkError is the only way to see a failed
		// write; it is turned back into an IOException here.
		if(stream.checkError())
		{	
			throw new IOException(
				"Error occured while writing into a PrintStream");
		}
	}

	protected void writeTo(PrintStream stream, Throwable throwable)
	throws IOException
	{
		if(null == stream)
		{
			return;
		}
		
		// A stack trace is written without the name and timestamp prefix that string messages get.
		throwable.printStackTrace(stream);
		stream.flush();
		if(stream.checkError())
		{	
			throw new IOException(
				"Error occured while writing into a PrintStream");
		}
	}

	protected void writeToConsole(String message)
	{
		try
		{
			this.writeTo(this.getConsoleStream(), message);
		}
		catch(IOException e)
		{
			// Failures are reported on standard error and never reach the caller of log.
			e.printStackTrace();
		}
	}
	
	protected void writeToFile(String message)
	{
		PrintStream stream = null;
		
		try
		{
			// Rolling happens before the stream is opened, so the entry that crosses the limit
			// stays in the current file and the next call starts a new one.
			this.roll();
			stream = this.getFileStream();
			this.writeTo(stream, message);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(null != stream)
			{
				// The file is closed after every entry, so nothing stays open between calls and a
				// rename in doRoll never meets this logger's own open stream.
				stream.close();
			}
		}
	}

	protected void writeToConsole(Throwable throwable)
	{
		try
		{
			this.writeTo(this.getConsoleStream(), throwable);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	protected void writeToFile(Throwable throwable)
	{
		PrintStream stream = null;
		
		try
		{
			this.roll();
			stream = this.getFileStream();
			this.writeTo(stream, throwable);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(null != stream)
			{
				stream.close();
			}
		}
	}
	
	public synchronized void log(String message)
	{
		// The console is written even when the file write fails, and file problems do not stop
		// console output.
		this.writeToConsole(message);
		this.writeToFile(message);
	}

	public synchronized void log(Throwable throwable)
	{
		this.writeToConsole(throwable);
		this.writeToFile(throwable);
	}

	protected boolean shouldRoll()
	{
		boolean should_roll = false;
		File logfile = this.getLogFile();

		if(null != logfile)
		{
			// File.length returns 0 for a file that does not exist, so with a positive limit a
			// missing file never rolls.
			should_roll = logfile.length() >= this.getMaxSize();
		}

		return should_roll;
	}

	protected void doRoll()
	throws IOException
	{
		File logfile = this.getLogFile();
		String logfile_path = logfile.getCanonicalPath();
		// Archives are named path.1 to path.N, with .1 the newest. With N = 3: path.3 is deleted,
		// path.2 becomes path.3, path.1 becomes path.2, then the live file becomes path.1.
		int history_index = this.getHistorySize();
		File historyfile = new File(
			new StringBuffer()
			.append(logfile_path).append('.').append(history_index)
			.toString());
		
		if(historyfile.exists())
		{
			historyfile.delete();
		}

		// Runs from the highest index downward so each rename targets a name already freed; with N
		// = 1 the loop does not run.
		for(int old_index = (history_index - 1); old_index > 0; --old_index)
		{
			File oldfile = new File(
				new StringBuffer()
				.append(logfile_path).append('.').append(old_index)
				.toString());
			if(oldfile.exists())
			{
				File newfile = new File(
					new StringBuffer()
					.append(logfile_path).append('.').append(old_index+1)
					.toString());
				oldfile.renameTo(newfile);
			}
		}
		
     	// The next getFileStream call recreates the live file through its append-mode open.
     	logfile.renameTo(
     		new File(
     			new StringBuffer().append(logfile_path).append(".1")
     			.toString()));
	}

	protected void roll()
	throws IOException
	{
		if(this.shouldRoll())
		{
			this.doRoll();
		}
	}

	protected static Map getLoggers()
	{
		return loggers;
	}

	protected static Properties getConfiguration()
	{
		return configuration;
	}

	protected static String getPath(String logger_name)
	{
		// The property named exactly after the logger holds the log file path.
		return getConfiguration().getProperty(logger_name);
	}
	
	protected static long getSizeLimit(String logger_name)
	{
		String property_key = new StringBuffer()
			.append(logger_name)
			.append(LIMIT_SUFFIX)
			.toString();
		double size_limit_value;
		String property_value = property_key;
		
		try
		{
			property_value = getConfiguration().getProperty(property_key);
			// Double.parseDouble throws NullPointerException for a missing key, which the first
			// catch turns into the default.
			size_limit_value = Double.parseDouble(property_value);
		}
		catch(NullPointerException e)
		{
			System.err.println(
				new StringBuffer()
				.append("ca.quavivex.epm.Logger::getSizeLimit(String) - ")
				.append("Missing value for key \"")
				.append(property_key)
				.append("\", using the default size limit of ")
				.append(DEFAULT_LIMIT)
				.append(" megabyte(s)")
				.toString());
			size_limit_value = Double.parseDouble(DEFAULT_LIMIT);
		}
		catch(NumberFormatException e)
		{
			System.err.println(
				new StringBuffer()
				.append("ca.quavivex.epm.Logger::getSizeLimit(String) - ")
				.append("Value for key \"")
				.append(property_key)
				.append("\" (")
				.append(property_value)
				.append(") cannot be interpreted as a floating point value, using the default size limit of ")
				.append(DEFAULT_LIMIT)
				.append(" megabyte(s)")
				.toString());
			size_limit_value = Double.parseDouble(DEFAULT_LIMIT);
		}
		
		// For example "2.5" gives 2621440 bytes. The cast truncates, so "0.0000001" gives 0.10
		// bytes, which becomes 0 and falls back to the default below.
		long size_limit = (long)(size_limit_value * 1024 * 1024);

		if(!(0 < size_limit))
		{
			System.err.println(
				new StringBuffer()
				.append("ca.quavivex.epm.Logger::getSizeLimit(String) - ")
				.append("The Value for key \"")
				.append(property_key)
				.append("\" (")
				.append(property_value)
				.append(") gives less than one byte (")
				.append(size_limit_value * 1024)
				.append("), using the default size limit of ")
				.append(DEFAULT_LIMIT)
				.append(" megabyte(s)")
				.toString());
			size_limit = (long)(Double.parseDouble(DEFAULT_LIMIT) * 1024 * 1024);
		}
		
		return size_limit;
	}
	
	protected static int getHistorySize(String logger_name)
	{
		String property_key = new StringBuffer()
			.append(logger_name)
			.append(HISTORY_SUFFIX)
			.toString();
		int history_size;
		String property_value = property_key;
		
		try
		{
			property_value = getConfiguration().getProperty(property_key);
			// Integer.parseInt reports a null string with NumberFormatException, so a missing key
			// reaches the second catch and prints a null value.
			history_size = Integer.parseInt(property_value);
		}
		catch(NullPointerException e)
		{
			System.err.println(
				new StringBuffer()
				.append("ca.quavivex.epm.Logger::getHistorySize(String) - ")
				.append("Missing value for key \"")
				.append(property_key)
				.append("\", using the default history size of ")
				.append(DEFAULT_HISTORY)
				.append(" archive file(s)")
				.toString());
			history_size = Integer.parseInt(DEFAULT_HISTORY);
		}
		catch(NumberFormatException e)
		{
			System.err.println(
				new StringBuffer()
				.append("ca.quavivex.epm.Logger::getHistorySize(String) - ")
				.append("Value for key \"")
				.append(property_key)
				.append("\" (")
				.append(property_value)
				.append(") cannot be interpreted as an integer value, using the default history size of ")
				.append(DEFAULT_HISTORY)
				.append(" archive file(s)")
				.toString());
			history_size = Integer.parseInt(DEFAULT_HISTORY);
		}

		// Zero or a negative count becomes 1, so doRoll always keeps at least one archive.
		if(!(0 < history_size))
		{
			System.err.println(
				new StringBuffer()
				.append("ca.quavivex.epm.Logger::getHistorySize(String) - ")
				.append("The Value for key \"")
				.append(property_key)
				.append("\" (")
				.append(property_value)
				.append(") is not greater or equal to 1, using the default history size of ")
				.append(DEFAULT_HISTORY)
				.append(" archive file(s)")
				.toString());
			history_size = Integer.parseInt(DEFAULT_HISTORY);
		}
		
		return history_size;
	}

	protected static File ensureParentDirectoryExists(File logfile)
	{
		File logfile_parent = logfile.getParentFile();
		
		// A path without a directory part has no parent and needs nothing created
		if(null != logfile_parent && !logfile_parent.exists())
		{
			if(!logfile_parent.mkdirs())
			{
				System.err.println(
					new StringBuffer()
					.append("ca.quavivex.epm.Logger::newLogger(String) - ")
					.append("Could not create directory ")
					.append(logfile_parent)
					.toString());
				// A null result makes the logger console-only instead of failing on every write.
				logfile = null;
			}
		}
		
		return logfile;
	}
	
	protected static Logger newLogger(String logger_name)
	{
		File logfile = null;
		
		String logfile_path = getPath(logger_name);
		// Limit and history are read even when no path is configured, so their warnings appear for
		// console-only loggers too.
		long size_limit = getSizeLimit(logger_name);
		int history_size = getHistorySize(logger_name);
		
		if(null != logfile_path)
		{
			logfile = ensureParentDirectoryExists(new File(logfile_path));
		}
		
		return new Logger(logger_name, logfile, size_limit, history_size);
	}

	/**
	 * Static synchronized, so two threads asking for a new name at once cannot build two
	 * instances; the configuration is read only on the first request for each name.
	 */
	public static synchronized Logger getInstance(String name)
	{
		Logger logger = null;
		Map loggers = getLoggers();

		if(loggers.containsKey(name))
		{
			logger = (Logger)loggers.get(name);
		}
		else
		{
			logger = newLogger(name);
			loggers.put(name, logger);
		}

		return logger;
	}
}
