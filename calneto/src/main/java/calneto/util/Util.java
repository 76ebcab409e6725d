package calneto.util;

import java.util.Properties;

/**
 * Holds the Properties calneto was configured with: those last given to an AX25, null before any.
 */
public class Util
{
    /**
     * Static, so every caller shares one value, and each setProperties replaces the last.
     */
    private static Properties properties;

    public static Properties getProperties ()
    {  return properties;  }

    public static void setProperties (Properties props)
    {  properties = props;  }
}
