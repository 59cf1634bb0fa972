/*
 * Reports message keys that lack Spanish or French translations by comparing the English resources
 * against each translation. It prints one block per problem key to standard error. One check goes
 * through ResourceBundle lookup and also flags translations identical to the English text. The
 * other loads the raw properties files and flags only absent keys. main runs the properties check.
 */
package com.t4l.i18n;

import com.t4l.Tech4Learning;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class LocalizeTest
{
    private static void testResourceBundles()
    {
        // The Spanish and French bundles are requested by their full base names, so each resolves
        // to its own file instead of relying on locale-suffix lookup from the English base name.
        ResourceBundle enBundle = ResourceBundle.getBundle("com/t4l/resources/messages", Locale.getDefault());
        ResourceBundle esBundle = ResourceBundle.getBundle("com/t4l/resources/messages_es", new Locale("es"));
        ResourceBundle frBundle = ResourceBundle.getBundle("com/t4l/resources/messages_fr", Locale.FRENCH);

        Enumeration keys = enBundle.getKeys();
        StringBuffer errorBuffer = new StringBuffer();
        while (keys.hasMoreElements())
        {
            String key;
            String en = null;
            String es = null;
            String fr = null;
            // The buffer is reused for each key and cleared first, so each printed block holds
            // only the current key's English line plus its problem lines.
            errorBuffer.delete(0, errorBuffer.length());
            boolean err = false;
            key = (String) keys.nextElement();
            en = enBundle.getString(key);
            errorBuffer.append(key);
            errorBuffer.append("=");
            errorBuffer.append(en);
            errorBuffer.append("\n");

            try
            {
                // getString throws when the key is absent; the exception is swallowed, so the
                // value stays null and is reported as missing.
                es = esBundle.getString(key);
            }
            catch (Throwable e)
            {
            }
            try
            {
                fr = frBundle.getString(key);
            }
            catch (Throwable e)
            {
            }
            // A translation equal to the English text also counts as missing; for example, "OK" in
            // both files is flagged for Spanish.
            if (es == null || es.equals(en))
            {
                errorBuffer.append("  missing es: ");
                errorBuffer.append(es);
                errorBuffer.append("\n");
                err = true;
            }
            if (fr == null || fr.equals(en))
            {
                errorBuffer.append("  missing fr: ");
                errorBuffer.append(fr);
                errorBuffer.append("\n");
                err = true;
            }
            if (err)
                System.err.print(errorBuffer.toString());
        }
    }
    
    
    private static void testProperties()
    {
        Properties enBundle = new Properties();
        Properties esBundle = new Properties();
        Properties frBundle = new Properties();
        try
        {
            // Loading stops at the first IOException, leaving any later Properties empty, so all
            // their keys will show as missing.
            loadProperties(enBundle, "resources/messages.properties");
            loadProperties(esBundle, "resources/messages_es.properties");
            loadProperties(frBundle, "resources/messages_fr.properties");
        }
        catch(IOException e)
        {
            
        }
        Enumeration keys = enBundle.keys();
        StringBuffer errorBuffer = new StringBuffer();
        while (keys.hasMoreElements())
        {
            String key;
            String en = null;
            String es = null;
            String fr = null;
            errorBuffer.delete(0, errorBuffer.length());
            boolean err = false;
            key = (String) keys.nextElement();
            en = enBundle.getProperty(key);
            // Keys whose English value is empty are skipped entirely.
            if (en.length() > 0)
            {
                errorBuffer.append(key);
                errorBuffer.append("=");
                errorBuffer.append(en);
                errorBuffer.append("\n");

                try
                {
                    // With a null default, getProperty returns null for an absent key instead of
                    // throwing.
                    es = esBundle.getProperty(key, null);
                }
                catch (Throwable e)
                {
                }
                try
                {
                    fr = frBundle.getProperty(key, null);
                }
                catch (Throwable e)
                {
                }
                if (es == null)
                {
                    errorBuffer.append("  missing es: ");
                    errorBuffer.append(es);
                    errorBuffer.append("\n");
                    err = true;
                }
                if (fr == null)
                {
                    errorBuffer.append("  missing fr: ");
                    errorBuffer.append(fr);
                    errorBuffer.append("\n");
                    err = true;
                }
                if (err)
                    System.err.print(errorBuffer.toString());
            }
        }
    }
    
    private static void loadProperties(Properties props, String name) throws IOException
    {
        // The name is relative, so it resolves inside the package of the class it is called on.
        // The stream is closed in the finally block even when load fails.
        InputStream in = Tech4Learning.class.getResourceAsStream(name);
        try
        {
            props.load(in);
        }
        finally
        {
            if (in != null)
                in.close();
        }
    }

    public static void main(String[] args)
    {
        testProperties();
    }

}
