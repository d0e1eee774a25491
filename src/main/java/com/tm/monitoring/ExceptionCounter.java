package com.tm.monitoring;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects recurring exceptions.
 * A maximum of 10 exception may be registered.
 */
public final class ExceptionCounter
{
	private final static Object lock = new Object();
	private static String packagePrefix = "com.tm.";
	private final HashMap<String, Integer> exceptionCounts = new HashMap<String, Integer>(10);
	private final HashMap<String, Integer> obfuscatedExceptionCounts = new HashMap<String, Integer>(10);

	/**
	 * Records an exception.
	 * This helps tracking recurring errors.
	 * 
	 * @param e exception
	 */
	public final void recordException(Exception e)
    {
        try
        {
			int expCnt = exceptionCounts.size();
			int obfExpCnt = obfuscatedExceptionCounts.size();

			final StackTraceElement[] traceElements = e.getStackTrace();
			for (final StackTraceElement traceElement : traceElements)
			{
				final String className = traceElement.getClassName();
				if ((className != null) && (className.indexOf(packagePrefix) >= 0))
				{
					final String currentClassName = e.getClass().getName();
					String src = traceElement.getFileName();
					int line = traceElement.getLineNumber();

					// exception file name take from file name
					if (null != src && line >= 0)
					{
						final String srcLine = src + "#" + currentClassName + "#" + line;
						final Integer current = exceptionCounts.get(srcLine);
	
						// Only record a maximum of 10 exceptions
						if (current == null && expCnt >= 10)
							return;
	
						// Calculate exception counter
						final int nextValue = (current != null) ? (current.intValue() + 1) : 1;
	
						synchronized (lock)
						{
							exceptionCounts.put(srcLine, nextValue);
						}
					}
					// obfuscated file name take from class name
					else
					{
						String methodName = traceElement.getMethodName();

						final String srcLine = src + "#" + className + "#" + methodName + "#" + traceElement.getLineNumber() + "#" + e.toString();
						final Integer current = obfuscatedExceptionCounts.get(srcLine);
	
						// Only record a maximum of 10 exceptions
						if (current == null && obfExpCnt >= 10)
							return;
	
						// Calculate exception counter
						final int nextValue = (current != null) ? (current.intValue() + 1) : 1;
	
						synchronized (lock)
						{
							obfuscatedExceptionCounts.put(srcLine, nextValue);
						}
					}
					break;
				}
			}
        }
        catch (Exception ee)
        {
            // ignored
        }
    }

	/**
	 * Appends exceptions to the given string builder.
	 * 
	 * <p>
	 * Each added part to the StringBuilder contains the recorded key and the number of exceptions.
	 * </p>
	 * 
	 * @param b string builder
	 */
	public final void appendExceptions(StringBuilder b)
	{
		synchronized (lock)
        {
		if (exceptionCounts.size() > 0)
		{
			b.append("exception{");
			for (Map.Entry<String, Integer> e : exceptionCounts.entrySet())
			{
				b.append("e{");
				b.append(e.getKey());
				b.append("#");
				b.append(e.getValue());
				b.append("}");
			}
			b.append("}");

			exceptionCounts.clear();
		}
		else if (obfuscatedExceptionCounts.size() > 0)
		{
			b.append("exception_obfuscated{");
			for (Map.Entry<String, Integer> e : obfuscatedExceptionCounts.entrySet())
			{
				b.append("e{");
				b.append(e.getKey());
				b.append("#");
				b.append(e.getValue());
				b.append("}");
			}
			b.append("}");

			obfuscatedExceptionCounts.clear();
        	}
		}
	}
}
