/*
 * Tracks an application's trial period and registration code, keeping the same facts in the
 * Windows registry, a Mac install-date file and several preference stores so that clearing one
 * source does not reset them. The constructor runs initialize once. It takes the earliest trial
 * start date from every source and writes it back to each available store, reads an optional trial
 * length, and works out the days left and whether the trial has expired. It then calls
 * checkRegistration, which looks for a valid code in the registry and the preferences, and falls
 * back to codes stored for other products in checkBundleRegistration. Codes whose fourth character
 * is 'M' or later are time-bound and are checked against a remote server, once by register and
 * lazily by isRegistered through checkForExpiring.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class TrialPeriodRegistrar extends Registrar
{

	/**
	 * Set by checkRegistration during construction, by register only when commit is true, and by
	 * isRegistered from the result of checkForExpiring; isLockedDown lets it override an expired
	 * trial.
	 */
	private boolean registered = false;
	private boolean isTrialPeriodExpired = true;
	private boolean isInitialized = false;
	/**
	 * Days left in the trial as computed in initialize; it goes negative once the trial is over,
	 * which getDaysLeftInTrialPeriod clamps to zero.
	 */
	private long daysInTrialPeriod;
	
	/**
	 * True on Windows when the registry has an entry for the application, or on a Mac when
	 * InstallDate.pref yields a valid date; on Windows a false value makes isRegistered return
	 * false and isLockedDown return true.
	 */
	private boolean installedCorrectly = false;
	
	/**
	 * The valid code found by checkRegistration or checkBundleRegistration, or null;
	 * checkForExpiring skips the server check while it is null.
	 */
	private String regCode = null;

	/**
	 * initialize runs from here and calls getApplicationName and getApplicationVersion, so
	 * subclass overrides run before the subclass's own field initializers and must not depend on
	 * those fields.
	 */
	protected TrialPeriodRegistrar()
	{
		initialize();
	}
	
	public boolean isInstalledCorrectly()
	{
		return installedCorrectly;
	}
	
	/**
	 * Raised by one on each initialize call made while the Debugger reports debugging; any value
	 * above zero turns on the diagnostic printouts below.
	 */
	int debugLevel = 0;
	
	private void initialize()
	{
	    if( Debugger.isDebugging() )
	        debugLevel++;
	    
		if( ! isInitialized )
		{			
			String appName = getApplicationName();
			Date now = new Date();
			// the dates mentioned in the different
			// sources of information.
			Date roamingDate = now;
			// Each source defaults to now, so a source that is missing or unreadable can never
			// pull the earliest date back in time.
			Date nonroamingDate = now;
			Date hiddenDate = now;
			// the installation date
			Date installDate = now;
			if( OSTricks.usingWindows )
			{
			    installedCorrectly = Registry.appExists( appName );
			    
				// try to get the install date from the windows registry
				String regdat = Registry.getAppValue( appName, getApplicationVersion(), Registry.VALUE_INSTALL_DATE );
				if( regdat != null )
				{
					try
					{
						// The registry value is read as month, day and four-digit year separated
						// by dots; on a parse failure installDate keeps the value now.
						Date d = new SimpleDateFormat( "M.d.yyyy" ).parse( regdat );
						if( d != null )
							installDate = d;
					} catch( ParseException e )
					{
					    if( debugLevel > 0 )
					        System.out.println( "Registrar: Windows Registry failed to parse the install date of \""+regdat+"\"" );
					}
				} else
				{
				    if( debugLevel > 0 )
				        System.out.println( "Registrar: Windows Registry had no install date." );
				}
			} else if( OSTricks.usingMac )
			{
				// then, see if there is a file that may say when it was installed.
				File file = MiscIO.findFile( "InstallDate.pref", null );
				
				if( debugLevel > 0 )
				{
				    if( file == null )
				        System.out.println( "Registrar: no file \"InstallDate.pref\" was found." );
				    else
				        System.out.println( "Registrar: reading file ("+file.getAbsolutePath()+") exists = "+file.exists() + " canRead = " + file.canRead() );
				}
				try
				{
					if( file != null )
					if( file.exists() )
					{
						String s = MiscIO.readFile( file ).toString();
						if( debugLevel > 0 )
						    System.out.println( "Registrar: parsing \""+s+"\"" );
						// The file text is split on dots, spaces and tabs and read in month, day,
						// year order; if there are fewer than three tokens nextToken throws, and
						// the outer catch falls back to now.
						StringTokenizer st = new StringTokenizer( s, ". \t" );
						String smonth = st.nextToken().trim();
						String sday = st.nextToken().trim();
						String syear = st.nextToken().trim();
						int day = -1, month = -1, year = -1;
						// If any parse fails, the fields not yet parsed stay at -1, so the
						// positivity check below rejects the date.
						try
						{
							day = Integer.parseInt( sday );
							month = Integer.parseInt( smonth );
							year = Integer.parseInt( syear );
						} catch( NumberFormatException e )
						{
							ErrorManager.println( e );
						}
						// GregorianCalendar is lenient and would roll a month of 13 into the next
						// year, so that value is made invalid here instead.
						if( month == 13 )
							month = -1;
						if( day > 0 && month > 0 && year > 0 )
						{
							// we have succesfully got a date from an install date
							// file.
							GregorianCalendar cdate = new GregorianCalendar( year, month-1, day );
							installDate = cdate.getTime();
							
							installedCorrectly = true;
						} else
							installDate = now;
					} else
						installDate = now;
				} catch( Exception e )
				{
				    if( debugLevel > 0 )
				        ErrorManager.println( e );
					installDate = now;
				}
			}
			
			if( debugLevel > 0 )
			    System.out.println( "Registrar: installed correcty = " + installedCorrectly + ", date = "+ installDate );
			
			boolean preferencesProblem = false;
			
			// now, look into the user's preferences to find a date.
			String key = ( appName + getApplicationVersion() ) + ".trial.started";
			if( PreferenceManager.protectedManager != null )
			{
				// now is passed as the fallback value; a missing manager sets preferencesProblem
				// and leaves this source at now.
				roamingDate = PreferenceManager.protectedManager.getDate( key, now );
				if( debugLevel > 0 )
				    System.out.println( "Registrar: roaming preferences mentioned this date: " + roamingDate );
			} else
				preferencesProblem = true;
			if( PreferenceManager.nonroaming != null )
			{
				nonroamingDate = PreferenceManager.nonroaming.getDate( key, now );
				if( debugLevel > 0 )
				    System.out.println( "Registrar: nonroaming preferences mentioned this date: " + nonroamingDate );
			} else
				preferencesProblem = true;
			if( PreferenceManager.hidden != null )
			{
				hiddenDate = PreferenceManager.hidden.getDate( key, now );
				if( debugLevel > 0 )
				    System.out.println( "Registrar: hidden preferences mentioned this date: " + hiddenDate );
			} else
				preferencesProblem = true;
			if( preferencesProblem )
			{
				System.err.println( "TrialPeriodRegistrar: Warning: part of the information used to collect and store trial period information is missing." );
			}
			
			// The earliest of now, the three stored dates and the install date wins; deleting the
			// date from one store does not restart the trial while any other source still holds
			// it.
			Date earliestDate = now;
			if( roamingDate.compareTo( earliestDate ) < 0 )
				earliestDate = roamingDate;
			if( nonroamingDate.compareTo( earliestDate ) < 0 )
				earliestDate = nonroamingDate;
			if( hiddenDate.compareTo( earliestDate ) < 0 )
				earliestDate = hiddenDate;
			if( installDate.compareTo( earliestDate ) < 0 )
				earliestDate = installDate;
			
			// save this date into all the preferences.
			if( PreferenceManager.protectedManager != null )
			{
				PreferenceManager.protectedManager.setDate( key, earliestDate );
				PreferenceManager.protectedManager.save();
			}
			if( PreferenceManager.nonroaming != null )
			{
				PreferenceManager.nonroaming.setDate( key, earliestDate );
				PreferenceManager.nonroaming.save();
			}
			if( PreferenceManager.hidden != null )
			{
				PreferenceManager.hidden.setDate( key, earliestDate );
				PreferenceManager.hidden.save();
			}
			
			if( debugLevel > 0 )
			    System.out.println( "Registrar: final installed date = " + earliestDate);
			// The default trial length in days, used unless the trial.txt resource gives another
			// number.
			long daysInPeriod = 30;
			// The Class object is cached in a static field shared by all instances, so the lookup
			// by name happens at most once per class load.
			Class c = trialPeriodRegistrarClass;
			if( c == null )
			{
			    try
			    {
			        c = Class.forName( "com.t4l.registrar.TrialPeriodRegistrar" );
			    } catch( ClassNotFoundException e )
			    {
			        throw new NoClassDefFoundError( e.getMessage() );
			    }
			    
			    trialPeriodRegistrarClass = c;
			}
			// and then
			// see if the installer modified the trialperiod length.
			URL u = c.getResource( "trial.txt" );
			if( u != null )
			{
				InputStream is = null;
				try
				{
					is = u.openStream();
					BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
					String s = br.readLine();
					String appname = getApplicationName();
					// get rid of spaces.
					while( appname.indexOf( ' ' ) != -1 )
					{
						int i = appname.indexOf( ' ' );
						appname = appname.substring( 0, i ) + appname.substring( i+1 );
					}
					// Each line holds either the application name followed by a day count, or a
					// bare day count, and later lines override earlier ones; e.g. "MyApp 45" sets
					// 45 days. A line naming another application fails to parse and is skipped,
					// while an empty line makes nextToken throw and ends the reading with the
					// value found so far.
					while( s != null )
					{
						StringTokenizer st = new StringTokenizer( s );
						s = st.nextToken();
						try
						{
							if( s.equalsIgnoreCase( appname ) )
							{
								s = st.nextToken();
								daysInPeriod = Integer.parseInt( s );
							} else
								daysInPeriod = Integer.parseInt( s );
						} catch( NumberFormatException e )
						{
							// do nothing
						}
						s = br.readLine();
					}
				} catch( Exception e )
				{
					System.err.println( "An error occurred while parsing the modified trial period length.  The default trial period length will be used insteand." );
					ErrorManager.println( e );
				}
				// The stream is closed on both the success and the exception path; a failure to
				// close is ignored.
				if( is != null )
					try
				{
						is.close();
				} catch( IOException e )
				{
					// do nothing...
				}
			}
			
			
			if( debugLevel > 0 )
			    System.out.println( "Registrar: total days in trial period = " + daysInPeriod );
			
			// Requests above 120 days are capped at 120 with a warning on standard error.
			if( daysInPeriod > 120 )
			{
				System.err.println( "TrialPeriodRegistrar: Warning: the request number of days in this trial period was " + daysInPeriod + "." + "  The maximum number of days in a trial period is 120." );
				daysInPeriod = 120;
			}
			
			// Converted to milliseconds in a long, because even 30 days is 2,592,000,000 ms, more
			// than an int can hold.
			long totalDaysInTrialPeriod = daysInPeriod ;
			totalDaysInTrialPeriod *= 24;
			totalDaysInTrialPeriod *= 60;
			totalDaysInTrialPeriod *= 60;
			totalDaysInTrialPeriod *= 1000;
			
			// Whole days elapsed, truncated toward zero: 10.9 days since the start counts as 10.
			long daysPassed = (int) ( ( now.getTime() - earliestDate.getTime() ) / (1000 * 60 * 60 * 24) );
			
			// E.g. a 30-day trial started 10 whole days ago leaves 20; the value turns negative
			// after the trial ends.
			daysInTrialPeriod = daysInPeriod - daysPassed;
			
			// Expiry is compared to the millisecond, so the final partial day still counts as
			// inside the trial.
			isTrialPeriodExpired = earliestDate.getTime() + totalDaysInTrialPeriod < now.getTime();
			
			if( debugLevel > 0 )
			    System.out.println( "Registrar: is trial period expired = " + isTrialPeriodExpired );
			
			// see if we are registered as well.
			registered = checkRegistration( appName );
			
			isInitialized = true;
		}
	}
	
	/**
	 * Looks for a valid code in the Windows registry, then the nonroaming preferences, then the
	 * roaming ones, stopping at the first source that gives one. A code that is found is copied
	 * into every store; if none is found the result comes from checkBundleRegistration.
	 */
	protected boolean checkRegistration( String appName )
	{
		boolean registered = false;
		
		// then see if we are registered (should take precedence, of course)

		String key = ( appName ) + getRegistrationKey();
		String code = null;

		// first, try the windows registry.
		if( OSTricks.usingWindows )
		{
			code = Registry.getAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE );
			
			if( debugLevel > 0 )
			    System.out.println( "Registrar: Windows Registry reg code = \"" + code + "\"" );
			
			if( isValid( getApplicationName(), getApplicationVersion(),code ) )
				registered = true;
			else
				code = null;
		}
		
		// then, look into the user's nonroaming preferences (specific
		// to the user, but specific to this computer as well.)
		if( ! registered && PreferenceManager.nonroaming != null )
		{
			code = PreferenceManager.nonroaming.getString( key, "" );
			
			if( debugLevel > 0 )
			    System.out.println( "Registrar: nonroaming reg code = \"" + code + "\"" );
			
			// try version-specific key, then try "any" key.
			if( isValid( getApplicationName(), getApplicationVersion(), code ) )
				registered = true;
			else	// progressively heavy search until something works.
			{
				// Every key in the application's family that contains "registrationKey" is tried,
				// so a code stored under another version's key is accepted if it is valid for this
				// version; the loop has no break, so the last valid code in enumeration order is
				// kept.
				Properties p = PreferenceManager.nonroaming.getFamily( appName );
				Enumeration e = p.keys();
				while( e.hasMoreElements() )
				{
					Object o = e.nextElement();
					if( o instanceof String )
					{
						String preference = (String)o;
						if( preference.indexOf( "registrationKey" ) != -1 )
						{
							preference = PreferenceManager.nonroaming.getString( preference, "" );
							if( isValid( getApplicationName(), getApplicationVersion(), preference ) )
							{
								code = preference;
								registered = true;
							}
						}
					}
				}
				// Reset so a rejected value is never copied into the stores below.
				if( ! registered )
					code = null;
			}
		}
		
		// then, look into roaming preferences (specific to the user, but
		//	not necessarily what computer he's at).
		if( ! registered && PreferenceManager.protectedManager != null )
		{
			code = PreferenceManager.protectedManager.getString( key, "" );

			if( debugLevel > 0 )
			    System.out.println( "Registrar: roaming reg code = \"" + code + "\"" );
			
			// try version-specific key, then try "any" key.
			if( isValid( getApplicationName(), getApplicationVersion(), code ) )
				registered = true;
			else	// progressively heavy search until something works.
			{
				Properties p = PreferenceManager.protectedManager.getFamily( appName );
				Enumeration e = p.keys();
				while( e.hasMoreElements() )
				{
					Object o = e.nextElement();
					if( o instanceof String )
					{
						String preference = (String)o;
						if( preference.indexOf( "registrationKey" ) != -1 )
						{
							preference = PreferenceManager.protectedManager.getString( preference, "" );
							if( isValid( getApplicationName(), getApplicationVersion(), preference ) )
							{
								code = preference;
								registered = true;
							}
						}
					}
				}
				if( ! registered )
					code = null;
			}
		}
		
		// Recorded before the bundle fallback, which overwrites it with its own result.
		this.regCode = code;
		if( code != null )	// code is valid.
		{		
			if( PreferenceManager.protectedManager != null )
			{
				PreferenceManager.protectedManager.setString( key, code );
				boolean saved = PreferenceManager.protectedManager.save();
				
				if( debugLevel > 0 )
				    System.out.println( "Registrar: saved reg code into roaming prefs (" + saved +")" );
			}
			if( PreferenceManager.nonroaming != null )
			{
				PreferenceManager.nonroaming.setString( key, code );
				boolean saved = PreferenceManager.nonroaming.save();
				
				if( debugLevel > 0 )
				    System.out.println( "Registrar: saved reg code into nonroaming prefs (" + saved +")" );
			}
			
			if( OSTricks.usingWindows )
			{
				try
				{
					Registry.putAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, code );
				
					if( debugLevel > 0 )
					    System.out.println( "Registrar: saved reg code into Windows registry" );
				} catch( Exception e )
				{
					// ignore failures writing to the registry.
				}
			}
		}
		
		// When no source here holds a valid code, codes stored for other products decide the
		// result.
		if( registered )
		{
		    if( debugLevel > 0 )
		        System.out.println( "Registrar: registration appears valid/successful" );
			return registered;
		}
		else
			return checkBundleRegistration( appName );
	}
	
	/**
	 * A null code is invalid; otherwise Code.checkCode signals success by returning null and
	 * failure by returning an error text.
	 */
	protected static boolean isValid( String name, int version, String code )
	{
	    if( code == null )
	        return false;
		String error = Code.checkCode( name, version, code );
		boolean r = error == null;
			return r;
	}

	public abstract int getApplicationVersion();
	
	// The text that will show on the javadialog box.
	public String getText()
	{
		String text;
		String appName = getApplicationName();
		int remainingDays = getDaysLeftInTrialPeriod();
		if( isLockedDown() && ! canRegister() )
		{
		    if (isExpiredLicense() )
		        text = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
		    else
		        text = Strings.Get( "TrialPeriodRegistrar.ExpiredMessage1" );
		    
			text += "\n\n";
			text += Strings.Get( "TrialPeriodRegistrar.ExpiredMessage2Locked" ) + " " + appName + ".";
		} else if( isLockedDown() )
		{
            if (isExpiredLicense() )
                text = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
            else
                text = Strings.Get( "TrialPeriodRegistrar.ExpiredMessage1" );
		    
			text += "\n\n";
			text += Strings.Get( "TrialPeriodRegistrar.ExpiredMessage2" ) + " " + appName + ".";
		} else if( ! canRegister() )
		{
			if( remainingDays == 1 )
				text = 
					Strings.Get( "TrialPeriodRegistrar.RemainingMessage1" ) + " " + appName + " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage2" ) + " "
					+ remainingDays + " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage3Singular" );
			else
				text = 
					Strings.Get( "TrialPeriodRegistrar.RemainingMessage1" ) + " " + appName + " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage2" ) + " "
					+ remainingDays + " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage3Plural" );
			text += "\n\n";
			text += Strings.Get( "TrialPeriodRegistrar.ClickToEvaluate1" ) + " " + appName + ".";
			text += "\n\n";
			text += Strings.Get( "TrialPeriodRegistrar.ClickToEvaluate2Locked" ) + " " + appName + ".";	
		} else
		{
			if( remainingDays == 1 )
				text = 
					Strings.Get( "TrialPeriodRegistrar.RemainingMessage1" ) + " " + appName + " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage2" ) + " "
					+ remainingDays + " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage3Singular" );
			else
				text = 
					Strings.Get( "TrialPeriodRegistrar.RemainingMessage1" ) + " " + appName + " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage2" ) + " "
					+ remainingDays + " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage3Plural" );
			text += "\n\n";
			text += Strings.Get( "TrialPeriodRegistrar.ClickToEvaluate1" ) + " " + appName + ".";
			text += "\n\n";
			text += Strings.Get( "TrialPeriodRegistrar.ClickToEvaluate2" ) + " " + appName + ".";
		}
		return text;
	}

	// the number of days left in the trial period.
	public int getDaysLeftInTrialPeriod()
	{
		// Negative days become 0; the cast cannot overflow because the trial length is capped at
		// 120 days.
		return (int) Math.max( 0, daysInTrialPeriod );
	}
	
	/**
	 * Normalizes and validates the code, then returns null on success or an error text. Stores are
	 * written only when commit is true and the outcome differs from the current registered state,
	 * so a commit of the code already in force writes nothing; with commit false the call only
	 * validates.
	 */
	public String register( String serialNumber, String name, boolean commit )
	{
		serialNumber = normalize( serialNumber );
		
		String error = Code.checkCode( getApplicationName(), getApplicationVersion(), serialNumber );
		boolean success = error == null;
        
        // check for time-bound server codes.
        if( success )
        {
            // The fourth character marks time-bound codes; a server answer of zero or fewer days
            // rejects the code, while a failure to reach the server leaves it accepted.
            String f = serialNumber.substring( 3, 4 ).toUpperCase();
            if( f.charAt( 0 ) >= 'M' )
            {
                try {
                    
                    int daysLeft = checkExpiringServer(serialNumber);
                    if (daysLeft <= 0)
                    {
                        success = false;
                        error = Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
                    }
                    
                } catch (Throwable t) {
                    // if there was an error checking the server, we'll ignore it for now.
                }
            }
        }
        
		if( success != registered )
		{
			// we need to change our registration status...
			if( commit )
			{
				String key = getApplicationName() + getRegistrationKey();
				// Unlike the code key, the version and date keys hold only the application name
				// with no version number.
				String keyVersion = getApplicationName() + ".registrationVersion";
				String keyDate = getApplicationName() + ".registrationDate";
				if( PreferenceManager.protectedManager != null )
				{
					PreferenceManager.protectedManager.setString( key, serialNumber );
					PreferenceManager.protectedManager.setInt( keyVersion, getApplicationVersion() );
					PreferenceManager.protectedManager.setDate( keyDate, new Date() );
					PreferenceManager.protectedManager.save();
				}
				if( PreferenceManager.nonroaming != null )
				{
					PreferenceManager.nonroaming.setString( key, serialNumber );
					PreferenceManager.nonroaming.setInt( keyVersion, getApplicationVersion() );
					PreferenceManager.nonroaming.setDate( keyDate, new Date() );
					PreferenceManager.nonroaming.save();
				}
				if( OSTricks.usingWindows )
				{
					try
					{
						Registry.putAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, serialNumber );
						Registry.putAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_VERSION, "" + getApplicationVersion() );
					} catch( Exception e )
					{
						// ignore failures writing to the registry.
					}
				}
				registered = success;
			}
		}
		
		return error;
	}
	
	public String getCode()
	{
		return getCode( true );
	}
	
	public String getCode( boolean localized )
	{
		return getCode( getApplicationName(), getApplicationVersion(), localized );
	}
	
	/**
	 * Checks the roaming store, then the nonroaming store, then the registry, moving on whenever
	 * the value is null or empty. An empty or invalid code is treated as no code, and with
	 * localized true that case returns the evaluation-version label instead of null.
	 */
	public static String getCode( String applicationName, int version, boolean localized )
	{
		String key = ( applicationName ) + getRegistrationKey( version );
		String code = null;

		if( PreferenceManager.protectedManager != null )
		{
			code = PreferenceManager.protectedManager.getString( key, null );
		}
		if( StringUtils.isEmpty( code ) ) // if null or empty string
		{
			if( PreferenceManager.nonroaming != null )
			{
				code = PreferenceManager.nonroaming.getString( key, null );
			}
		}
		if( StringUtils.isEmpty( code ) )
		{
			code = Registry.getAppValue( applicationName, version, Registry.VALUE_REGCODE );
		}
		
		// an empty code counts as no code.
		if( code != null )
		if( code.length() == 0 )
			code = null;
		
		// only return valid codes, so an improperly generated code
		// reports the evaluation version.
		if( code != null )
			if( ! isValid( applicationName, version, code ) )
				code = null;
		
		if( localized && code == null )
			return Strings.Get( "TrialPeriodRegistrar.EvaluationVersionCode" );
		
		return code;
	}
	
	private String getRegistrationKey()
	{
		return getRegistrationKey( getApplicationVersion() );
	}
	
	private static String getRegistrationKey( int version )
	{
		// E.g. version 3 gives ".3.registrationKey", which the callers prefix with the application
		// name.
		return ( "." + version + ".registrationKey" );
	}
	
	/**
	 * On Windows an incorrect install always reports unregistered; otherwise checkForExpiring may
	 * query the server once, and its answer replaces the registered field.
	 */
	public boolean isRegistered()
	{
		// check for OS.
		if( ! isInstalledCorrectly() )
			if( OSTricks.usingWindows )
				return false;
	
		registered = checkForExpiring();
		
		return registered;
	}
	
	/**
	 * Returns true as soon as the nonroaming or, failing that, the roaming preferences can be
	 * written; with neither, registration cannot be stored and the application stays an evaluation
	 * version.
	 */
	public boolean canRegister()
	{
		// look for a user preference directory that can be written to.
		if( PreferenceManager.nonroaming != null )
			if( PreferenceManager.nonroaming.canWrite() )
				return true;
		if( PreferenceManager.protectedManager != null )
			if( PreferenceManager.protectedManager.canWrite() )
				return true;

		// we didn't find a writeable preferences, so we have to
		// give it up and be an evaluation version
		return false;
	}
	
	/**
	 * On Windows an incorrect install shows an error dialog in place of the registration dialog.
	 */
	public void showDialog()
	{
		// show your own warning if you're trying to show the trial
		// period registration dialog, and installation was incorrect.
		if( ! isInstalledCorrectly() )
			if( OSTricks.usingWindows )
			{
				String appName = getApplicationName();
				MessageDialog.showErrorDialog( null, appName + " " + Strings.Get( "TrialPeriodRegistrar.InstalledIncorrectlyMessage" ) + " " + appName + "." );
				return;
			}
		// otherwise, show the regular dialog
		super.showDialog();
	}
	
	/**
	 * An incorrect Windows install locks the application whatever its registration; otherwise
	 * registration overrides an expired trial.
	 */
	public boolean isLockedDown()
	{
		if( ! isInstalledCorrectly() )
			if( OSTricks.usingWindows )
				return true;
		
		if( registered )
			return false;
		
		return isTrialPeriodExpired;
	}
	
	/**
	 * Accepts a code stored for another product when it validates for this one. It tries the codes
	 * under this version's key suffix in the nonroaming preferences, then in the hidden
	 * preferences, then each product subkey in the Windows registry, and copies the code it finds
	 * into the stores.
	 */
	protected boolean checkBundleRegistration( String appName )
	{
		boolean registered = false;

		String key = appName + getRegistrationKey();
		String code = null;
		
		// use the reg codes of other products in the nonroaming preferences,
		// then those in the hidden prefs, then those in the windows registry.
		
		String[] regcodes = getRegcodes( PreferenceManager.nonroaming );
		
		if( debugLevel > 0 )
		{
			System.out.println( "Registrar: found these reg codes for different products:" );
			for( int a = 0; a < regcodes.length; a++ )
				System.out.println( "\t\"" + regcodes[ a ] + "\"" );
		}
		
		for( int j = 0; j < regcodes.length; j++ )
		{
			// With commit false, register only validates (normalizing and, for time-bound codes,
			// asking the server) and leaves the registered field alone; the loop has no break, so
			// the last valid code wins.
			String r = register( regcodes[ j ], getApplicationName(), false );
			if( r == null )
			{
				// one of the regcodes was valid.
				code = regcodes[ j ];
				registered = true;
				if( debugLevel > 0 )
				    System.out.println( "Registrar: index " + j + " appears valid" );
			}
		}
		
		// if the codes weren't found, check for codes in the hidden preferences
		// as set by an installer.
		if( ! registered )
		{
			regcodes = getRegcodes( PreferenceManager.hidden );
			
			if( debugLevel > 0 )
			{
				System.out.println( "Registrar: found these reg codes for different products in the hidden prefs:" );
				for( int a = 0; a < regcodes.length; a++ )
					System.out.println( "\t\"" + regcodes[ a ] + "\"" );
			}
			for( int j = 0; j < regcodes.length; j++ )
			{
				String r = register( regcodes[ j ], getApplicationName(), false );
				if( r == null )
				{
					// one of the regcodes was valid.
					code = regcodes[ j ];
					registered = true;
					if( debugLevel > 0 )
					    System.out.println( "Registrar: index " + j + " appears valid" );
				}
			}
		}
		
		// also look in the windows registry.
		if( ! registered )
		{
			if( OSTricks.usingWindows )
			{
				String[] subproducts = Registry.getSubkeys( Registry.PATH_T4L );
				if( subproducts != null )
				{
					if( debugLevel > 0 )
					    System.out.println( "Registrar: found these reg codes for different products in the Windows registry:" );
					for( int j = 0; j < subproducts.length; j++ )
					{
						if( debugLevel > 0 )
						    System.out.println( "\t\"" + subproducts[ j ] + "\"" );
						
						String subproduct = subproducts[ j ];
						// Another product's registry entry is read with this application's version
						// number.
						String pregcode = Registry.getAppValue( subproduct, getApplicationVersion(), Registry.VALUE_REGCODE );
						
						if( pregcode != null )
						{
							String r = register( pregcode, getApplicationName(), false );
							if( r == null )
							{
								// one of the regcodes was valid.
								code = pregcode;
								if( debugLevel > 0 )
								    System.out.println( "Registrar: index " + j + " appears valid" );
								registered = true;
							}
						}
					}
				}
			} 
		}
		
		this.regCode = code;
		if( registered )
		{
			// copy this code into the preferences and the windows registry.
			if( PreferenceManager.protectedManager != null )
			{
				PreferenceManager.protectedManager.setString( key, code );
				boolean saved = PreferenceManager.protectedManager.save();
				if( debugLevel > 0 )
				    System.out.println( "Registrar: saved roaming reg code = " + saved );
			}
			if( PreferenceManager.nonroaming != null )
			{
				PreferenceManager.nonroaming.setString( key, code );
				boolean saved = PreferenceManager.nonroaming.save();
				if( debugLevel > 0 )
				    System.out.println( "Registrar: saved nonroaming reg code = " + saved );
			}
			if( OSTricks.usingWindows )
				if( code != null )
				{
					try
					{
						Registry.putAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, code );
						if( debugLevel > 0 )
						    System.out.println( "Registrar: saved reg code in Windows registry" );
					} catch( Exception e )
					{
						// do nothing, probably because the user didn't have access.
					}
				}
		}
		
		return registered;
	}
	
	/**
	 * Calls register with an empty code and commit true; if that code is rejected while the
	 * application is registered, the empty string is written over the stored keys. It then strips
	 * matching keys from all four preference stores and blanks registry codes that validate for
	 * this application.
	 */
	public void unregister()
	{
		register( "", "", true );
		// remove from the roaming preferences.
		unregister( PreferenceManager.roaming );
		unregister( PreferenceManager.protectedManager );
		unregister( PreferenceManager.nonroaming );
		// well, if for some reason they are in the hidden prefs, hose those too.
		unregister( PreferenceManager.hidden );
		
		// remove from the windows registry, which is a tad more
		// complicated because we need to see all the products that exist.
		if( OSTricks.usingWindows )
		{
			String[] subproducts = Registry.getSubkeys( Registry.PATH_T4L );
			if( subproducts != null )
			{	
				for( int j = 0; j < subproducts.length; j++ )
				{
					String subproduct = subproducts[ j ];
					String pregcode = Registry.getAppValue( subproduct, getApplicationVersion(), Registry.VALUE_REGCODE );
					if( isValid( getApplicationName(), getApplicationVersion(), pregcode ) )
					{
						try
						{
							Registry.putAppValue( subproduct, getApplicationVersion(), Registry.VALUE_REGCODE, "" );
							if( debugLevel > 0 )
							    System.out.println( "Registrar: Stripped \"" + pregcode + "\" from the registry." );
						} catch( Exception e )
						{
							// probably because the user didn't have access to that part of the registry
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes each key ending in this version's registration suffix whose value validates for this
	 * application, and each key ending in the trial-start suffix, so a later launch starts a fresh
	 * trial date; the store is saved only when a code key was removed.
	 */
	protected void unregister( PreferenceManager p )
	{
		String regsuffix = getRegistrationKey();
		String versuffix = ".registrationVersion";
		boolean changed = false;
		Properties data = p.getData();
		Enumeration e = data.keys();
		// also get rid of the installation date.
		String dateSuffix = ( this.getApplicationName() + this.getApplicationVersion() ) + ".trial.started";
		while( e.hasMoreElements() )
		{
			String s = (String)e.nextElement();
			if( s.endsWith( regsuffix ) )
			{
				String pregcode = (String) data.get( s );
				p.getInt( this.getApplicationName() + versuffix, -1 );
				if( isValid( getApplicationName(), getApplicationVersion(), pregcode ) )
				{
					changed = true;
					p.remove( s );
					if( debugLevel > 0 )
					    System.out.println( "Registrar: Stripped \"" + pregcode + "\" from the preferences." );
				}
			}
			if( s.endsWith( dateSuffix ) )
			{
				// also get rid of the date.
				p.remove( s );
			}
		}
		if( changed )
			p.save();
	}
	
	/**
	 * Collects the non-null values of keys ending in this version's suffix, such as
	 * "Other.3.registrationKey", for any product; their order follows the Properties enumeration.
	 */
	private String[] getRegcodes( PreferenceManager p )
	{
		Vector ret = new Vector();
		
		String regsuffix = getRegistrationKey();
		String versuffix = ".registrationVersion";
		Properties data = p.getData();
		Enumeration e = data.keys();
		while( e.hasMoreElements() )
		{
			String s = (String)e.nextElement();
			if( s.endsWith( regsuffix ) )
			{
				String application = s.substring( 0, s.indexOf( regsuffix ) );
				String pregcode = (String) data.get( s );
				p.getInt( application + versuffix, -1 );
				if( pregcode != null )
					ret.add( pregcode );
			}
		}
		
		return (String[]) ret.toArray( new String[ ret.size() ] );
	}

	/**
	 * Set by checkForExpiring when the server reports fewer than zero days; getText then shows the
	 * expired-license message.
	 */
	public boolean expiredLicense = false;
	
	public boolean isExpiredLicense()
	{
	    return expiredLicense;
	}

	/**
	 * Once true, checkForExpiring returns the stored state without asking the server again for
	 * this instance.
	 */
	private boolean checked = false;

	static Class trialPeriodRegistrarClass;
	static Class proxySettingsRunnableClass;
	
	/**
	 * Returns registered unchanged when there is no code or the check already ran. For a
	 * time-bound code it asks the server: zero or more days keeps registration, with a warning
	 * dialog under 15 days ("today" at 0, singular at 1). A negative answer marks the license
	 * expired and returns false, and a server failure is logged and keeps the current state.
	 */
	protected boolean checkForExpiring() {

		if (this.regCode == null || checked)
			return registered;

		if (registered) {

			String f = this.regCode.substring(3, 4).toUpperCase();
			
			// time-bound server codes have 'M' or higher as their fourth character;
			// check the expiration date on the registration code server...
			if( f.charAt( 0 ) >= 'M' )
			{
				try {

					int daysLeft = checkExpiringServer(this.regCode);
					
					if( daysLeft >= 0 )
					{
						
						if (daysLeft < 15)
						{
							StringBuffer msg = new StringBuffer();
							if (daysLeft == 0)
								msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseToday"));
							else {
								msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicense"));
								msg.append(" " + daysLeft + " ");
								if (daysLeft == 1)
									msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseTodayDay"));
								else
									msg.append(Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseTodayDays"));
							}
							
							MessageDialog.showWarningDialog( null, msg.toString(), "registration.timedout");
						}
						
						checked = true;					
						return true;
					}
					
					checked = true;
					expiredLicense = true;
					return false;
					
				} catch (Throwable t) {
					System.err.println( "Trying to validate registration code " + this.regCode + " Server responded: " + t.getMessage() );
				}
			}

			checked = true;
			return registered;
		}

		return registered;
	}
	
	/**
	 * Activates any startup jobs of the proxy-settings runnable type before connecting, then reads
	 * the whole reply. The lines are joined without separators, then trimmed and parsed as a day
	 * count, e.g. " 12\n" gives 12; a non-numeric reply throws NumberFormatException, which the
	 * callers catch as a Throwable.
	 */
	private int checkExpiringServer( String reg ) throws Exception
	{
		Class c = proxySettingsRunnableClass;
		if( c == null )
		{
			try
			{
				c = Class.forName( "com.t4l.net.HttpClientFactory$ProxySettingsRunnable" );
			} catch( ClassNotFoundException e )
			{
				throw new NoClassDefFoundError( e.getMessage() );
			}
			proxySettingsRunnableClass = c;
		}
		
		StartupDialogManager.activateJobsOfType( c );

		AuthenticatingURL aurl = new AuthenticatingURL( "http://register.example/exp_registration.php?regcode=" + reg );
		InputStream is = aurl.openStream();
		BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
		StringBuffer sb = new StringBuffer();
		String ln = br.readLine();

		while (ln != null) {
			sb.append(ln);
			ln = br.readLine();
		}

		br.close();
		aurl.close();

		int daysLeft = Integer.parseInt(sb.toString().trim());

		System.out.println("Registration Code: " + reg + " expires in " + daysLeft + " days.");

		return daysLeft;
	}
		
	/**
	 * A null stays null, and a trimmed code already in three uppercase groups of six is returned
	 * as is. Otherwise the hyphens are removed, and 18 remaining characters are regrouped and
	 * uppercased, e.g. "abcdef-ghijklmnopqr" gives "ABCDEF-GHIJKL-MNOPQR"; any other length
	 * returns the trimmed input unchanged, case included.
	 */
	public String normalize( String serialNumber )
	{
		if( serialNumber == null )
			return null;

		serialNumber = serialNumber.trim();
		if( Pattern.matches( "^[A-Z]{6}-[A-Z]{6}-[A-Z]{6}$", serialNumber ) )
			return serialNumber;

		String stripped = serialNumber.replaceAll( "-", "" );
		
		if( stripped.length() == 18 )
		{
			stripped = stripped.substring( 0, 6 ) + "-" + stripped.substring( 6, 12 ) + "-" + stripped.substring( 12 );
			return stripped.toUpperCase();
		}
		
		return serialNumber;
	}
}
