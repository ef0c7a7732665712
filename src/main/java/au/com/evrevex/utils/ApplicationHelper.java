package au.com.evrevex.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ApplicationHelper
{
    /**
     * Returns the stack trace as printStackTrace prints it, causes included.
     */
    public static String exceptionToString(Throwable throwable)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }
}
