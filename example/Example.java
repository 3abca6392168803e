import ca.quavivex.epm.log.Logger;

/**
 * An example caller: logs every argument after the first, then one exception, through the logger
 * that the first argument names. Its configuration is app.properties beside it, found on the
 * classpath.
 */
public class Example
{
	public static void main(String[] args)
	{
		Logger logger = Logger.getInstance(args[0]);
		for(int index = 1; index < args.length; ++index)
		{
			logger.log(args[index]);
		}
		logger.log(new IllegalStateException("An example exception"));
	}
}
